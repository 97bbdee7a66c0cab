/*
 * Robolectric tests of the task list screen and its add, edit, enable, check, delete and reorder
 * actions against a local server with three pages. Tasks are seeded through TaskStore before
 * launching, and actions are performed by clicking real views and dialog buttons. Results are read
 * back from TaskStore, list rows, toasts, dialogs, started or stopped services and pending jobs.
 * Waits cover results that arrive after the click rather than during it.
 */
package com.belsatra.keywordwatcher

import android.Manifest
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belsatra.keywordwatcher.TestHost.url
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each path maps to a status code and body. /news and /cn-news contain the keyword, only
     * /cn-news has the 国际新闻 heading used as a scope, and /blocked answers 403.
     */
    private val server = TestHost.servePages(
        mapOf(
            "/news" to (200 to "<html><body><p>最新公告</p><p>招聘 信息</p></body></html>"),
            "/cn-news" to (200 to "<html><body><h2>国际新闻</h2><p>招聘 信息</p></body></html>"),
            "/blocked" to (403 to "forbidden")
        )
    )

    @After
    fun stopServer() = server.stop(0)

    /**
     * Every task built here watches /news for 招聘, so any check of it is a hit.
     */
    private fun task(id: Long, name: String, status: String = "未检测", checkedAt: Long = 0, enabled: Boolean = true) =
        MonitorTask(id = id, name = name, url = server.url("/news"), keywords = listOf("招聘"), lastStatus = status,
            lastCheckedAt = checkedAt, enabled = enabled)

    /**
     * Presses the given button (the add button by default, or a row's edit button), fills only the
     * listed fields by id and presses save; unlisted fields keep what the dialog started with.
     */
    private fun openDialog(activity: MainActivity, fields: Map<Int, String>, button: View = activity.binding.addTaskButton): AlertDialog {
        button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fields.forEach { (id, text) -> dialog.findViewById<TextView>(id)!!.text = text }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test
    fun mainScreenListsTasksAndRefreshesOnBroadcast() {
        TaskStore(TestHost.app).saveTasks(listOf(task(1, "公告", "命中：招聘", System.currentTimeMillis()), task(2, "新闻")))
        val activity = TestHost.launchMain().get()

        assertEquals(View.GONE, activity.binding.emptyText.visibility)
        assertEquals("登录", activity.binding.loginButton.text.toString())
        val row = TestHost.rowOf(activity, 0)
        assertEquals("公告", row.findViewById<TextView>(R.id.taskNameText).text.toString())
        assertTrue(row.findViewById<TextView>(R.id.keywordsText).text.contains("命中词：招聘"))
        val status = row.findViewById<TextView>(R.id.statusText).text as Spanned
        // The hit status carries exactly one colour span, the green #2E7D32.
        val colour = status.getSpans(0, status.length, ForegroundColorSpan::class.java).single().foregroundColor
        assertEquals(Color.parseColor("#2E7D32"), colour)
        assertFalse(row.findViewById<TextView>(R.id.lastCheckedText).text.contains("未检测"))
        // Launching the screen requests the notification permission.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        TaskStore(activity).saveTasks(listOf(task(2, "新闻")))
        // The broadcast is limited to the app's package; receiving it makes the list reload from
        // TaskStore, here down to one row.
        activity.sendBroadcast(Intent(MonitorService.ACTION_TASKS_UPDATED).setPackage(activity.packageName))
        TestHost.waitUntil { activity.binding.taskRecyclerView.adapter!!.itemCount == 1 }

        activity.binding.settingsButton.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun addTaskThroughDialogSavesAndLists() {
        val activity = TestHost.launchMain().get()
        assertEquals(View.VISIBLE, activity.binding.emptyText.visibility)

        // Keywords with spaces and blank lines trim down to just 招聘, and the non-numeric interval
        // falls back to 5 minutes.
        val dialog = openDialog(activity, mapOf(R.id.nameInput to "公告", R.id.urlInput to server.url("/news"),
            R.id.keywordsInput to " 招聘 \n\n", R.id.intervalInput to "abc"))

        TestHost.waitUntil { TaskStore(activity).loadTasks().isNotEmpty() }
        val saved = TaskStore(activity).loadTasks().single()
        assertEquals(listOf("招聘"), saved.keywords)
        assertEquals(5, saved.intervalMinutes)
        assertEquals(View.GONE, activity.binding.emptyText.visibility)
        assertFalse(dialog.isShowing)
        // Saving a task starts MonitorService.
        assertEquals(MonitorService::class.java.name, shadowOf(TestHost.app).nextStartedService.component!!.className)
    }

    @Test
    fun editOpensFilledDialogAndUpdatesTaskInPlace() {
        TaskStore(TestHost.app).saveTasks(listOf(task(1, "公告"), task(2, "新闻")))
        val activity = TestHost.launchMain().get()
        TestHost.rowOf(activity, 1).findViewById<View>(R.id.editButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("新闻", dialog.findViewById<TextView>(R.id.nameInput)!!.text.toString())
        dialog.findViewById<TextView>(R.id.keywordsInput)!!.text = "公告\n招聘"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        TestHost.waitUntil { TaskStore(activity).loadTasks()[1].keywords == listOf("公告", "招聘") }
        // Ids keep the order 1, 2, so the edit replaced task 2 in place rather than appending it.
        assertEquals(listOf(1L, 2L), TaskStore(activity).loadTasks().map { it.id })
    }

    @Test
    fun taskDialogRefusesIncompleteOrUnverifiedForms() {
        TaskStore(TestHost.app).saveTasks(listOf(task(1, "公告")))
        val activity = TestHost.launchMain().get()
        val emptyName = openDialog(activity, mapOf(R.id.urlInput to server.url("/news"), R.id.keywordsInput to "招聘"))
        assertEquals("请填写任务名称", ShadowToast.getTextOfLatestToast())
        // A refused form stays open so the user can correct it.
        assertTrue(emptyName.isShowing)
        emptyName.dismiss()

        val noWords = openDialog(activity, mapOf(R.id.nameInput to "公告", R.id.urlInput to server.url("/news"), R.id.keywordsInput to " \n "))
        assertEquals("请至少填写一个命中词或排除词", ShadowToast.getTextOfLatestToast())
        noWords.dismiss()

        val noScope = openDialog(activity, mapOf(R.id.nameInput to "公告", R.id.urlInput to server.url("/news"),
            R.id.keywordsInput to "招聘", R.id.scopeInput to "人事栏目"))
        val scopeError = noScope.findViewById<TextView>(R.id.scopeErrorText)!!
        // The scope check result appears later and is polled every second. The dialog stays open
        // with its save button enabled, and no second task is stored.
        TestHost.waitUntil(stepMs = 1_000) { scopeError.visibility == View.VISIBLE }
        assertTrue(scopeError.text.contains("范围标识在该页面中未找到"))
        assertTrue(noScope.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        assertEquals(1, TaskStore(activity).loadTasks().size)
        noScope.dismiss()

        val excluded = openDialog(activity, mapOf(R.id.nameInput to "谣言", R.id.urlInput to server.url("/news"),
            R.id.keywordsInput to "招聘", R.id.excludeKeywordsInput to "谣言"))
        // A new dialog replaces the form to say the exclude word is absent from the page.
        TestHost.waitUntil { ShadowDialog.getLatestDialog() !== excluded }
        assertEquals("网页中未检测到排除关键词：谣言",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        excluded.dismiss()

        openDialog(activity, mapOf(R.id.nameInput to "拦截", R.id.urlInput to server.url("/blocked"), R.id.keywordsInput to "招聘"))
        // A 403 page leads to a confirm dialog whose positive button, 仍然保存, saves the task anyway.
        TestHost.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.text?.toString() == "仍然保存" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitUntil { TaskStore(activity).loadTasks().any { it.name == "拦截" } }

        // An edit is checked against the page it moves to: saved where the scope is, refused where it is not.
        val edit = { path: String -> openDialog(activity, mapOf(R.id.urlInput to server.url(path), R.id.scopeInput to "国际新闻"),
            TestHost.rowOf(activity, 0).findViewById(R.id.editButton)) }
        // Moving task 1 to /cn-news with its 国际新闻 scope is accepted and saved.
        edit("/cn-news")
        TestHost.waitUntil { TaskStore(activity).loadTasks()[0].url == server.url("/cn-news") }
        // Moving it back to /news, which lacks that heading, shows the scope error and leaves the
        // stored URL unchanged.
        val backError = edit("/news").findViewById<TextView>(R.id.scopeErrorText)!!
        TestHost.waitUntil(stepMs = 1_000) { backError.visibility == View.VISIBLE }
        assertEquals(server.url("/cn-news"), TaskStore(activity).loadTasks()[0].url)
    }

    @Test
    fun itemSwitchDisablesTaskAndStopsMonitoring() {
        TaskStore(TestHost.app).saveTasks(listOf(task(1, "公告")))
        val activity = TestHost.launchMain().get()
        val scheduler = activity.getSystemService(JobScheduler::class.java)
        val keepAlive = { scheduler.allPendingJobs.filter { it.service.className == MonitorKeepAliveJob::class.java.name } }
        // One enabled task means one pending keep-alive job.
        assertEquals(1, keepAlive().size)

        // The task is the only one, so switching it off leaves nothing to monitor: the service is
        // stopped and the keep-alive job cancelled.
        TestHost.rowOf(activity, 0).findViewById<Switch>(R.id.enabledSwitch).performClick()

        assertFalse(TaskStore(activity).loadTasks().single().enabled)
        assertEquals(MonitorService::class.java.name, shadowOf(TestHost.app).nextStoppedService.component!!.className)
        assertTrue(keepAlive().isEmpty())
    }

    @Test
    fun checkNowShowsStatusAndTime() {
        TaskStore(TestHost.app).saveTasks(listOf(task(1, "公告")))
        val activity = TestHost.launchMain().get()
        TestHost.rowOf(activity, 0).findViewById<View>(R.id.checkNowButton).performClick()

        TestHost.waitUntil { TaskStore(activity).loadTasks().single().lastStatus == "命中：招聘" }
        assertTrue(TaskStore(activity).loadTasks().single().lastCheckedAt > 0)
        val row = TestHost.rowOf(activity, 0)
        // The row shows the stored status after a 状态： prefix.
        assertEquals("状态：命中：招聘", row.findViewById<TextView>(R.id.statusText).text.toString())
        assertFalse(row.findViewById<TextView>(R.id.lastCheckedText).text.contains("未检测"))
    }

    @Test
    fun deleteAsksThenRemovesTask() {
        TaskStore(TestHost.app).saveTasks(listOf(task(1, "公告"), task(2, "新闻")))
        val activity = TestHost.launchMain().get()
        // Deleting asks for confirmation first; only the positive button removes the row.
        TestHost.rowOf(activity, 0).findViewById<View>(R.id.deleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        TestHost.waitUntil { TaskStore(activity).loadTasks().map { it.name } == listOf("新闻") }
        assertEquals(1, activity.binding.taskRecyclerView.adapter!!.itemCount)
    }

    @Test
    fun dragReorderIsPersistedOnRelease() {
        TaskStore(TestHost.app).saveTasks(listOf(task(1, "一"), task(2, "二"), task(3, "三")))
        val activity = TestHost.launchMain().get()
        val list = activity.binding.taskRecyclerView
        // Its result is unused. It runs before the view holders below are looked up, and those
        // lookups must return non-null.
        TestHost.rowOf(activity, 0)
        // ItemTouchHelper attaches itself as an item decoration, and here it is the list's first
        // one.
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        // The helper's callback is private, so it is read by reflection to call onMove and
        // clearView directly.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val first: RecyclerView.ViewHolder = list.findViewHolderForAdapterPosition(0)!!
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(1)!!)
        // onMove swaps the first two rows, and clearView marks the release, when the new order 二,
        // 一, 三 is saved.
        callback.clearView(list, first)

        assertEquals(listOf("二", "一", "三"), TaskStore(activity).loadTasks().map { it.name })
    }
}
