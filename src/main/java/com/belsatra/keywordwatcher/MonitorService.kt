/*
 * Runs a foreground service that, every 15 seconds on the main looper, reloads the stored tasks
 * and launches a background coroutine. The coroutine checks each task whose own interval has
 * elapsed, saves the results, raises hit and website-login notifications, and broadcasts an
 * update. The companion functions let other components start, stop or reconcile the service
 * against the stored tasks, together with the recovery alarm, the watchdog worker and the
 * keep-alive job. The main-thread loop and the coroutine share the running flag, checkJob and a
 * partial wake lock that is renewed each tick. The loop begins only when onStartCommand reaches
 * startLoop, and onDestroy ends it by clearing running, removing the pending tick and cancelling
 * the scope.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MonitorService : LifecycleService() {

    companion object {
        const val ACTION_START = "com.belsatra.keywordwatcher.START"
        const val ACTION_STOP = "com.belsatra.keywordwatcher.STOP"
        const val ACTION_TASKS_UPDATED = "com.belsatra.keywordwatcher.TASKS_UPDATED"

        private const val CHECK_INTERVAL_MS = 15_000L
        /**
         * 3 × 60 × 1000 = 180,000 ms, three minutes; public so other components can read it.
         */
        const val RECOVERY_STALE_THRESHOLD_MS = 3 * 60 * 1000L

        /**
         * The request and its reason are recorded before the start call, so diagnostics keep the
         * attempt even when startForegroundService throws, for example under background-start
         * limits on newer Android. A failure is logged and not rethrown.
         */
        fun startService(context: Context, reason: String) {
            val appContext = context.applicationContext
            val serviceIntent = Intent(appContext, MonitorService::class.java).apply {
                action = ACTION_START
            }
            MonitorDiagnostics.markStartRequest(appContext, reason)
            MonitorDiagnostics.log(appContext, "请求启动 MonitorService，原因: $reason")
            runCatching {
                ContextCompat.startForegroundService(appContext, serviceIntent)
            }.onFailure {
                MonitorDiagnostics.markFailure(appContext, "请求启动 MonitorService 失败", it)
                MonitorDiagnostics.log(appContext, "请求启动 MonitorService 失败", it)
            }
        }

        /**
         * Context.stopService does not deliver this intent to onStartCommand, so the ACTION_STOP
         * branch there is not reached by this path; the service goes straight to onDestroy if it
         * was running.
         */
        fun stopService(context: Context, reason: String) {
            val appContext = context.applicationContext
            val serviceIntent = Intent(appContext, MonitorService::class.java).apply {
                action = ACTION_STOP
            }
            MonitorDiagnostics.markStopRequest(appContext, reason)
            MonitorDiagnostics.log(appContext, "请求停止 MonitorService，原因: $reason")
            appContext.stopService(serviceIntent)
        }

        /**
         * A null tasks list makes it load the stored tasks. An empty list, or one with nothing
         * enabled, takes the stop branch. Each scheduling step is wrapped on its own, so one
         * failing registration does not skip the rest or the service start.
         */
        fun syncServiceState(context: Context, tasks: List<MonitorTask>? = null, reason: String) {
            val appContext = context.applicationContext
            val taskStore = TaskStore(appContext)
            val hasEnabledTasks = (tasks ?: taskStore.loadTasks()).any { it.enabled }
            if (hasEnabledTasks) {
                runCatching { MonitorRecoveryAlarm.schedule(appContext, "状态对账发现存在启用任务") }
                    .onFailure { MonitorDiagnostics.log(appContext, "注册恢复闹钟失败", it) }
                runCatching { MonitorWatchdogWorker.schedule(appContext) }
                    .onFailure { MonitorDiagnostics.log(appContext, "注册看门狗失败", it) }
                runCatching { MonitorKeepAliveJob.schedule(appContext) }
                    .onFailure { MonitorDiagnostics.log(appContext, "注册保活Job失败", it) }
                runCatching { startService(appContext, reason) }
                    .onFailure { MonitorDiagnostics.log(appContext, "同步服务状态时启动服务失败", it) }
            } else {
                runCatching { MonitorRecoveryAlarm.cancel(appContext) }
                runCatching { MonitorWatchdogWorker.cancel(appContext) }
                runCatching { MonitorKeepAliveJob.cancel(appContext) }
                runCatching { stopService(appContext, reason) }
            }
        }
    }

    /**
     * Ticks run on the main thread, as do the lifecycle callbacks, so running and checkJob are
     * only touched from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed round from cancelling the scope, so later ticks can still
     * launch rounds.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val taskStore by lazy { TaskStore(this) }
    /**
     * Guards startLoop against repeated start commands and stops the loop once onDestroy clears
     * it.
     */
    private var running = false
    private var checkJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    private val checkRunnable = object : Runnable {
        override fun run() {
            // Covers a tick that was already dequeued when onDestroy cleared the flag.
            if (!running) return

            try {
                ensureWakeLockAlive()

                // 每次检测前从存储重载任务
                val tasks = taskStore.loadTasks()
                val enabledTasks = tasks.filter { it.enabled }

                // Returning here skips the postDelayed at the end, so the loop ends along with the
                // service.
                if (enabledTasks.isEmpty()) {
                    MonitorDiagnostics.log(this@MonitorService, "无启用任务，停止服务")
                    stopSelf()
                    return
                }

                // The check runs off the main thread; the runnable returns at once, so the next
                // tick is scheduled 15 s after this one starts, not after the check ends. A round
                // still running at the next tick is left to finish; no second one starts beside it.
                if (checkJob?.isActive != true) checkJob = serviceScope.launch {
                    runCatching {
                        checkTasks(enabledTasks)
                    }.onFailure {
                        // Rethrown so the scope's cancellation in onDestroy is not recorded as a
                        // check failure.
                        if (it is CancellationException) throw it
                        MonitorDiagnostics.markFailure(this@MonitorService, "本地检测失败", it)
                        MonitorDiagnostics.log(this@MonitorService, "本地检测失败", it)
                    }
                }

                // The heartbeat marks that a round was triggered or is already in flight, not that
                // it finished.
                MonitorDiagnostics.markLoopHeartbeat(this@MonitorService, "本地检测已触发")
                StatsReporter.reportHeartbeatIfDue(this@MonitorService)
            } catch (t: Throwable) {
                // Only synchronous errors from this tick land here, such as loading tasks, the
                // wake lock or the stats heartbeat. Errors inside the coroutine are handled within
                // it and never reach this catch.
                val msg = t.message ?: ""
                // 检测登录失效信号 → 清除登录状态，本地检测继续
                if (msg.contains("SESSION_REPLACED") || msg.contains("登录已失效")) {
                    clearLoginState()
                    MonitorDiagnostics.log(this@MonitorService, "登录失效，本地检测继续运行")
                }
                MonitorDiagnostics.markFailure(this@MonitorService, "服务执行失败", t)
                MonitorDiagnostics.log(this@MonitorService, "服务执行失败", t)
            }

            // Rescheduled even after a caught error, so one failed tick does not end the loop.
            if (running) {
                handler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        runCatching {
            AlertHelper.ensureChannels(this)
            // The service must enter the foreground soon after startForegroundService. On failure,
            // onCreate stops the service and returns before taking the wake lock or scheduling
            // anything.
            startForeground(1, AlertHelper.buildServiceNotification(this))
        }.onFailure { throwable ->
            MonitorDiagnostics.markFailure(this, "前台服务启动失败", throwable)
            MonitorDiagnostics.log(this, "前台服务启动失败，已停止服务避免闪退", throwable)
            stopSelf()
            return
        }
        acquireWakeLock()
        checkAndNotifyBatteryOptimization()
        // Returns true when the previous creation left no destroy record. That result drives the
        // log below.
        val suspected = MonitorDiagnostics.markServiceCreated(this)
        MonitorRecoveryAlarm.schedule(this, "服务创建后续期")
        if (suspected) {
            MonitorDiagnostics.log(this, "检测到服务再次创建，但上次未留下销毁记录，疑似被系统中断")
        }
        MonitorDiagnostics.log(this, "MonitorService 已创建（本地检测模式）")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val actionValue = intent?.action ?: "<default>"
        MonitorDiagnostics.markServiceCommand(this, actionValue)
        MonitorDiagnostics.log(this, "收到服务命令: $actionValue")
        // Any action other than STOP starts the loop, including the null intent a START_STICKY
        // restart delivers after the process is killed.
        when (intent?.action) {
            ACTION_STOP -> stopSelf()
            else -> startLoop()
        }
        return START_STICKY
    }

    private fun startLoop() {
        // Scheduled before the running check, so a repeated start still asks the watchdog to
        // confirm.
        MonitorWatchdogWorker.scheduleImmediate(this, "服务启动后补拉确认")
        if (running) {
            MonitorDiagnostics.log(this, "检测循环已在运行，忽略重复启动")
            return
        }
        running = true
        MonitorDiagnostics.markLoopStarted(this)
        MonitorDiagnostics.log(this, "本地检测循环已启动，每${CHECK_INTERVAL_MS / 1000}秒检查一轮")
        // The first tick runs immediately. Later ticks follow every CHECK_INTERVAL_MS.
        handler.post(checkRunnable)
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as? PowerManager ?: return
        if (wakeLock?.isHeld == true) return
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KeywordWatcher:LocalCheck").apply {
            // Without reference counting, a single release frees the lock however many times
            // acquire ran. The 60-minute timeout lets it lapse, and ensureWakeLockAlive takes a
            // new one on the next tick.
            setReferenceCounted(false)
            acquire(60 * 60 * 1000L) // 60分钟超时，到期自动释放
        }
        MonitorDiagnostics.log(this, "已获取 WakeLock (60分钟超时)")
    }

    private fun ensureWakeLockAlive() {
        if (wakeLock?.isHeld != true) {
            wakeLock = null
            acquireWakeLock()
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        MonitorDiagnostics.log(this, "已释放 WakeLock")
    }

    private suspend fun checkTasks(tasks: List<MonitorTask>) {
        val now = System.currentTimeMillis()
        // A task is due when it has never been checked or its interval has elapsed. For example,
        // with a 5-minute interval and a last check 240,000 ms ago, 240,000 < 300,000, so it is
        // skipped. An interval of 0 makes it due every round.
        val dueTasks = tasks.filter { task ->
            task.lastCheckedAt <= 0L ||
                (now - task.lastCheckedAt) >= task.intervalMinutes * 60 * 1000L
        }
        if (dueTasks.isEmpty()) return

        MonitorDiagnostics.log(this, "本轮检测 ${dueTasks.size} 个到时任务")
        for (task in dueTasks) {
            try {
                val result = MonitorEngine.check(this, task)
                // Reloaded before updateTask overwrites it, so shouldAlert and the login check
                // compare against the stored previous status. It falls back to the passed task if
                // that task was deleted meanwhile.
                val latestTask = taskStore.loadTasks().firstOrNull { it.id == task.id } ?: task
                val shouldAlert = MonitorEngine.shouldAlert(latestTask, result)
                // Only a change into one of the two login statuses notifies, so repeated rounds
                // with the same status stay quiet.
                val shouldNotifyWebsiteLogin = task.requiresWebsiteLogin &&
                    result.lastStatus in setOf("需要先登录网站", "网站登录已失效，请重新登录") &&
                    latestTask.lastStatus != result.lastStatus
                taskStore.updateTask(result)
                if (shouldAlert) {
                    AlertHelper.notifyHit(this, result)
                    MonitorDiagnostics.log(this, "命中提醒：${task.name} - ${result.lastStatus}")
                }
                if (shouldNotifyWebsiteLogin) {
                    AlertHelper.notifyWebsiteLoginRequired(this, result)
                }
                MonitorDiagnostics.markTaskFinished(this, task.name, result.lastStatus)
                // 有云端任务 ID 时上报检测结果，上报失败忽略
                runCatching { task.serverTaskId?.let { ServerApi.reportCheckResult(this, it, result) } }
            } catch (t: Throwable) {
                // A timeout counts as an ordinary failure of this task and the loop moves on. Any
                // other cancellation propagates and ends the round.
                if (t is CancellationException && t !is TimeoutCancellationException) throw t
                MonitorDiagnostics.log(this, "检测任务失败：${task.name}", t)
            }
        }

        // Sent once per round that had due tasks, even if every task failed. setPackage limits
        // delivery to this app.
        sendBroadcast(Intent(ACTION_TASKS_UPDATED).setPackage(packageName))
    }

    /** 清除本地保存的登录状态 */
    private fun clearLoginState() {
        // apply writes asynchronously, so a read right after may still see the old values briefly.
        getSharedPreferences("keyword_watcher", MODE_PRIVATE).edit()
            .remove("logged_in")
            .remove("user_id")
            .remove("username")
            .remove("auth_token")
            .apply()
    }

    /** 启动时检测电池优化状态，未关闭则每天引导一次 */
    private fun checkAndNotifyBatteryOptimization() {
        val pm = getSystemService(POWER_SERVICE) as? PowerManager ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // 每天最多引导一次
        val prefs = getSharedPreferences("battery_hint", MODE_PRIVATE)
        // Today's date in the default locale is the key, giving one shown flag per calendar day.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        if (prefs.getBoolean(today, false)) return
        prefs.edit().putBoolean(today, true).apply()
        AlertHelper.notifyBatteryOptimizationNeeded(this)
        MonitorDiagnostics.log(this, "用户未关闭电池优化，已发送引导通知")
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        // Returns null, so clients cannot bind to this service.
        return null
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacks(checkRunnable)
        // A check round still running stops with the service instead of writing after destroy.
        serviceScope.cancel()
        releaseWakeLock()
        // Scheduled after the loop is torn down so the recovery alarm can restart monitoring
        // later.
        MonitorRecoveryAlarm.schedule(this, "服务销毁后保留恢复巡检")
        MonitorDiagnostics.markServiceDestroyed(this)
        MonitorDiagnostics.log(this, "MonitorService 已销毁")
        // super is called last, after the loop and scope are shut down.
        super.onDestroy()
    }
}
