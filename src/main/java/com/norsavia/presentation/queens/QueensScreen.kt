package com.norsavia.presentation.queens

import androidx.compose.runtime.Composable

/**
 * Empty content: renders nothing when invoked.
 */
private val queensScreenContent: @Composable () -> Unit = {
}
