/*
 * Schedules and runs a WorkManager job that, while any task is enabled, checks whether monitoring
 * has gone stale past MonitorService.RECOVERY_STALE_THRESHOLD_MS and restarts MonitorService if it
 * has. A periodic job and a one-off job carrying a reason share doWork, and each run records its
 * outcome through MonitorDiagnostics.markWatchdog.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * WorkManager watchdog: with enabled tasks, restarts MonitorService when monitoring went stale.
 */
class MonitorWatchdogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        private const val PERIODIC_WORK = "monitor_watchdog_periodic"
        private const val IMMEDIATE_WORK = "monitor_watchdog_immediate"
        private const val KEY_REASON = "reason"

        fun schedule(context: Context) {
            // 15 minutes is WorkManager's shortest periodic interval; KEEP leaves an already
            // scheduled job in place, so calling schedule again does not reset its timing.
            val request = PeriodicWorkRequest.Builder(MonitorWatchdogWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun scheduleImmediate(context: Context, reason: String) {
            val request = OneTimeWorkRequest.Builder(MonitorWatchdogWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_REASON, reason).build())
                .build()
            // REPLACE drops a still-pending immediate run, so the newest reason is the one
            // recorded.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(IMMEDIATE_WORK, ExistingWorkPolicy.REPLACE, request)
        }

        fun cancel(context: Context) {
            val workManager = WorkManager.getInstance(context.applicationContext)
            workManager.cancelUniqueWork(PERIODIC_WORK)
            workManager.cancelUniqueWork(IMMEDIATE_WORK)
        }
    }

    override suspend fun doWork(): Result {
        // Periodic runs carry no input data and use the default reason.
        val reason = inputData.getString(KEY_REASON) ?: "周期巡检"
        if (!TaskStore(applicationContext).hasEnabledTasks()) {
            MonitorDiagnostics.markWatchdog(applicationContext, "$reason: 无启用任务")
            return Result.success()
        }
        val stale = MonitorDiagnostics.isMonitoringStale(applicationContext, MonitorService.RECOVERY_STALE_THRESHOLD_MS)
        if (stale) {
            MonitorService.startService(applicationContext, "看门狗发现监测链陈旧：$reason")
        }
        MonitorDiagnostics.markWatchdog(applicationContext, "$reason: ${if (stale) "陈旧，已重启服务" else "正常"}")
        // Every path returns success, so WorkManager never retries a run.
        return Result.success()
    }
}
