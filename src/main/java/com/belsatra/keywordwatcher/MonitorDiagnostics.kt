/*
 * Records diagnostics for a background monitoring service in two stores. One is a plain-text log
 * in the app's private files directory, kept under a size cap. The other is a private
 * SharedPreferences file holding the latest timestamp and detail of each lifecycle event. Service,
 * loop, watchdog, alarm and boot code call the mark methods, each overwriting its own keys, and
 * four of them also refresh a shared last-monitoring-signal pair that isMonitoringStale parses
 * back to judge whether monitoring has gone quiet. formatRuntimeSummary, readRecent and
 * exportRawLog turn both stores into text for display or a shareable file.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.io.appendText

/**
 * Holds no mutable state of its own; all data lives in the prefs file and the log file, so calls
 * made through different components of the app read and write the same records.
 */
object MonitorDiagnostics {
    private const val PREFS_NAME = "keyword_watcher_runtime"
    private const val TAG = "KeywordWatcher"
    private const val FILE_NAME = "monitor-service.log"
    /**
     * Checked before each append: once the file reaches 256 KiB (262,144 bytes), trimIfNeeded cuts
     * it down to its last TRIM_TO_CHARS characters.
     */
    private const val MAX_FILE_BYTES = 256 * 1024
    /**
     * Counted in characters rather than bytes; for ASCII-only lines a trim leaves about 160,000
     * bytes, so roughly 100 KB more can be appended before the next trim.
     */
    private const val TRIM_TO_CHARS = 160_000

    /**
     * Set on create and cleared on destroy; markServiceCreated reads it before setting it, to
     * detect an earlier instance that never reached destroy.
     */
    private const val KEY_SERVICE_RUNNING = "service_running"
    private const val KEY_LAST_SERVICE_CREATED_AT = "last_service_created_at"
    private const val KEY_LAST_SERVICE_DESTROYED_AT = "last_service_destroyed_at"
    private const val KEY_LAST_SERVICE_COMMAND_AT = "last_service_command_at"
    private const val KEY_LAST_SERVICE_COMMAND = "last_service_command"
    private const val KEY_LAST_START_REQUEST_AT = "last_start_request_at"
    private const val KEY_LAST_START_REQUEST_REASON = "last_start_request_reason"
    private const val KEY_LAST_STOP_REQUEST_AT = "last_stop_request_at"
    private const val KEY_LAST_STOP_REQUEST_REASON = "last_stop_request_reason"
    private const val KEY_LAST_LOOP_STARTED_AT = "last_loop_started_at"
    private const val KEY_LAST_LOOP_HEARTBEAT_AT = "last_loop_heartbeat_at"
    private const val KEY_LAST_LOOP_HEARTBEAT_DETAIL = "last_loop_heartbeat_detail"
    private const val KEY_LAST_TASK_FINISHED_AT = "last_task_finished_at"
    private const val KEY_LAST_TASK_FINISHED_NAME = "last_task_finished_name"
    private const val KEY_LAST_TASK_FINISHED_STATUS = "last_task_finished_status"
    private const val KEY_LAST_WATCHDOG_AT = "last_watchdog_at"
    private const val KEY_LAST_WATCHDOG_DETAIL = "last_watchdog_detail"
    private const val KEY_LAST_RECOVERY_ALARM_AT = "last_recovery_alarm_at"
    private const val KEY_LAST_RECOVERY_ALARM_DETAIL = "last_recovery_alarm_detail"
    private const val KEY_LAST_BOOT_EVENT_AT = "last_boot_event_at"
    private const val KEY_LAST_BOOT_EVENT_ACTION = "last_boot_event_action"
    /**
     * Written by service creation, loop start, heartbeat and task completion, so it holds
     * whichever of those happened last; isMonitoringStale reads only this timestamp.
     */
    private const val KEY_LAST_MONITORING_SIGNAL_AT = "last_monitoring_signal_at"
    private const val KEY_LAST_MONITORING_SIGNAL_DETAIL = "last_monitoring_signal_detail"
    private const val KEY_LAST_FAILURE_AT = "last_failure_at"
    private const val KEY_LAST_FAILURE_STAGE = "last_failure_stage"
    private const val KEY_LAST_FAILURE_MESSAGE = "last_failure_message"

