/*
 * Suspending extension that simply calls logout() on this activity.
 */
package com.belsatra.keywordwatcher

internal suspend fun MainActivity.logoutOnLoginClick() {
    logout()
}
