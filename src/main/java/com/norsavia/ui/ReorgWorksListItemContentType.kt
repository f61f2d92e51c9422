/*
 * Turns a per-entity content-type function into the index-based form a lazy list expects by first
 * looking up items[index].
 */
package com.norsavia.ui

import com.norsavia.data.ReorgOperationEntity

class ReorgWorksListItemContentType(private val contentType: (ReorgOperationEntity) -> Any?,
                                    private val items: List<ReorgOperationEntity>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