    // A new formatter per use: SimpleDateFormat is not thread-safe, and the loop logs off the main thread.
    private val timestampFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    /**
     * Used only for export file names at one-second resolution, so two exports within the same
     * second get the same name and the later write replaces the earlier file.
     */
    private val exportFileFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    /**
     * Always writes to Logcat, even with a null context; the file append happens only when a
     * context is given. A throwable adds its message (or its simple class name when the message is
     * null) plus the trimmed stack trace, so one entry can span several lines.
     */
    fun log(context: Context?, message: String, throwable: Throwable? = null) {
        val line = buildString {
            append(timestampFormat.format(Date()))
            append(' ')
            append(message)
            if (throwable != null) {
                append(" | ")
                append(throwable.message ?: throwable.javaClass.simpleName)
                append("\n")
                val stack = StringWriter().also { writer ->
                    throwable.printStackTrace(PrintWriter(writer))
                }
                append(stack.toString().trim())
            }
        }
        Log.d(TAG, line)

        val appContext = context?.applicationContext ?: return
        // Trimming runs before the append, so the file can exceed the cap by up to one entry until
        // the next call. Any trim or write failure is reported to Logcat only and never reaches
        // the caller.
        runCatching {
            val file = File(appContext.filesDir, FILE_NAME)
            trimIfNeeded(file)
            file.appendText(line + "\n", Charsets.UTF_8)
        }.onFailure { error ->
            Log.e(TAG, "写入诊断日志失败", error)
        }
    }

    /**
     * Empties the file instead of deleting it, then records a heartbeat; that heartbeat also
     * refreshes the monitoring signal, so a manual clear counts as a fresh signal for
     * isMonitoringStale.
     */
    fun clear(context: Context) {
        val appContext = context.applicationContext
        val file = File(appContext.filesDir, FILE_NAME)
        runCatching {
            if (file.exists()) {
                file.writeText("", Charsets.UTF_8)
            }
        }.onFailure { error ->
            Log.e(TAG, "清空诊断日志失败", error)
        }
        markLoopHeartbeat(appContext, "日志已手动清空")
    }

    /**
     * Returns the whole log when it fits in maxChars, otherwise the last maxChars characters after
     * a marker line, which may begin mid-line; e.g. a 20,000-character log with the default 12,000
     * shows characters 8,000 onward. Missing or blank files give a placeholder, and read errors
     * come back as text rather than exceptions.
     */
    fun readRecent(context: Context, maxChars: Int = 12_000): String {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        if (!file.exists()) return "暂无运行日志"
        return runCatching {
            val content = file.readText(Charsets.UTF_8)
            when {
                content.length <= maxChars -> content.ifBlank { "暂无运行日志" }
                else -> "……仅显示最近日志……\n" + content.takeLast(maxChars)
            }
        }.getOrElse { error ->
            "读取运行日志失败：${error.message ?: "未知错误"}"
        }
    }

    /**
     * Falls back to the internal files directory when getExternalFilesDir returns null. The mkdirs
     * result is not checked; a failing writeText throws IOException, which the annotation declares
     * for Java callers.
     */
    @Throws(IOException::class)
    fun exportRawLog(context: Context): File {
        val appContext = context.applicationContext
        val exportDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: appContext.filesDir
        if (!exportDir.exists()) {
            exportDir.mkdirs()
        }
        val exportFile = File(exportDir, "keywordwatcher-runtime-${exportFileFormat.format(Date())}.txt")
        // Summary first, then the raw log, and the content always ends with a newline.
        val content = buildString {
            appendLine("=== 运行状态摘要 ===")
            appendLine(formatRuntimeSummary(appContext))
            appendLine()
            appendLine("=== 原始运行日志 ===")
            append(readFullLog(appContext).ifBlank { "暂无运行日志" })
            if (!endsWith("\n")) {
                append("\n")
            }
        }
        exportFile.writeText(content, Charsets.UTF_8)
        return exportFile
    }

