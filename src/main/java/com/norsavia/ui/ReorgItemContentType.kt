/*
 * Maps a list index to its item, then to its content type.
 */
package com.norsavia.ui

internal class ReorgItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
