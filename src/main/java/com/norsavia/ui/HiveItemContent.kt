package com.norsavia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.norsavia.data.HiveEntity

internal class HiveItemContent(
  private val items: List<*>,
  private val onHiveClick: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C148@6730L22:LazyDsl.kt#428nma")
    var `$dirty` = `$changed`
    if (`$changed`.and(14) == 0) {
      `$dirty` = `$dirty`.or(if (`$composer`.changed(`$this$items`)) 4 else 2)
    }
    if (`$changed`.and(112) == 0) {
      `$dirty` = `$dirty`.or(if (`$composer`.changed(index)) 32 else 16)
    }
    // Skips the whole item only when both scope and index are known to be unchanged and the
    // composer allows skipping.
    if (`$dirty`.and(731) == 146 && `$composer`.skipping) {
      `$composer`.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
    }
    // Throws ClassCastException if the list holds anything other than HiveEntity.
    val hive = items[index] as HiveEntity
    `$composer`.startReplaceableGroup(1783376010)
    sourceInformation(`$composer`, "C*345@16726L24,345@16694L57:HiveListScreen.kt#6db0mj")
    `$composer`.startReplaceableGroup(-1633490746)
    sourceInformation(`$composer`, "CC(remember):HiveListScreen.kt#9igjgp")
    val tmp0 = onHiveClick
    val tmp1 = hive
    // The click lambda is rebuilt when either the handler or the hive changes, so it never calls
    // with an old hive id.
    val invalid = `$composer`.changed(tmp0) or `$composer`.changed(tmp1)
    var tmp2_group = `$composer`.rememberedValue()
    if (invalid || tmp2_group === Composer.Empty) {
      tmp2_group = { onHiveClick(hive.id) }
      `$composer`.updateRememberedValue(tmp2_group)
    }
    `$composer`.endReplaceableGroup()
    HiveCard(hive, tmp2_group as Function0<Unit>, `$composer`, 0)
    `$composer`.endReplaceableGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
