/*
 * Turns a per-entity key function into an index-based one for lazy lists, where index must be
 * within items.
 */
package com.norsavia.ui

import com.norsavia.data.ReorgOperationEntity

class ReorgWorksListItemKey(private val key: (ReorgOperationEntity) -> Any,
                            private val items: List<ReorgOperationEntity>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
