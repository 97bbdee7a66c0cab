/*
 * Alias that calls refreshUi() on this activity and adds nothing else.
 */
package com.belsatra.keywordwatcher

internal fun MainActivity.refreshAfterSave() {
    refreshUi()
}