    /**
     * Reads only the prefs, never the log file. Each line shows a timestamp or a placeholder when
     * nothing was recorded, followed by any details; trim drops the trailing space when details
     * are empty. The last line uses append, so the result has no trailing newline.
     */
    fun formatRuntimeSummary(context: Context): String {
        val appContext = context.applicationContext
        val prefs = runtimePrefs(appContext)
        return buildString {
            appendLine("服务运行中：${if (prefs.getBoolean(KEY_SERVICE_RUNNING, false)) "是" else "否"}")
            appendLine("最近服务创建：${prefs.getString(KEY_LAST_SERVICE_CREATED_AT, "暂无")}")
            appendLine("最近服务销毁：${prefs.getString(KEY_LAST_SERVICE_DESTROYED_AT, "暂无")}")
            appendLine("最近服务命令：${prefs.getString(KEY_LAST_SERVICE_COMMAND_AT, "暂无")} ${prefs.getString(KEY_LAST_SERVICE_COMMAND, "")}".trim())
            appendLine("最近启动请求：${prefs.getString(KEY_LAST_START_REQUEST_AT, "暂无")} ${prefs.getString(KEY_LAST_START_REQUEST_REASON, "")}".trim())
            appendLine("最近停止请求：${prefs.getString(KEY_LAST_STOP_REQUEST_AT, "暂无")} ${prefs.getString(KEY_LAST_STOP_REQUEST_REASON, "")}".trim())
            appendLine("最近主循环启动：${prefs.getString(KEY_LAST_LOOP_STARTED_AT, "暂无")}")
            appendLine("最近主循环心跳：${prefs.getString(KEY_LAST_LOOP_HEARTBEAT_AT, "暂无")} ${prefs.getString(KEY_LAST_LOOP_HEARTBEAT_DETAIL, "")}".trim())
            appendLine("最近任务完成：${prefs.getString(KEY_LAST_TASK_FINISHED_AT, "暂无")} ${prefs.getString(KEY_LAST_TASK_FINISHED_NAME, "")} ${prefs.getString(KEY_LAST_TASK_FINISHED_STATUS, "")}".trim())
            appendLine("最近看门狗：${prefs.getString(KEY_LAST_WATCHDOG_AT, "暂无")} ${prefs.getString(KEY_LAST_WATCHDOG_DETAIL, "")}".trim())
            appendLine("最近恢复闹钟：${prefs.getString(KEY_LAST_RECOVERY_ALARM_AT, "暂无")} ${prefs.getString(KEY_LAST_RECOVERY_ALARM_DETAIL, "")}".trim())
            appendLine("最近监测信号：${prefs.getString(KEY_LAST_MONITORING_SIGNAL_AT, "暂无")} ${prefs.getString(KEY_LAST_MONITORING_SIGNAL_DETAIL, "")}".trim())
            appendLine("最近系统广播：${prefs.getString(KEY_LAST_BOOT_EVENT_AT, "暂无")} ${prefs.getString(KEY_LAST_BOOT_EVENT_ACTION, "")}".trim())
            append("最近失败：${prefs.getString(KEY_LAST_FAILURE_AT, "暂无")} ${prefs.getString(KEY_LAST_FAILURE_STAGE, "")} ${prefs.getString(KEY_LAST_FAILURE_MESSAGE, "")}".trim())
        }
    }

    /**
     * Returns true when the running flag was still set, meaning the previous creation was never
     * followed by markServiceDestroyed. The read must come before the edit, because the edit sets
     * the flag. apply writes to disk asynchronously, but the new values are visible in memory at
     * once.
     */
    fun markServiceCreated(context: Context): Boolean {
        val appContext = context.applicationContext
        val prefs = runtimePrefs(appContext)
        val restoredAfterAbnormalStop = prefs.getBoolean(KEY_SERVICE_RUNNING, false)
        val now = nowText()
        prefs.edit()
            .putBoolean(KEY_SERVICE_RUNNING, true)
            .putString(KEY_LAST_SERVICE_CREATED_AT, now)
            .putString(KEY_LAST_MONITORING_SIGNAL_AT, now)
            .putString(KEY_LAST_MONITORING_SIGNAL_DETAIL, "服务创建")
            .apply()
        return restoredAfterAbnormalStop
    }

    /**
     * Clears the flag so the next markServiceCreated returns false; it leaves the monitoring
     * signal untouched.
     */
    fun markServiceDestroyed(context: Context) {
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putBoolean(KEY_SERVICE_RUNNING, false)
            .putString(KEY_LAST_SERVICE_DESTROYED_AT, nowText())
            .apply()
    }

