/*
 * Index-based content-type lookup that applies contentType to the TaskItem at items[index].
 */
package com.norsavia.ui

class WorksScreenItemContentType(private val contentType: (TaskItem) -> Any?,
                                 private val items: List<TaskItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
