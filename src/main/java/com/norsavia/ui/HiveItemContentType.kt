/*
 * Turns an item-based content-type selector into an index-based one through items.
 */
package com.norsavia.ui

internal class HiveItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
