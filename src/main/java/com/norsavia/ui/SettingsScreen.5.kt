package com.norsavia.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsavia.data.OnboardingManager

// Small helpers that just run a click callback.
private fun runCallbackOne(onClick: () -> Unit) {
    onClick()
}

private fun runCallbackTwo(onClick: () -> Unit) {
    onClick()
}

private fun runCallbackThree(onClick: () -> Unit) {
    onClick()
}

// ============================================================================
// Theme
// ============================================================================

@Composable
private fun ThemeSection(manager: OnboardingManager, state: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("🎨 ТЕМА ОФОРМЛЕНИЯ", color = AppColors.Primary,
            style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(bottom = 12.dp))
        // Both cards use weight(1f), so they split the row equally after the 10 dp gap.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Clicking sets the dark choice in three places at once: the local state, the shared
            // AppColors flag and the manager's setting. They must stay in step, or the highlight
            // here and the colours used elsewhere would disagree.
            Surface(
                modifier = Modifier.weight(1f).clickable { state.value = true; AppColors.darkMode = true; manager.darkMode = true },
                shape = RoundedCornerShape(CornerSmall),
                color = if (state.value) AppColors.Primary.copy(alpha = 0.15f) else AppColors.Background,
                border = BorderStroke(1.5.dp, if (state.value) AppColors.Primary else AppColors.CardBorder)
            ) {
                Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    Text(text = "🌙", fontSize = 18.sp)
                    Spacer(Modifier.width(8.dp))
                    Text("Темная", color = if (state.value) AppColors.Primary else AppColors.TextSecondary, style = MaterialTheme.typography.bodyMedium, fontWeight = if (state.value) FontWeight.Bold else FontWeight.Normal)
                }
            }
            // This mirrors the dark option with every test negated (true means dark), so exactly
            // one of the two cards is highlighted at a time. Its click writes false to the same
            // three places.
            Surface(
                modifier = Modifier.weight(1f).clickable { state.value = false; AppColors.darkMode = false; manager.darkMode = false },
                shape = RoundedCornerShape(CornerSmall),
                color = if (!state.value) AppColors.Primary.copy(alpha = 0.15f) else AppColors.Background,
                border = BorderStroke(1.5.dp, if (!state.value) AppColors.Primary else AppColors.CardBorder)
            ) {
                lightOptionLabel(state)
            }
        }
    }
}
