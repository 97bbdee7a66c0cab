package com.belsatra.keywordwatcher

import android.content.Context
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext

/**
 * Runs a quick "does this URL work?" analysis for a task URL before it's saved.
 */
internal suspend fun MonitorEngine.validateTaskContent(context: Context, task: MonitorTask): MonitorEngine.ValidationResult = withContext(Dispatchers.IO) {
    try {
        val pageResult = MonitorEngine.fetchTaskPageText(context, task)

        // A fetch error is returned together with whether saving anyway is allowed.
        if (pageResult.errorMessage != null) {
            return@withContext MonitorEngine.ValidationResult(false, pageResult.errorMessage, pageResult.canSaveAnyway)
        }

        // The rendered flag is passed for both of the last two parameters.
        val analysis = MonitorEngine.analyzeText(
            pageResult.text,
            task,
            pageResult.rendered,
            pageResult.rendered,
        )

        val message = MonitorEngine.buildValidationMessage(analysis, task)
        if (message == null) {
            MonitorEngine.ValidationResult(true)
        } else {
            MonitorEngine.ValidationResult(false, message)
        }
    } catch (e: Throwable) {
        // Any failure, timeouts included, becomes a failed result; only the caller's own
        // cancellation is passed on.
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        MonitorEngine.ValidationResult(false, chineseMessageFor(e))
    }
}

// Maps an exception into a human-readable Chinese hint so the UI stays friendly.
private fun chineseMessageFor(error: Throwable): String {
    // This check comes before the message tests because a coroutine timeout message might not
    // contain "timeout".
    if (error is TimeoutCancellationException) return "校验超时，请稍后重试"
    // Matching is case-insensitive on the message text. A null message counts as empty and falls
    // through to the generic hint.
    val msg = (error.message ?: "").lowercase(Locale.ROOT)
    return when {
        msg.contains("timeout") || msg.contains("timed out") -> "连接超时，请检查网址是否正确"
        msg.contains("unable to resolve") || msg.contains("unknown host") -> "无法解析网址，请检查网址是否正确"
        msg.contains("connection") && msg.contains("refused") -> "连接被拒绝，服务器可能未运行"
        msg.contains("socket") && msg.contains("closed") -> "网络连接中断"
        msg.contains("cleartext") -> "不支持HTTP明文传输，请使用HTTPS地址"
        else -> "校验失败，请稍后重试"
    }
}
