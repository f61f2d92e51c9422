package com.norsavia.presentation.queens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.norsavia.data.Dictionary
import com.norsavia.data.QueenBatchDao
import com.norsavia.data.QueenEntity
import com.norsavia.repository.OfflineRepository
import com.norsavia.ui.AppColors
import com.norsavia.ui.cornerMedium
import com.norsavia.viewmodel.ApiaryViewModel

/**
 * Empty content: renders nothing when invoked.
 */
private val queensScreenContent: @Composable () -> Unit = {
}

/**
 * The apiary's queens with the status filter, the hives without a queen and, in breeder mode, the
 * queen batches; "ВСЕ ПАРТИИ" opens the batches screen in place (Back returns here).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueensScreen(
    viewModel: QueensViewModel,
    onQueenClick: (String) -> Unit,
    parentViewModel: ApiaryViewModel,
    queenBatchDao: QueenBatchDao,
    repository: OfflineRepository,
) {
    val context = LocalContext.current
    val apiaryId = parentViewModel.apiaryIdFlow.collectAsState()
    val isBreederMode by parentViewModel.isBreederMode.collectAsState()
    LaunchedEffect(apiaryId.value) { viewModel.updateApiaryId(apiaryId.value) }

    var showBatches by rememberSaveable { mutableStateOf(false) }
    if (showBatches) {
        BackHandler { showBatches = false }
        BreederBatchesScreen(parentViewModel, queenBatchDao, repository, onBack = { showBatches = false })
        return
    }

    val queens by viewModel.queensList.collectAsState()
    val filter by viewModel.currentFilter.collectAsState()
    val emptyHives by viewModel.emptyHives.collectAsState()
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val batches by remember(apiaryId.value) { queenBatchDao.getBatchesByApiary(apiaryId.value) }
        .collectAsState(initial = emptyList())
    val expandedBatchId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val pullRefreshState = rememberPullToRefreshState()

    // Same pairing as the hive list: a pull starts the refresh, the view model's flag drives the
    // indicator.
    LaunchedEffect(pullRefreshState.isRefreshing) {
        if (pullRefreshState.isRefreshing) viewModel.refreshData(context)
    }
    LaunchedEffect(isRefreshing) {
        if (isRefreshing) pullRefreshState.startRefresh() else pullRefreshState.endRefresh()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("👑 Матки", color = AppColors.textPrimary, fontWeight = FontWeight.Black) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface),
            )
        },
        containerColor = AppColors.background,
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                QueenFilter.entries.forEach { f ->
                    FilterChip(
                        selected = filter == f,
                        onClick = { viewModel.setFilter(f) },
                        label = { Text(if (f == QueenFilter.ALL) "Все" else Dictionary.queenStatuses[f.name] ?: f.name) },
                    )
                }
            }
            Box(
                Modifier
                    .fillMaxSize()
                    .nestedScroll(pullRefreshState.nestedScrollConnection)
                    .clipToBounds()
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (emptyHives.isNotEmpty()) {
                        item {
                            Text(
                                "Ульи без матки: " + emptyHives.joinToString { "№${it.hiveNumber}" },
                                color = AppColors.warning,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    if (queens.isEmpty()) {
                        item { Text("Маток пока нет", color = AppColors.textMuted) }
                    }
                    items(
                        count = queens.size,
                        key = ItemKeyLookup({ (it as QueenEntity).id }, queens),
                        contentType = ItemContentTypeLookup(NoContentType, queens),
                    ) { index ->
                        QueenCard(queens[index]) { onQueenClick(queens[index].id) }
                    }
                    if (isBreederMode) {
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "Партии маток: ${batches.size}",
                                    color = AppColors.textPrimary,
                                    fontWeight = FontWeight.Black,
                                    modifier = Modifier.weight(1f),
                                )
                                TextButton(onClick = { showBatches = true }) {
                                    Text("ВСЕ ПАРТИИ", color = AppColors.primary, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                        batchItems(batches, scope, repository, context, apiaryId, expandedBatchId)
                    }
                }
                if (isRefreshing || pullRefreshState.isRefreshing) {
                    PullToRefreshContainer(
                        state = pullRefreshState,
                        modifier = Modifier.align(Alignment.TopCenter),
                        containerColor = AppColors.surface,
                        contentColor = AppColors.primary,
                    )
                }
            }
        }
    }
}

@Composable
private fun QueenCard(queen: QueenEntity, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(cornerMedium),
        color = AppColors.surface,
        shadowElevation = 4.dp,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                queen.hiveNumber?.let { "УЛЕЙ №$it" } ?: "БЕЗ УЛЬЯ",
                color = AppColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
            )
            Text(
                Dictionary.queenStatuses[queen.status] ?: queen.status,
                color = AppColors.primary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                listOf(Dictionary.translateValue(queen.breed), queen.line, queen.year.toString())
                    .filter { it.isNotBlank() }.joinToString(" · "),
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