    /**
     * Only the latest command and its time are kept; each call overwrites the previous pair.
     */
    fun markServiceCommand(context: Context, action: String) {
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_SERVICE_COMMAND_AT, nowText())
            .putString(KEY_LAST_SERVICE_COMMAND, action)
            .apply()
    }

    fun markStartRequest(context: Context, reason: String) {
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_START_REQUEST_AT, nowText())
            .putString(KEY_LAST_START_REQUEST_REASON, reason)
            .apply()
    }

    fun markStopRequest(context: Context, reason: String) {
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_STOP_REQUEST_AT, nowText())
            .putString(KEY_LAST_STOP_REQUEST_REASON, reason)
            .apply()
    }

    fun markLoopStarted(context: Context) {
        // One shared now value makes the loop-start and signal timestamps identical.
        val now = nowText()
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_LOOP_STARTED_AT, now)
            .putString(KEY_LAST_MONITORING_SIGNAL_AT, now)
            .putString(KEY_LAST_MONITORING_SIGNAL_DETAIL, "主循环启动")
            .apply()
    }

    /**
     * The detail is stored as-is in the heartbeat keys and with a prefix in the signal detail.
     */
    fun markLoopHeartbeat(context: Context, detail: String) {
        val now = nowText()
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_LOOP_HEARTBEAT_AT, now)
            .putString(KEY_LAST_LOOP_HEARTBEAT_DETAIL, detail)
            .putString(KEY_LAST_MONITORING_SIGNAL_AT, now)
            .putString(KEY_LAST_MONITORING_SIGNAL_DETAIL, "主循环心跳：$detail")
            .apply()
    }

    fun markTaskFinished(context: Context, taskName: String, status: String) {
        val now = nowText()
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_TASK_FINISHED_AT, now)
            .putString(KEY_LAST_TASK_FINISHED_NAME, taskName)
            .putString(KEY_LAST_TASK_FINISHED_STATUS, status)
            .putString(KEY_LAST_MONITORING_SIGNAL_AT, now)
            .putString(KEY_LAST_MONITORING_SIGNAL_DETAIL, "任务完成：$taskName $status")
            .apply()
    }

    /**
     * Watchdog, recovery-alarm and boot records do not refresh the monitoring signal, so they
     * never reset staleness.
     */
    fun markWatchdog(context: Context, detail: String) {
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_WATCHDOG_AT, nowText())
            .putString(KEY_LAST_WATCHDOG_DETAIL, detail)
            .apply()
    }

    fun markRecoveryAlarm(context: Context, detail: String) {
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_RECOVERY_ALARM_AT, nowText())
            .putString(KEY_LAST_RECOVERY_ALARM_DETAIL, detail)
            .apply()
    }

    fun markBootEvent(context: Context, action: String) {
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_BOOT_EVENT_AT, nowText())
            .putString(KEY_LAST_BOOT_EVENT_ACTION, action)
            .apply()
    }

    /**
     * Only the message is kept, without a stack trace; a null throwable or null message stores a
     * placeholder. Use log for full traces.
     */
    fun markFailure(context: Context, stage: String, throwable: Throwable? = null) {
        val appContext = context.applicationContext
        runtimePrefs(appContext).edit()
            .putString(KEY_LAST_FAILURE_AT, nowText())
            .putString(KEY_LAST_FAILURE_STAGE, stage)
            .putString(KEY_LAST_FAILURE_MESSAGE, throwable?.message ?: "无")
            .apply()
    }

    /**
     * The join space is trimmed away, and a fully blank result becomes the placeholder.
     */
    fun getLastMonitoringSignalText(context: Context): String {
        val appContext = context.applicationContext
        val prefs = runtimePrefs(appContext)
        return buildString {
            append(prefs.getString(KEY_LAST_MONITORING_SIGNAL_AT, "暂无") ?: "")
            append(' ')
            append(prefs.getString(KEY_LAST_MONITORING_SIGNAL_DETAIL, "") ?: "")
        }.trim().ifBlank { "暂无" }
    }

    /**
     * A missing or unparseable timestamp counts as stale. Example: with a 60,000 ms threshold and
     * a signal 90 s old, 90,000 >= 60,000 gives true; exactly at the threshold is also stale.
     */
    fun isMonitoringStale(context: Context, staleThresholdMs: Long): Boolean {
        val appContext = context.applicationContext
        val lastSignalAt = runtimePrefs(appContext).getString(KEY_LAST_MONITORING_SIGNAL_AT, null)
        val lastMillis = lastSignalAt?.let(::parseTimeMillis) ?: 0L
        if (lastMillis <= 0L) return true
        return System.currentTimeMillis() - lastMillis >= staleThresholdMs
    }

    /**
     * A read failure leaves the file unchanged; a write failure propagates into the runCatching in
     * log. Example: a 300,000-character file keeps its last 160,000 characters and then drops the
     * partial first line.
     */
    private fun trimIfNeeded(file: File) {
        if (!file.exists() || file.length() < MAX_FILE_BYTES) return
        runCatching {
            file.readText(Charsets.UTF_8)
        }.onSuccess { content ->
            // Keep only the tail of the log, starting at a complete line.
            val trimmed = content.takeLast(TRIM_TO_CHARS)
            // substringAfter returns the whole tail when it contains no newline, so a single very
            // long entry is kept rather than emptied.
            val normalized = trimmed.substringAfter('\n', trimmed)
            file.writeText(normalized, Charsets.UTF_8)
        }
    }

    /**
     * Unlike readRecent, this returns an empty string for a missing file, so exportRawLog's
     * ifBlank supplies the placeholder.
     */
    private fun readFullLog(context: Context): String {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        if (!file.exists()) return ""
        return runCatching {
            file.readText(Charsets.UTF_8)
        }.getOrElse { error ->
            "读取原始日志失败：${error.message ?: "未知错误"}"
        }
    }

    /**
     * Android caches SharedPreferences per name, so every call here returns the same instance, and
     * apply edits are seen by later reads.
     */
    private fun runtimePrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun nowText(): String = timestampFormat.format(Date())

    /**
     * SimpleDateFormat.parse throws on malformed text; runCatching turns that, or a null result,
     * into 0, which isMonitoringStale treats as stale.
     */
    private fun parseTimeMillis(value: String): Long {
        return runCatching {
            timestampFormat.parse(value)?.time ?: 0L
        }.getOrDefault(0L)
    }
}
