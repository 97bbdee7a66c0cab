package com.belsatra.keywordwatcher

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager

/**
 * Remembers the sites the user logged into inside WebsiteLoginActivity, with that WebView's user
 * agent, and tells from the cookie store whether such a session still stands.
 */
object WebsiteSessionStore {
    enum class SessionState { PENDING, ACTIVE, EXPIRED }

    private const val PREFS_NAME = "website_sessions"
    private const val DEFAULT_USER_AGENT = "Mozilla/5.0 KeywordWatcher/1.0"

    fun siteOf(url: String): String = Uri.parse(url.trim()).host.orEmpty().lowercase()

    fun sessionState(context: Context, url: String): SessionState {
        val site = siteOf(url)
        // A URL with no host, or a site never passed to markLoggedIn, is PENDING and the cookie
        // store is not consulted.
        if (site.isBlank() || !prefs(context).contains(site)) return SessionState.PENDING
        // If getCookie throws, the result is null, and the state is reported as EXPIRED, the same
        // as having no cookies.
        val cookies = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
        return if (cookies.isNullOrBlank()) SessionState.EXPIRED else SessionState.ACTIVE
    }

    fun userAgentFor(context: Context, url: String): String =
        prefs(context).getString(siteOf(url), null)?.ifBlank { null } ?: DEFAULT_USER_AGENT

    fun markLoggedIn(context: Context, url: String, userAgent: String) {
        prefs(context).edit().putString(siteOf(url), userAgent).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
