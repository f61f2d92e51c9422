/*
 * Turns an item-based key selector into an index-based one through items.
 */
package com.norsavia.ui

internal class HiveItemKey(
  private val key: (Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
