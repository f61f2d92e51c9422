/*
 * Renders a list of hives fed by the view model, with a number search, status and category chips,
 * nucleus sub-filters, a reorganisation view and pull-to-refresh. Hives, reorganisation
 * operations, the apiary id and a refresh flag are collected as state. Filtering is done in memory
 * against three remembered values, so each keystroke or chip click recomposes and refilters. Two
 * effects keep the pull indicator and the view model's refresh flag in step. HiveCard draws one
 * hive row, and four private composables supply the top bar and search field content.
 */
package com.norsavia.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.IntrinsicSize

import com.norsavia.data.Dictionary
import com.norsavia.data.HiveEntity
import com.norsavia.ui.components.ExcelExporter
import com.norsavia.viewmodel.ApiaryViewModel

/**
 * Entry composable for the list. onHiveClick receives the id of the tapped hive. It is not called
 * for reorganisation items, which get the view model directly instead.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun HiveListScreen(viewModel: ApiaryViewModel, onHiveClick: (String) -> Unit) {
    // An initial empty list is supplied, so the list shows no rows until the hives flow first
    // emits.
    val hives by viewModel.hives.collectAsState(initial = emptyList())
    // Collected without an initial value, which requires isRefreshing to be a StateFlow. It is the
    // view model's own refresh flag, separate from the indicator's state.
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    // Indicator state. Its isRefreshing flips to true when the user pulls far enough, and it also
    // follows startRefresh and endRefresh calls.
    val pullRefreshState = rememberPullToRefreshState()

    // Forwards a user pull to the view model. The effect restarts each time the indicator flag
    // changes and acts only when it becomes true.
    LaunchedEffect(pullRefreshState.isRefreshing) {
        if (pullRefreshState.isRefreshing) viewModel.refreshData()
    }

    // Mirrors the view model flag into the indicator. This lets a refresh started elsewhere show
    // the spinner and makes it close when loading ends, since the indicator does not stop by
    // itself.
    LaunchedEffect(isRefreshing) {
        if (isRefreshing) pullRefreshState.startRefresh() else pullRefreshState.endRefresh()
    }
    // The three filter values are held with remember, so they last only as long as this
    // composition. statusFilter and typeFilter both start at "ВСЕ".
    var searchQuery by remember { mutableStateOf("") }
    // Single key shared by both chip rows. Picking a chip in either row replaces the other row's
    // choice, so at most one of those chips is selected at a time.
    var statusFilter by remember { mutableStateOf("ВСЕ") }
    // Used only by the "НУКЛЕУСЫ" branch. It keeps its value when another status is picked and
    // applies again when nuclei are reselected.
    var typeFilter by remember { mutableStateOf("ВСЕ") } 
    
    // Recomputed on every recomposition. An entry must pass both the number search and the status
    // key.
    val filtered = hives.filter { 
        // Entries numbered -1 are always dropped, whatever search or filter is active.
        if (it.hiveNumber == -1) return@filter false 
        
        // Substring match on the decimal number. For example, a search of "2" matches hives 2, 12
        // and 20, and an empty query matches every hive because any string contains "".
        val matchesSearch = it.hiveNumber.toString().contains(searchQuery, ignoreCase = true)
        // Keys without their own branch fall to the else case, which lists HIVE-typed or untyped
        // entries. That covers "ВСЕ". Under "БЕЗ МАТКИ", "ВНИМ", "КРИТ" and "ОК" the type
        // is not checked, so nuclei can match too.
        val matchesFilter = when (statusFilter) {
            "БЕЗ МАТКИ" -> it.queenStatus == "MISSING"
            "ОК" -> it.status.uppercase() == "GREEN"
            "ВНИМ" -> it.status.uppercase() == "AMBER"
            "КРИТ" -> it.status.uppercase() == "RED"
            "РЕОРГ" -> false
            "НУКЛЕУСЫ" -> {
                // Only entries typed "NUCLEUS" can appear under this key. Plain hives are excluded
                // even if their sub-fields match.
                val isNucleus = it.type == "NUCLEUS"
                // "BATCH" keeps nuclei that have a batch id. Any other key is compared
                // case-insensitively with both the rearing stage and the queen status. For
                // example, "MATING" keeps a nucleus whose rearingStage is "mating". A null field
                // gives null, which never equals the key.
                val matchesSubFilter = when (typeFilter) {
                    "ВСЕ" -> true
                    "BATCH" -> it.batchId != null
                    else -> it.rearingStage?.uppercase() == typeFilter.uppercase() || it.queenStatus?.uppercase() == typeFilter.uppercase()
                }
                // Both conditions must hold, so with sub-key "ВСЕ" every nucleus is listed.
                isNucleus && matchesSubFilter
            }
            else -> it.type == "HIVE" || it.type == null // Default filter for main list
        }
        // Search and status filter combine with AND.
        matchesSearch && matchesFilter
    }

    // Drives the list only while "РЕОРГ" is selected. Under that key the hive filter above returns
    // nothing, and this list is shown instead.
    val reorgOperations by viewModel.reorgOperations.collectAsState(initial = emptyList())
    // A blank apiary id is sent to the exporter as "default".
    val apiaryIdState by viewModel.apiaryIdFlow.collectAsState()
    // Context and scope are captured here, outside the click lambda, because composition locals
    // and remembered scopes can only be read during composition. The export call needs both.
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()

    // The top bar has a single action, which passes the context, the scope, the network API and
    // the apiary id to ExcelExporter.exportApiary.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle() },
                actions = {
                    IconButton(onClick = { 
                        ExcelExporter.exportApiary(context, scope, com.norsavia.network.NetworkClient.api, apiaryIdState.ifBlank { "default" }) 
                    }) {
                        // The Edit icon serves as the export button's image.
                        ExportIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AppColors.surface)
            )
        },
        containerColor = AppColors.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).background(AppColors.background)) {
            // Search Bar
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Each keystroke writes searchQuery. That recomposes the screen and reruns both
                // the hive and reorganisation search filters.
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(cornerMedium),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = AppColors.primary,
                        unfocusedBorderColor = Color.Transparent,
                        focusedContainerColor = AppColors.surface,
                        unfocusedContainerColor = AppColors.surface
                    ),
                    placeholder = { SearchPlaceholder() },
                    leadingIcon = { SearchLeadingIcon() }
                )
            }

            // Status Filters
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Row 1: Health Status
                Row(
                    Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.spacedBy(6.dp), 
                    verticalAlignment = Alignment.Top
                ) {
                    // Local holder pairing a visible label with the filter key it sets. It also
                    // carries an optional dot colour, which doubles as the selected background.
                    class StatusFilter(val label: String, val key: String, val dot: Color?)

                    // Four health chips. "Все" has no dot, so when selected its background falls
                    // back to the primary colour.
                    val filters = listOf(
                        StatusFilter("Все", "ВСЕ", null),
                        StatusFilter("Опасно", "КРИТ", AppColors.error),
                        StatusFilter("Внимание", "ВНИМ", AppColors.warning),
                        StatusFilter("ОК", "ОК", AppColors.success)
                    )
                    // Each chip gets weight 1f, so the four share the row width equally. The row
                    // does not scroll, unlike the category row below.
                    for (chip in filters) {
                        FilterChip(
                            selected = statusFilter == chip.key,
                            onClick = { statusFilter = chip.key },
                            label = { 
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The 8 dp dot with 50 percent corners is drawn as a circle
                                    // and is followed by a 6 dp gap. It appears only for chips
                                    // that carry a colour.
                                    if (chip.dot != null) {
                                        Box(Modifier.size(8.dp).background(chip.dot, RoundedCornerShape(50)))
                                        Spacer(Modifier.width(6.dp))
                                    }
                                    // Bold small label. The chip's own selected or unselected
                                    // label colour applies to it.
                                    Text(chip.label, style = androidx.compose.material3.MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold) 
                                }
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(cornerSmall),
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = AppColors.surface,
                                labelColor = AppColors.textSecondary,
                                selectedContainerColor = chip.dot ?: AppColors.primary,
                                selectedLabelColor = Color.White
                            ),
                            border = FilterChipDefaults.filterChipBorder(
                                enabled = true,
                                selected = statusFilter == chip.key,
                                borderColor = AppColors.textMuted.copy(alpha = 0.2f),
                                selectedBorderColor = Color.Transparent
                            )
                        )
                    }
                }

                // Row 2: Category Segmentation
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selecting this chip lists hives and nuclei whose queen status is "MISSING",
                    // whatever their type.
                    FilterChip(
                        selected = statusFilter == "БЕЗ МАТКИ",
                        onClick = { statusFilter = "БЕЗ МАТКИ" },
                        label = { Text("БЕЗ МАТКИ") },
                        shape = RoundedCornerShape(cornerSmall),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = AppColors.surface,
                            labelColor = AppColors.textSecondary,
                            selectedContainerColor = AppColors.error,
                            selectedLabelColor = Color.White
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = statusFilter == "БЕЗ МАТКИ",
                            borderColor = AppColors.error.copy(alpha = 0.2f),
                            selectedBorderColor = Color.Transparent
                        )
                    )
                    // Switches the lazy list from hive cards to reorganisation operations. The
                    // hive filter deliberately yields nothing for this key.
                    FilterChip(
                        selected = statusFilter == "РЕОРГ",
                        onClick = { statusFilter = "РЕОРГ" },
                        label = { Text("РЕОРГ") },
                        shape = RoundedCornerShape(cornerSmall),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = AppColors.surface,
                            labelColor = AppColors.textSecondary,
                            selectedContainerColor = AppColors.info,
                            selectedLabelColor = Color.White
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = statusFilter == "РЕОРГ",
                            borderColor = AppColors.info.copy(alpha = 0.2f),
                            selectedBorderColor = Color.Transparent
                        )
                    )
                    // Selecting this chip reveals the sub-filter row below and applies typeFilter.
                    FilterChip(
                        selected = statusFilter == "НУКЛЕУСЫ",
                        onClick = { statusFilter = "НУКЛЕУСЫ" },
                        label = { Text("НУКЛЕУСЫ") },
                        shape = RoundedCornerShape(cornerSmall),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = AppColors.surface,
                            labelColor = AppColors.textSecondary,
                            selectedContainerColor = AppColors.primary,
                            selectedLabelColor = Color.White
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = statusFilter == "НУКЛЕУСЫ",
                            borderColor = AppColors.primary.copy(alpha = 0.2f),
                            selectedBorderColor = Color.Transparent
                        )
                    )
                }
                
                // Row 3: Nucleus Sub-filters
                AnimatedVisibility(visible = statusFilter == "НУКЛЕУСЫ") {
                    // Pairs of key and label. The key is what typeFilter stores and what gets
                    // compared with rearingStage or queenStatus. "ВСЕ" and "BATCH" have their own
                    // branches instead.
                    val subFilters = listOf(
                        "ВСЕ" to "Все",
                        "QUEEN_CELL" to "Маточник",
                        "MATING" to "Облёт",
                        "LAYING" to "Сеет",
                        "BATCH" to "Партия"
                    )
                    // Horizontally scrollable, so the five chips can run past the screen width.
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top=4.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Selection is judged only against typeFilter. Several sub-chips can never
                        // be selected together.
                        for ((key, label) in subFilters) {
                            FilterChip(
                                selected = typeFilter == key,
                                onClick = { typeFilter = key },
                                label = { Text(label, style = androidx.compose.material3.MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black) },
                                shape = RoundedCornerShape(cornerSmall),
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = AppColors.surface.copy(alpha = 0.5f),
                                    labelColor = AppColors.textSecondary,
                                    selectedContainerColor = AppColors.primary,
                                    selectedLabelColor = Color.White
                                )
                            )
                        }
                    }
                }
            }

            // The nested scroll connection lets overscroll at the top of the list drive the pull
            // gesture. clipToBounds keeps the indicator from drawing over the filters above it.
            Box(
                Modifier
                    .fillMaxSize()
                    .nestedScroll(pullRefreshState.nestedScrollConnection)
                    .clipToBounds()
            ) {
                // The list shows either reorganisation items or hive cards, never both.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Reorganisation view. Operations with status "DONE" are hidden, and the rest
                    // are matched against the search text.
                    if (statusFilter == "РЕОРГ") {
                        val paired = reorgOperations.filter { it.status != "DONE" }
                        // Unlike the hive search, this match is on string ids of source and target
                        // hives and is case-sensitive. A blank query keeps every operation.
                        val filteredPaired = paired.filter { op ->
                            searchQuery.isBlank() ||
                                op.sourceHiveIds.any { it.contains(searchQuery) } ||
                                op.targetHiveIds.any { it.contains(searchQuery) }
                        }
                        // Collected from all operations, not only the visible ones. It takes
                        // source ids of operations still "PENDING_PAIR" and parses them as
                        // integers, dropping non-numeric ids. For example, sources ["12", "x7"]
                        // give [12].
                        val pendingIds = reorgOperations
                            .filter { it.status == "PENDING_PAIR" }
                            .flatMap { it.sourceHiveIds }
                            .mapNotNull { it.toIntOrNull() }
                        // Items are keyed by operation id, so ids must be unique in the list, as
                        // Compose rejects duplicate keys.
                        items(filteredPaired.size, key = { filteredPaired[it].id }) { index ->
                            ReorgOperationItem(filteredPaired[index], pendingIds, viewModel)
                        }
                    } else {
                        // Keyed by hive id. The click passes that id back to the caller.
                        items(filtered.size, key = { filtered[it].id }) { index ->
                            HiveCard(filtered[index]) { onHiveClick(filtered[index].id) }
                        }
                    }
                }
                
                // The indicator is composed only while either the view model or the pull state
                // reports a refresh, so it takes no space when idle.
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



/**
 * Draws one hive as a clickable card. A coloured stripe shows its status, followed by its number,
 * an optional rearing stage, the last inspection date and, when needed, a pulsing warning icon.
 */
