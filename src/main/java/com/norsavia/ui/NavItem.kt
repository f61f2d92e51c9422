/*
 * One navigation entry: a route, a label, and icons for the selected and unselected states.
 */
package com.norsavia.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
)
