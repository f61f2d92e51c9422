/*
 * Keeps the spacer that ends the apiary list as one lambda held in an object. The extension passes
 * its own LazyItemScope receiver as the argument, which the lambda ignores, and adds a fixed 16 dp
 * gap.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("UNCHECKED_CAST")
internal object ApiaryScreenSingletons {
    // Bottom spacing item for the lazy list
    internal val bottomSpacer: @Composable (LazyItemScope) -> Unit = @Composable { _: LazyItemScope ->
        Spacer(Modifier.height(16.dp))
    }
}

// The bottom spacer ApiaryScreen's list ends with.
@Composable internal fun LazyItemScope.ApiaryListBottomSpacer() = ApiaryScreenSingletons.bottomSpacer(this)
