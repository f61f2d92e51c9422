/*
 * Shows one reorganisation operation as a lazy-list entry. It takes the item at index from items,
 * wraps it in a full-width rounded surface, and passes it with the view model to
 * ReorgWorksListCard.
 */
package com.norsavia.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norsavia.data.ReorgOperationEntity
import com.norsavia.ui.components.ReorgWorksListCard
import com.norsavia.viewmodel.ApiaryViewModel

@Composable
fun LazyItemScope.ReorgWorksListItem(index:
                                             Int, items:
                                             List<ReorgOperationEntity>, viewModel:
                                             ApiaryViewModel) {
            // An index outside items throws, so index must come from the same list that sized the
            // lazy list.
            val item = items[index]
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = AppColors.surface,
                shadowElevation = 2.dp
            ) {
                ReorgWorksListCard(item = item, viewModel = viewModel)
            }
        }
