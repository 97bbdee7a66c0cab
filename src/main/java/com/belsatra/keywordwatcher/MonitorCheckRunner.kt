/*
 * Runs one keyword check for a monitor task under a time limit: it fetches the page text through
 * MonitorEngine, analyzes it, builds a match signature, and returns an updated copy of the task
 * rather than changing the one passed in. Fetch errors, analysis results and thrown failures all
 * end up in lastStatus, and every path stamps a check time.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class MonitorCheckRunner(
    private val task: MonitorTask,
    private val context: Context
) {
    /**
     * Throws only when the calling coroutine is cancelled: every failure, including the
     * 25-second timeout, comes back as a copy of the task with a status message and a check time.
     */
    suspend fun execute(): MonitorTask {
        return try {
            // 单次检测最多 25 秒
            withTimeout(MonitorEngine.TASK_TIMEOUT_MS) {
                // The time is taken before the fetch, so a completed check records when it
                // started; the catch path records when it failed instead.
                val startTime = System.currentTimeMillis()
                val fetched = MonitorEngine.fetchTaskPageText(context, task)
                
                // A fetch error skips analysis and the signature, so lastTriggeredSignature stays
                // as it was.
                if (fetched.errorMessage != null) {
                    return@withTimeout task.copy(
                        lastStatus = fetched.errorMessage,
                        lastCheckedAt = startTime
                    )
                }
                
                val result = MonitorEngine.analyzeText(
                    fetched.text, task,
                    fetched.rendered,
                    fetched.rendered
                )
                val signature = MonitorEngine.buildSignature(result.matched, result.blocked, task)
                // The stored signature changes only when the status starts with "命中："; any other
                // status keeps the previous one rather than clearing it.
                task.copy(
                    lastStatus = result.status,
                    lastCheckedAt = startTime,
                    lastTriggeredSignature = if (result.status.startsWith("命中：")) signature else task.lastTriggeredSignature
                )
            }
        } catch (error: Throwable) {
            // TimeoutCancellationException is itself a CancellationException, so it has to be
            // excluded here, or the timeout would be rethrown instead of reported.
            if (error is CancellationException && error !is TimeoutCancellationException) throw error
            // The branches are tried in order and the first match wins, so "Connection timed out"
            // maps to the timeout message, not the refused one. A null message falls through to
            // the generic text.
            val message = when {
                error is TimeoutCancellationException -> "检测超时"
                error.message?.lowercase()?.let { it.contains("timeout") || it.contains("timed out") } == true -> "连接超时，请检查网址是否正确"
                error.message?.lowercase()?.let { it.contains("unable to resolve") || it.contains("unknown host") } == true -> "无法解析网址，请检查网址是否正确"
                error.message?.lowercase()?.let { it.contains("connection") && it.contains("refused") } == true -> "连接被拒绝，服务器可能未运行"
                error.message?.lowercase()?.let { it.contains("socket") && it.contains("closed") } == true -> "网络连接中断"
                error.message?.lowercase()?.let { it.contains("cleartext") } == true -> "不支持HTTP明文传输，请使用HTTPS地址"
                else -> "检测失败，请稍后重试"
            }
            task.copy(
                lastStatus = message,
                lastCheckedAt = System.currentTimeMillis()
            )
        }
    }
}
