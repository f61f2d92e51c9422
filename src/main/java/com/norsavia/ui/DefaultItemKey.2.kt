package com.norsavia.ui

/**
 * Returns null for every item, so callers that pass this get no explicit key.
 */
private val DefaultItemKey: (Any?) -> Nothing? = { null }
