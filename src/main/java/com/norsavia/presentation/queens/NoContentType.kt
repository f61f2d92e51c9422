/*
 * A content-type function that returns null for every item passed to it.
 */
package com.norsavia.presentation.queens

internal object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
