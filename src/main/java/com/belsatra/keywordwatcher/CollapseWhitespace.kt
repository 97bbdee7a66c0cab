/*
 * Collapses each whitespace run to one space and trims both ends.
 */
package com.belsatra.keywordwatcher

internal object CollapseWhitespace : (String) -> String {
    override fun invoke(text: String): String {
        return text.replace(Regex("\\s+"), " ").trim()
    }
}
