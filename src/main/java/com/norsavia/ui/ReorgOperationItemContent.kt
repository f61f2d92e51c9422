package com.norsavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.norsavia.data.ReorgOperationEntity
import com.norsavia.ui.components.ReorgOperationCard
import com.norsavia.viewmodel.ApiaryViewModel

internal class ReorgOperationItemContent(
  private val items: List<*>,
  private val pendingPairHiveNums: List<Int>,
  private val viewModel: ApiaryViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C148@6730L22:LazyDsl.kt#428nma")
    var `$dirty` = `$changed`
    // Low bits of changed are zero when the caller gave no stability info, so the scope is
    // compared here: 4 means changed, 2 means same.
    if (`$changed`.and(14) == 0) {
      `$dirty` = `$dirty`.or(if (`$composer`.changed(`$this$items`)) 4 else 2)
    }
    // Same check for index in the next three bits: 32 means changed, 16 means same.
    if (`$changed`.and(112) == 0) {
      `$dirty` = `$dirty`.or(if (`$composer`.changed(index)) 32 else 16)
    }
    // Mask 731 equal to 146 means scope and index were both reported unchanged, so the whole item
    // may be skipped.
    if (`$dirty`.and(731) == 146 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
    }
    // Throws ClassCastException if the list holds anything other than ReorgOperationEntity.
    val op = items[index] as ReorgOperationEntity
    `$composer`.startReplaceableGroup(1520313031)
    sourceInformation(`$composer`, "C*336@16125L39,337@16205L38,338@16289L60,339@16394L67,334@16021L533:HiveListScreen.kt#6db0mj")
    // Source hive ids that are not numeric are dropped, so they never exclude a pending pair
    // number.
    val pairedHiveNums: Set<Int> =
    	op.sourceHiveIds.mapNotNull { it.toIntOrNull() }.toSet()
    // Offer only pending pair hives that are not already sources of this operation
    val availablePairHiveNums = pendingPairHiveNums.filter { it !in pairedHiveNums };`$composer`.startReplaceableGroup(5004770)
    sourceInformation(`$composer`, "CC(remember):HiveListScreen.kt#9igjgp")
    val tmp0 = viewModel
    val tmp0_changed = `$composer`.changedInstance(tmp0)
    var tmp1_group = `$composer`.rememberedValue()
    // Each callback is rebuilt only when the viewModel instance changes or nothing is remembered
    // yet, so the card gets the same lambda across recompositions.
    if (tmp0_changed || tmp1_group === Composer.Empty) {
      tmp1_group = { id: String ->
      	viewModel.approveReorgOperation(id)
      }
      `$composer`.updateRememberedValue(tmp1_group)
    }
    `$composer`.endReplaceableGroup()
    // The remember groups must stay in this order, because remembered slots are matched by
    // position.
    val tmp1 = tmp1_group as Function1<String, Unit>;`$composer`.startReplaceableGroup(5004770)
    sourceInformation(`$composer`, "CC(remember):HiveListScreen.kt#9igjgp")
    val tmp2 = viewModel
    val tmp2_changed = `$composer`.changedInstance(tmp2)
    val tmp3_group = `$composer`.rememberedValue()
    var tmp4_group = tmp3_group
    if (tmp2_changed || tmp4_group === Composer.Empty) {
      tmp4_group = { id: String ->
      	viewModel.deleteReorgOperation(id)
      }
      `$composer`.updateRememberedValue(tmp4_group)
    }
    `$composer`.endReplaceableGroup()
    val tmp2_1 = tmp4_group as Function1<String, Unit>;`$composer`.startReplaceableGroup(5004770)
    sourceInformation(`$composer`, "CC(remember):HiveListScreen.kt#9igjgp")
    val tmp5 = viewModel
    val tmp5_changed = `$composer`.changedInstance(tmp5)
    val tmp6_group = `$composer`.rememberedValue()
    var tmp7_group = tmp6_group
    if (tmp5_changed || tmp7_group === Composer.Empty) {
      tmp7_group = { operationId: String, hiveId: String ->
      	viewModel.selectReorgQueen(operationId, hiveId)
      }
      `$composer`.updateRememberedValue(tmp7_group)
    }
    `$composer`.endReplaceableGroup()
    val tmp3 = tmp7_group as Function2<String, String, Unit>;`$composer`.startReplaceableGroup(5004770)
    sourceInformation(`$composer`, "CC(remember):HiveListScreen.kt#9igjgp")
    val tmp8 = viewModel
    val tmp8_changed = `$composer`.changedInstance(tmp8)
    val tmp9_group = `$composer`.rememberedValue()
    var tmp10_group = tmp9_group
    if (tmp8_changed || tmp10_group === Composer.Empty) {
      tmp10_group = { operationId: String, pairNum: Int ->
      	viewModel.assignReorgPair(operationId, pairNum)
      }
      `$composer`.updateRememberedValue(tmp10_group)
    }
    `$composer`.endReplaceableGroup()
    val tmp4 = tmp10_group as Function2<String, Int, Unit>
    // Only pair numbers not already in this operation's sources are passed to the card, e.g.
    // pending 3, 5, 7 with sources "5", "x" gives 3, 7.
    ReorgOperationCard(op, tmp1, tmp2_1, tmp3, tmp4, availablePairHiveNums, `$composer`, ReorgOperationEntity.`$stable`, 0)
    `$composer`.endReplaceableGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
