package com.norsavia.ui

/**
 * Fallback key selector that returns null for every item.
 */
internal object DefaultItemKey : (Any?) -> Any? {
  public override fun invoke(item: Any?): Any? = null
}
