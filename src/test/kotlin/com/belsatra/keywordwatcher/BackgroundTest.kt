/*
 * Robolectric tests of the parts that keep monitoring running: the MonitorService check loop and
 * its notifications, the recovery alarm and boot broadcast, the JobScheduler keep-alive job and
 * the WorkManager watchdog. Each test saves tasks pointing at a local page containing the keyword
 * and triggers one mechanism. It then checks for a started MonitorService intent or for text in
 * the MonitorDiagnostics runtime summary.
 */
package com.belsatra.keywordwatcher

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belsatra.keywordwatcher.TestHost.url
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val server = TestHost.servePages(mapOf("/news" to (200 to "<html><body><p>招聘 信息</p></body></html>")))
    private val app get() = TestHost.app
    private val store get() = TaskStore(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun startup() = TestHost.installStartup()

    @After
    fun stopServer() = server.stop(0)

    /**
     * Drains queued start intents until a MonitorService one, returning null when none is left;
     * intents it passes over are consumed.
     */
    private fun startedMonitorService(): Intent? =
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == MonitorService::class.java.name }

    private fun summary() = MonitorDiagnostics.formatRuntimeSummary(app)

    @Test
    fun serviceLoopChecksDueTasksAndAlertsOnlyOnNewHits() {
        val hit = MonitorTask(id = 1, name = "公告", url = server.url("/news"), keywords = listOf("招聘"))
        // No site login is recorded for this authenticated task, so its check ends in a status
        // asking for one.
        val login = MonitorTask(id = 2, name = "会员", url = server.url("/news"), keywords = listOf("招聘"),
            checkMode = MonitorTask.CHECK_MODE_AUTHENTICATED_LOCAL)
        store.saveTasks(listOf(hit, login))
        MonitorService.syncServiceState(app, reason = "测试")
        // Robolectric only records the start, so the service is created and given one start
        // command by hand.
        val controller = Robolectric.buildService(MonitorService::class.java, startedMonitorService()!!).create().startCommand(0, 1)

        TestHost.waitUntil { store.loadTasks().all { it.lastCheckedAt > 0 } }
        assertEquals("命中：招聘", store.loadTasks()[0].lastStatus)
        assertEquals("需要先登录网站", store.loadTasks()[1].lastStatus)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertNotNull(notifications.getNotification("battery", 0))
        TestHost.waitUntil { shadowOf(app).broadcastIntents.any { it.action == MonitorService.ACTION_TASKS_UPDATED } }
        // Notifications are looked up by tag and by id, the task id's Long.hashCode(), which is 1
        // for task 1 and 2 for task 2.
        val firstHit = notifications.getNotification("hit", 1L.hashCode())!!
        val loginNotice = notifications.getNotification("website_login", 2L.hashCode())!!

        // Same hit and same login state again: neither notification is posted anew.
        store.saveTasks(store.loadTasks().map { it.copy(lastCheckedAt = 0) })
        // Clearing lastCheckedAt made both tasks due again, and advancing the looper 15 s lets the
        // service's next round run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        TestHost.waitUntil { store.loadTasks().all { it.lastCheckedAt > 0 } }
        // A short real pause gives a late repost time to appear before the identity checks.
        Thread.sleep(200)
        // assertSame passes only if the very same notification object is still posted, so nothing
        // was reposted.
        assertSame(firstHit, notifications.getNotification("hit", 1L.hashCode()))
        assertSame(loginNotice, notifications.getNotification("website_login", 2L.hashCode()))

        // With repeatAlert every hit alerts.
        store.saveTasks(store.loadTasks().map { it.copy(lastCheckedAt = 0, repeatAlert = true) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        TestHost.waitUntil { notifications.getNotification("hit", 1L.hashCode()) !== firstHit }
        controller.destroy()
    }

    @Test
    fun recoveryAlarmAndBootBringMonitoringBack() {
        store.saveTasks(listOf(MonitorTask(id = 1, name = "公告", url = server.url("/news"), keywords = listOf("招聘"))))
        MonitorRecoveryAlarm.schedule(app, "测试")
        // Fires the alarm's PendingIntent directly instead of waiting for its time.
        shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(startedMonitorService())
        assertTrue(summary().contains("恢复闹钟触发"))

        // The boot broadcast is limited to the app's package so its receiver gets it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(startedMonitorService())
        assertTrue(summary().contains("最近系统广播：") && summary().contains(Intent.ACTION_BOOT_COMPLETED))
    }

    @Test
    fun keepAliveJobRestartsWhenLoggedInAndCancelsItselfOtherwise() {
        store.saveTasks(listOf(MonitorTask(id = 1, name = "公告", url = server.url("/news"), keywords = listOf("招聘"))))
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val keepAlive = { scheduler.allPendingJobs.filter { it.service.className == MonitorKeepAliveJob::class.java.name } }
        MonitorKeepAliveJob.schedule(app)
        val job = Robolectric.buildService(MonitorKeepAliveJob::class.java).create().get()

        // Sets the logged-in flag and a token in the app's preferences before the job runs.
        app.getSharedPreferences("keyword_watcher", 0).edit().putBoolean("logged_in", true).putString("auth_token", "t").commit()
        job.onStartJob(null)
        assertNotNull(startedMonitorService())
        // Exactly one keep-alive job is pending after the job runs.
        assertEquals(1, keepAlive().size)
        assertTrue(summary().contains("JobScheduler保活"))

        app.getSharedPreferences("keyword_watcher", 0).edit().putBoolean("logged_in", false).commit()
        job.onStartJob(null)
        // Once logged out, the same call cancels the pending keep-alive job.
        assertTrue(keepAlive().isEmpty())
    }

    @Test
    fun watchdogIsScheduledWithTasksRestartsStaleMonitoringAndIsCancelled() {
        store.saveTasks(listOf(MonitorTask(id = 1, name = "公告", url = server.url("/news"), keywords = listOf("招聘"))))
        val work = WorkManager.getInstance(app)
        val state = { name: String -> work.getWorkInfosForUniqueWork(name).get().firstOrNull()?.state }
        MonitorWatchdogWorker.scheduleImmediate(app, "立即巡检")
        // The immediate watchdog run finds monitoring stale, restarts the service and records this
        // in the summary.
        TestHost.waitUntil { summary().contains("立即巡检: 陈旧，已重启服务") }
        assertNotNull(startedMonitorService())

        MonitorService.syncServiceState(app, reason = "测试")
        assertNotNull(state("monitor_watchdog_periodic"))
        // An empty task list passed to syncServiceState cancels the periodic watchdog work.
        MonitorService.syncServiceState(app, emptyList(), "测试")
        TestHost.waitUntil { state("monitor_watchdog_periodic") == WorkInfo.State.CANCELLED }
    }
}
