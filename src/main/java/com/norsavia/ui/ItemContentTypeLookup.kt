package com.norsavia.ui

/** Resolves the content type of the item at the given index, like [ItemKeyLookup] does for keys. */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Returns whatever contentType yields, including null; an index outside items throws.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
