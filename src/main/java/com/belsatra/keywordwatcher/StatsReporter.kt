/*
 * Sends anonymous usage events (start, heartbeat, exit) as form POSTs from a background coroutine
 * scope. Shared preferences hold the device ID, the current session ID and the last heartbeat
 * time. reportStart should run first, since it creates the session that later events carry. Each
 * event builds its form once and tries the endpoint list in order, stopping at the first
 * successful reply, with request errors swallowed.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 轻量匿名统计上报器。
 *
 * - 上报请求失败静默处理。
 * - 使用匿名 device_id，不采集手机号、IMEI、账号等隐私信息。
 * - 依次尝试多个上报地址，直到其中一个成功。
 */
object StatsReporter {
    private const val PREFS_NAME = "keyword_watcher_stats"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_LAST_HEARTBEAT_AT = "last_heartbeat_at"
    /**
     * Heartbeats go out at most once per 20 seconds.
     */
    private const val HEARTBEAT_INTERVAL_MS = 20_000L

    /**
     * Being a getter, the system property is read on every report; when it is set, its single URL
     * replaces both defaults.
     */
    private val endpointUrls get() = System.getProperty("keywordwatcher.statsUrl")?.let(::listOf) ?: listOf(
        "https://www.stats-host.example/jc/api/client/report",
        "http://www.stats-host.example/jc/api/client/report"
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failed report from cancelling the scope for later reports.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun reportStart(context: Context) {
        val prefs = prefs(context)
        // The session ID is a UUID with its dashes removed, giving 32 hex characters; resetting
        // the heartbeat clock below delays the first heartbeat until 20 s after start.
        prefs.edit().putString(KEY_SESSION_ID, UUID.randomUUID().toString().replace("-", "")).apply()
        prefs.edit().putLong(KEY_LAST_HEARTBEAT_AT, System.currentTimeMillis()).apply()
        queueReport(context, "start")
    }

    fun reportHeartbeatIfDue(context: Context) {
        val prefs = prefs(context)
        val now = System.currentTimeMillis()
        val lastHeartbeatAt = prefs.getLong(KEY_LAST_HEARTBEAT_AT, 0L)
        // Example: last at 100000 and now 115000 gives 15000 < 20000, so it is skipped; at 120000
        // it is sent. With no stored time the default 0 makes the call due.
        if (now - lastHeartbeatAt < HEARTBEAT_INTERVAL_MS) return

        // The time is stored before queuing, so a failed send still uses up this interval.
        prefs.edit().putLong(KEY_LAST_HEARTBEAT_AT, now).apply()
        queueReport(context, "heartbeat")
    }

    fun reportExit(context: Context) {
        queueReport(context, "exit")
    }

    private fun queueReport(context: Context, eventType: String) {
        // The application context is captured so the coroutine does not keep an Activity alive.
        val appContext = context.applicationContext
        scope.launch {
            val deviceId = getOrCreateDeviceId(appContext)
            val prefs = prefs(appContext)
            // This is empty if reportStart has never run.
            val sessionId = prefs.getString(KEY_SESSION_ID, "") ?: ""
            val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            val appVersion = packageInfo.versionName ?: ""
            // longVersionCode exists from API 28; older devices fall back to the int versionCode.
            val appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            val osVersion = "Android ${Build.VERSION.RELEASE}"
            val clientTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

            val form = FormBody.Builder()
                .add("device_id", deviceId)
                .add("session_id", sessionId)
                .add("event_type", eventType)
                .add("device_name", deviceName)
                .add("app_version", appVersion)
                .add("app_version_code", appVersionCode)
                .add("os_version", osVersion)
                .add("client_time", clientTime)
                .build()

            // The same form body is reused for each attempt; the HTTP default is reached only
            // after the HTTPS one fails.
            for (url in endpointUrls) {
                val accepted = runCatching {
                    val request = Request.Builder().url(url).post(form).build()
                    // use closes the response; a non-2xx status or a thrown exception counts as
                    // not accepted.
                    client.newCall(request).execute().use { it.isSuccessful }
                }.getOrDefault(false)

                if (accepted) return@launch
            }
        }
    }

    private fun getOrCreateDeviceId(context: Context): String {
        val prefs = prefs(context)
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        // A blank stored value is treated as missing and replaced.
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val fresh = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_DEVICE_ID, fresh).apply()
        return fresh
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
