/*
 * Content-type selector that gives no content type for any item.
 */
package com.norsavia.ui

internal object DefaultItemContentType : (Any?) -> Any? {
  public override fun invoke(item: Any?): Any? = null
}
