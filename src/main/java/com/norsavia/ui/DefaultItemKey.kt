package com.norsavia.ui

/**
 * Fallback key selector that returns null for every item.
 * Returns null for every item, so callers that pass this get no explicit key.
 */
internal object DefaultItemKey : (Any?) -> Any? {
  public override fun invoke(item: Any?): Any? = null
}
