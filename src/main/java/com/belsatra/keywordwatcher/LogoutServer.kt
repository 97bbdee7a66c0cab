/*
 * Calls ServerApi.logout with this activity, on the caller's thread.
 */
package com.belsatra.keywordwatcher

internal fun MainActivity.logoutServer() {
    ServerApi.logout(this)
}