@Composable
fun HiveCard(hive: HiveEntity, onClick: () -> Unit) {
    // Status is upper-cased first, so "green" and "GREEN" both give the success colour. "RED" and
    // "ROSE" share the error colour, and any other value, including an empty one, is muted.
    val statusColor = when (hive.status.uppercase()) {
        "GREEN" -> AppColors.success
        "AMBER" -> AppColors.warning
        "RED", "ROSE" -> AppColors.error
        else -> AppColors.textMuted
    }
    
    // Pulsing alpha for the warning icon
    val infiniteTransition = androidx.compose.animation.core.rememberInfiniteTransition(label = "alert")
    // Fades between 1.0 and 0.4 over 1000 ms each way, reversing. A full pulse therefore takes two
    // seconds and repeats while the card is on screen.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = 0.4f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(1000),
            repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
        ),
        label = "alpha"
    )

    // The whole surface is the click target, with 4 dp shadow and no tonal tint.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() },
        shape = RoundedCornerShape(cornerMedium),
        color = AppColors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 4.dp
    ) {
        // The IntrinsicSize.Min height lets the stripe's fillMaxHeight match the height of the
        // text column. Without it the stripe would have no bounded height to fill.
        Row(Modifier.height(IntrinsicSize.Min).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Status Stripe
            Box(Modifier.fillMaxHeight().width(6.dp).background(statusColor))
            
            // SpaceBetween pushes the warning icon to the right edge. The weighted column takes
            // the remaining width.
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1f lets long titles use the free space without pushing the icon off the
                // card.
                Column(Modifier.weight(1f)) {
                    // Only the type "NUCLEUS" changes the title prefix. Every other type,
                    // including null, is titled as a hive.
                    Text(
                        text = if (hive.type == "NUCLEUS") "НУКЛЕУС №${hive.hiveNumber}" else "УЛЕЙ №${hive.hiveNumber}",
                        color = AppColors.textPrimary,
                        style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Black
                    )
                    // The stage line appears only for nuclei whose rearing stage is neither null
                    // nor blank.
                    if (hive.type == "NUCLEUS" && hive.rearingStage.isNullOrBlank().not()) {
                        Text(
                            "Стадия: ${hive.rearingStage}",
                            color = AppColors.primary,
                            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // Small gap before the inspection line.
                    Spacer(Modifier.height(2.dp))
                    // The last inspection date is formatted by Dictionary.formatRussianDate before
                    // display.
                    Text(
                        text = "ОСМ: ${Dictionary.formatRussianDate(hive.lastInspectionDate)}",
                        color = AppColors.textSecondary,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall
                    )
                }
                
                // Warning icon for non-green or queenless hives
                if (hive.status.uppercase() == "GREEN" && hive.queenStatus != "MISSING") {
                     // No icon for OK status
                } else {
                    // Shown when the status is not "GREEN" or the queen is missing. A missing
                    // queen forces the error tint even when the status would give another colour.
                    // For example, an "AMBER" hive with a missing queen gets a red icon.
                    Icon(Icons.Default.Warning, contentDescription = null, 
                        modifier = Modifier.size(28.dp).alpha(alpha), 
                        tint = if(hive.queenStatus == "MISSING") AppColors.error else statusColor
                    )
                }
            }
        }
    }
}

/**
 * Bold top bar title.
 */
@Composable private fun TopBarTitle() {
    androidx.compose.material3.Text("Пасека Voice", fontWeight = FontWeight.Black)
}

/**
 * Image for the export action.
 */
@Composable private fun ExportIcon() {
    Icon(Icons.Default.Edit, contentDescription = "Экспорт", tint = AppColors.textSecondary)
}

/**
 * Search hint in the muted colour.
 */
@Composable private fun SearchPlaceholder() {
    androidx.compose.material3.Text("Поиск по номеру улья...", color = AppColors.textMuted)
}

/**
 * Leading icon of the search field.
 */
@Composable private fun SearchLeadingIcon() {
    Icon(Icons.Default.Home, contentDescription = "Search", tint = AppColors.textMuted)
}
