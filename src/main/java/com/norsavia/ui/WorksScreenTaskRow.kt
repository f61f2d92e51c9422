/*
 * Draws one task row: a checkbox, the translated task text, the hive number and any materials
 * decoded from the task's JSON. Completion is read from item.completed and changed only through
 * the view model's toggleTaskCompletion, so the row updates when the caller supplies a new item.
 * Material names and units pass through Dictionary.translateValue before they are shown.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.norsavia.data.Dictionary
import com.norsavia.viewmodel.ApiaryViewModel

@Composable
internal fun WorksScreenTaskRow(item:
                                TaskItem, opacity:
                                Float, viewModel:
                                ApiaryViewModel, translatedText:
                                String) {

            // alpha comes last in the chain, so the whole row, checkbox included, is dimmed by
            // opacity.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
                    .alpha(opacity)
            ) {
                // The new checked value is ignored; a tap only asks the view model to toggle the
                // task keyed by inspectionId and text.
                Checkbox(
                    checked = item.completed,
                    onCheckedChange = { viewModel.toggleTaskCompletion(item.inspectionId, item.text) },
                    colors = CheckboxDefaults.colors(checkedColor = AppColors.primary)
                )

                Spacer(modifier = Modifier.width(12.dp))

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Task text
                    Text(
                        text = translatedText,
                        color = AppColors.textPrimary,
                        fontWeight = FontWeight.Bold,
                        textDecoration = if (item.completed) TextDecoration.LineThrough else null,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // Hive info
                    Text(
                        text = "Улей №${item.hiveNumber}",
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )

                    // Optional materials list
                    val materials = parseMaterials(item.materialsJson)
                    // A null result and an empty list both skip the spacer and all material lines.
                    if (!materials.isNullOrEmpty()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        materials.forEach { mat ->
                            val translatedMaterial = Dictionary.translateValue((mat["name"] ?: mat["type"] ?: "").uppercase())
                            // A missing unit becomes an empty string, so the lookup never receives
                            // null.
                            val translatedUnit = Dictionary.translateValue(mat["unit"].orEmpty().uppercase())

                            // Each material gives one bullet line, so name sugar, amount 2 and
                            // unit kg show as "• <translated SUGAR>: 2 <translated KG>".
                            Text(
                                text = "• $translatedMaterial: ${mat["amount"]} $translatedUnit",
                                color = AppColors.textSecondary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }

}
