/*
 * Runs a periodic background check that keeps monitoring alive. While the user is logged in and
 * enabled tasks exist, it renews the recovery alarm, restarts the monitor service and records a
 * watchdog entry; otherwise it unregisters itself. The companion's schedule and cancel share one
 * job id, so cancel removes exactly what schedule registered. onStartJob does all its work
 * synchronously and reports completion through jobFinished before it returns. It reads staleness
 * before the restart, so logs describe the chain as it was before this run repaired it.
 */
package com.belsatra.keywordwatcher

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * 保活 Job：每 15 分钟检查一次监测链，
 * 必要时重新拉起监测服务；未登录或无启用任务时取消自身。
 */
class MonitorKeepAliveJob : JobService() {

    companion object {
        /**
         * Shared by schedule and cancel; scheduling again with the same id replaces the existing
         * job instead of adding a second one.
         */
        private const val JOB_ID = 30001

        fun schedule(context: Context) {
            val appContext = context.applicationContext
            // Without a JobScheduler it returns quietly and logs nothing.
            val jobScheduler = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            val builder = JobInfo.Builder(JOB_ID, ComponentName(appContext, MonitorKeepAliveJob::class.java))
                .setPeriodic(15 * 60 * 1000L) // 每15分钟
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresDeviceIdle(false)
                .setRequiresCharging(false)
                .setPersisted(true) // 重启后仍然有效
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_LINEAR)
            // Any exception from building or scheduling is caught here and recorded as both a
            // failure mark and a log entry, so callers never see it.
            runCatching {
                jobScheduler.schedule(builder.build())
            }.onSuccess { result ->
                val msg = when (result) {
                    JobScheduler.RESULT_SUCCESS -> "已注册保活Job (每15分钟)"
                    JobScheduler.RESULT_FAILURE -> "注册保活Job失败"
                    else -> "注册保活Job返回$result"
                }
                MonitorDiagnostics.log(appContext, msg)
            }.onFailure { error ->
                MonitorDiagnostics.markFailure(appContext, "注册保活Job失败", error)
                MonitorDiagnostics.log(appContext, "注册保活Job失败", error)
            }
        }

        fun cancel(context: Context) {
            val appContext = context.applicationContext
            val jobScheduler = appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            jobScheduler.cancel(JOB_ID)
            MonitorDiagnostics.log(appContext, "已取消保活Job")
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        val appContext = applicationContext
        val taskStore = TaskStore(appContext)
        try {
            // Both conditions must hold; if either is false the job cancels itself and stays off
            // until schedule is called again.
            if (ServerApi.isLoggedIn(appContext) && taskStore.hasEnabledTasks()) {
                // Checked before the restart below, so it reflects the state this run found; it
                // only chooses the reason and log texts.
                val staleBeforeRepair = MonitorDiagnostics.isMonitoringStale(appContext, MonitorService.RECOVERY_STALE_THRESHOLD_MS)
                val chainSignal = MonitorDiagnostics.getLastMonitoringSignalText(appContext)
                // Each step is wrapped on its own, so a failed alarm renewal still lets the
                // service start; these failures are only logged, not marked.
                runCatching { MonitorRecoveryAlarm.schedule(appContext, "保活Job执行后续期") }
                    .onFailure {
                        MonitorDiagnostics.log(
                            context = appContext,
                            message = "保活Job续期恢复闹钟失败",
                            throwable = it
                        )
                    }
                // The service is started in both cases; only the reason passed differs.
                runCatching { MonitorService.startService(appContext, reason = if (staleBeforeRepair) "JobScheduler检测到监测链陈旧" else "JobScheduler保活巡检") }
                    .onFailure {
                        MonitorDiagnostics.log(appContext, "保活Job启动服务失败", it)
                    }
                MonitorDiagnostics.markWatchdog(appContext, "JobScheduler保活: ${if (staleBeforeRepair) "陈旧需重建" else "正常补拉"}, 信号=$chainSignal")
                MonitorDiagnostics.log(
                    context = appContext,
                    message = if (staleBeforeRepair) "保活Job执行: 检测到陈旧，已重建服务" else "保活Job执行: 监测链正常，已补拉确认",
                )
            } else {
                cancel(appContext)
            }
        } catch (t: Throwable) {
            MonitorDiagnostics.markFailure(appContext, "保活Job执行失败", t)
            MonitorDiagnostics.log(appContext, "保活Job执行失败", t)
            // Reporting finished with reschedule=true asks JobScheduler to retry this run under
            // the 30-second linear backoff set in schedule; returning true keeps the job open so
            // that call is not dropped as coming after the job ended.
            jobFinished(params, true)
            return true
        }
        // Both the healthy path and the self-cancel path finish without reschedule; later runs
        // come only from the periodic schedule.
        jobFinished(params, false)
        return true
    }

    /**
     * Returning true asks JobScheduler to reschedule the job if the system stops it before it
     * reports completion.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true
}
