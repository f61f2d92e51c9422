/*
 * Keeps fixed Compose content lambdas in one object, so each is created once and every caller gets
 * the same instance. They cover tab labels, a lazy-list header, dialog button labels and a "mark
 * all done" button row. The receiver types show where each fits: plain lambdas need no scope,
 * RowScope ones go into row-based slots, and the LazyItemScope one into a lazy list item. All text
 * is Russian string literals, not resources.
 */
@file:Suppress("NonAsciiCharacters", "FunctionName", "KDocUnresolvedReference", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "RemoveRedundantQualifierName", "UnusedImport", "unused")

package com.norsavia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object WorksScreenSingletons {
  // Empty content slot
  internal val emptyDivider: @Composable () -> Unit = {
  }

  internal val byHivesLabel: @Composable () -> Unit = {
    Text(text = "По ульям")
  }

  internal val byTasksLabel: @Composable () -> Unit = {
    Text(text = "По задачам")
  }

  /**
   * The icon has a null content description, so accessibility services read only the text, and the
   * 8 dp spacer separates the 18 dp icon from it.
   */
  internal val markAllDoneContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Default.DoneAll,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Отметить все как выполненные", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.bodySmall)
  }

  internal val todayTasksHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "ЗАДАЧИ НА СЕГОДНЯ", modifier = Modifier.fillMaxWidth().padding(horizontal =
        24.dp, vertical = 4.dp), color = AppColors.TextMuted, fontWeight = FontWeight.Black, style =
        MaterialTheme.typography.labelSmall)
  }

  /**
   * OK uses the primary colour and heaviest weight, while cancel uses the muted colour and bold,
   * so the confirming action stands out.
   */
  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text(text = "OK", color = AppColors.Primary, fontWeight = FontWeight.Black)
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "ОТМЕНА", color = AppColors.TextMuted, fontWeight = FontWeight.Bold)
  }

  /**
   * No colour or weight is set, so the text takes the enclosing slot's defaults.
   */
  internal val confirmCompletionLabel: @Composable RowScope.() -> Unit = {
    Text(text = "ПОДТВЕРДИТЬ ВЫПОЛНЕНИЕ")
  }
}
