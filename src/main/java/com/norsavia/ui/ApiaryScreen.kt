/*
 * Shows the apiary's hive list as a pull-to-refresh screen: it collects the hive list and the
 * refreshing flag from ApiaryViewModel, and the pull gesture calls refreshData. An empty list gets
 * a centred hint; otherwise each hive becomes a CompactHiveCard in a lazy column. A card turns the
 * hive's status string into a coloured dot and shows the hive number, a translated queen status
 * and the last inspection date when those are present.
 */
package com.norsavia.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Surface
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.norsavia.data.Dictionary
import com.norsavia.data.HiveEntity
import com.norsavia.viewmodel.ApiaryViewModel

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ApiaryScreen(viewModel: ApiaryViewModel) {
    // The list is kept as a State object and read through .value. Collection stops while the
    // lifecycle is below STARTED.
    val hivesState = viewModel.hives.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    // The indicator follows isRefreshing alone, so it keeps spinning until the view model sets
    // that flag back to false.
    val pullRefreshState = rememberPullRefreshState(refreshing = isRefreshing, onRefresh = { viewModel.refreshData() })
    val hives = hivesState.value

    // Дебаг для логов
    LaunchedEffect(hives) {
        // Runs once on first composition and again whenever a list that is not equal to the
        // previous one arrives.
        Log.d("APIARY_DEBUG", "Current list size: ${hivesState.value.size}")
    }

    // Box stacks its children, so the PullRefreshIndicator declared after the Column is drawn on
    // top of the list.
    Box(modifier = Modifier.fillMaxSize().background(AppColors.background).pullRefresh(pullRefreshState)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "МОИ УЛЬИ",
                color = AppColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.padding(top = 24.dp, bottom = 20.dp)
            )

            if (hives.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("На пасеке пока нет ульев.\nНажмите 'ОСМОТР', чтобы начать.", color = AppColors.textSecondary, fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 24.sp)
                }
            } else {
                // spacedBy puts 8.dp between every pair of items, including the gap between the
                // last card and the bottom spacer.
                LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(hives) { hive -> CompactHiveCard(hive) }
                    // Trailing 16.dp spacer; with spacedBy it leaves room below the last card.
                    item { ApiaryListBottomSpacer() }
                }
            }
        }

        // Aligned to the top centre of the outer Box. With scale = false it slides in at full size
        // rather than growing.
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = AppColors.cardBg,
            contentColor = AppColors.primary,
            scale = false
        )
    }
}

@Composable
fun CompactHiveCard(hive: HiveEntity) {
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = AppColors.cardBg) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each colour accepts two spellings, and the match is exact and case-sensitive. For
            // example, "YELLOW" gives the warning colour, while "ok" or an empty string falls
            // through to idleGray.
            val statusColor = when (hive.status) {
                "OK", "GREEN" -> AppColors.ok
                "WARNING", "YELLOW" -> AppColors.warning
                "CRITICAL", "RED" -> AppColors.queenless
                else -> AppColors.idleGray
            }

            // Статус-кружок
            Box(modifier = Modifier.size(12.dp).background(statusColor, CircleShape))
            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the text column the width left after the dot and the spacer, so the
            // date line has a fixed width to ellipsize against.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Улей №${hive.hiveNumber}", color = AppColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The queen suffix is hidden when the status is null or exactly "UNKNOWN".
                    if (hive.queenStatus != null && hive.queenStatus != "UNKNOWN") {
                        // The status is uppercased before the Dictionary lookup, so "present" is
                        // looked up as "PRESENT".
                        val queenInfo = " • ${Dictionary.translateValue(hive.queenStatus!!.uppercase())}"
                        Text(text = queenInfo, color = AppColors.primary, fontSize = 14.sp, modifier = Modifier.padding(start = 4.dp), fontWeight = FontWeight.Medium)
                    }
                }
                // A blank date drops the whole line instead of showing the label with nothing
                // after it.
                if (hive.lastInspectionDate.isNotBlank()) {
                    Text(text = "Последний осмотр: ${hive.lastInspectionDate}", color = AppColors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
