/*
 * Index-based key lookup that applies key to the TaskItem at index.
 */
package com.norsavia.ui

class WorksScreenItemKey(private val key: (TaskItem) -> Any,
                         private val items: List<TaskItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
