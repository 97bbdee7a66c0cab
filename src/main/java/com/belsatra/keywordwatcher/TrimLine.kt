/*
 * A mapping function object that strips leading and trailing whitespace from a string.
 */
package com.belsatra.keywordwatcher

internal object TrimLine : (String) -> String {
    override fun invoke(it: String): String = it.trim()
}
