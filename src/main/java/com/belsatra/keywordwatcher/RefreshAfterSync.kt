/*
 * Calls refreshUi() on this activity; it does no extra work.
 */
package com.belsatra.keywordwatcher

internal fun MainActivity.refreshAfterSync() {
    refreshUi()
}
