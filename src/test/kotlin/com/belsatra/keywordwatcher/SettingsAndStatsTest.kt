package com.belsatra.keywordwatcher

import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsAndStatsTest {
    private val host = StubHost()
    private val app get() = TestHost.app

    /** FileProvider caches its roots per authority; each test has its own storage folders. */
    @Before
    fun clearFileProviderCache() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After
    fun stop() = host.stop()

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup()

    @Test
    fun updateCheckFindsNewVersionDownloadsWithProgressAndInstallsThroughFileProvider() {
        val activity = settings().get()
        val latest = activity.findViewById<TextView>(R.id.latestVersionText)
        TestHost.waitUntil { latest.text.toString() == "发现新版本：v1.1" }

        activity.findViewById<View>(R.id.updateCard).performClick()
        val progress = ShadowDialog.getLatestDialog().findViewById<ProgressBar>(R.id.progressBar)!!
        TestHost.waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(100, progress.progress)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        val downloaded = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "keywordwatcher-update.apk")
        assertEquals(File("stubs/keywordwatcher.apk").readText(), downloaded.readText())
    }

    @Test
    fun logRingtoneBatteryAndAboutRows() {
        MonitorDiagnostics.log(app, "测试日志行")
        val controller = settings()
        val activity = controller.get()
        activity.findViewById<View>(R.id.logCard).performClick()
        val logDialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun button(label: String) = StubHost.viewsIn<Button>(logDialog).first { it.text.toString() == label }
        button("复制").performClick()
        assertTrue(activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.contains("测试日志行"))
        button("导出").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("${app.packageName}.fileprovider", share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.authority)
        button("清空").performClick()
        assertFalse(MonitorDiagnostics.readRecent(app).contains("测试日志行"))

        assertTrue(AlertHelper.isRingtoneEnabled(app))
        activity.findViewById<View>(R.id.ringtoneCard).performClick()
        assertFalse(AlertHelper.isRingtoneEnabled(app))

        val battery = activity.findViewById<TextView>(R.id.batteryStatusText)
        assertTrue(battery.text.startsWith("当前状态：仍可能被系统省电限制"))
        activity.findViewById<View>(R.id.batteryCard).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        controller.pause().resume()
        assertEquals("当前状态：已优化，运行更稳", battery.text.toString())

        activity.findViewById<View>(R.id.aboutCard).performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.contains("官网"))
    }

    @Test
    fun statsReportStartHeartbeatAndExit() {
        val events = { host.stub.statsReports.map { it["event_type"] } }
        val main = TestHost.launchMain()
        TestHost.waitUntil { "start" in events() }

        TaskStore(app).saveTasks(listOf(MonitorTask(id = 1, name = "公告", url = "http://127.0.0.1:9/", keywords = listOf("招聘"))))
        app.getSharedPreferences("keyword_watcher_stats", 0).edit().putLong("last_heartbeat_at", 0).commit() // a heartbeat is due
        MonitorService.syncServiceState(app, reason = "测试")
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == MonitorService::class.java.name }
        Robolectric.buildService(MonitorService::class.java, started).create().startCommand(0, 1)
        TestHost.waitUntil { "heartbeat" in events() }

        main.get().finish()
        main.pause().stop().destroy()
        TestHost.waitUntil { "exit" in events() }
    }
}
