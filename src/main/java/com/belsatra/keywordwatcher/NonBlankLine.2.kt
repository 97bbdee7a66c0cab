package com.belsatra.keywordwatcher

/**
 * Used as a filter predicate. Lines holding only whitespace count as blank.
 */
internal object NonBlankLine : (String) -> Boolean {
    override fun invoke(line: String): Boolean {
        return line.isNotBlank()
    }
}
