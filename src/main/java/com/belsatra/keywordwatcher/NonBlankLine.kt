/*
 * A predicate object that keeps only strings containing a non-whitespace character.
 */
package com.belsatra.keywordwatcher

internal object NonBlankLine : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotBlank()
}
