/*
 * Holds one keyword-watch task's settings and last check result as an immutable record, plus a
 * flag derived from its check mode.
 */
package com.belsatra.keywordwatcher

/**
 * Omitting id stamps the creation time in milliseconds.
 */
data class MonitorTask(
    val id: Long = System.currentTimeMillis(),
    val serverTaskId: Long? = null,
    val name: String,
    val url: String,
    val keywords: List<String>,
    val excludeKeywords: List<String> = emptyList(),
    val scopeKeyword: String = "",
    val scopeLevel: Int = 3,
    val checkMode: String = CHECK_MODE_STATIC,
    val intervalMinutes: Int = 5,
    val enabled: Boolean = true,
    val repeatAlert: Boolean = false,
    val lastStatus: String = "未检测",
    val lastCheckedAt: Long = 0,
    val lastTriggeredSignature: String = "",
    val syncState: String = "local",
    val lastRemoteAlertId: Long = 0
) {
    companion object {
        const val CHECK_MODE_STATIC = "static"
        const val CHECK_MODE_AUTHENTICATED_LOCAL = "authenticated_local"
    }

    /**
     * True only when checkMode equals the authenticated-local constant; any other string,
     * including unknown ones, yields false.
     */
    val requiresWebsiteLogin: Boolean
        get() = checkMode == CHECK_MODE_AUTHENTICATED_LOCAL
}
