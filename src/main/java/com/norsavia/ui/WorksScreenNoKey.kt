/*
 * Ignores whatever argument it gets and always returns null.
 */
package com.norsavia.ui

object WorksScreenNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
