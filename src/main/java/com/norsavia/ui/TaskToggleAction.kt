/*
 * A no-argument callback that toggles the captured task's completion, identified by its
 * inspectionId and text.
 */
package com.norsavia.ui

import com.norsavia.viewmodel.ApiaryViewModel

internal class TaskToggleAction(private val viewModel: ApiaryViewModel,
                                private val task: TaskItem) : () -> Unit {
    override fun invoke() {
        viewModel.toggleTaskCompletion(task.inspectionId, task.text)
    }
}
