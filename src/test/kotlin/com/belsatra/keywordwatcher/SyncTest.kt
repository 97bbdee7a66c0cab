package com.belsatra.keywordwatcher

import android.app.Dialog
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val host = StubHost()
    private val app get() = TestHost.app
    private val url = "http://127.0.0.1:9/page"

    @After
    fun stop() = host.stop()

    private fun task(name: String, keyword: String) = JSONObject(mapOf("name" to name, "url" to url, "keywords" to JSONArray(listOf(keyword))))

    /** Another device leaves [remote] tasks on the server; this device holds [local]; this device then logs in. */
    private fun loginWith(user: String, remote: List<JSONObject>, local: List<MonitorTask>): MainActivity {
        val token = host.registerOtherDevice(user)
        remote.forEach { host.call("POST", "tasks", it, token) }
        host.call("POST", "auth/logout", token = token)
        TaskStore(app).saveTasks(local)
        val main = TestHost.launchMain().get()
        main.binding.loginButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        StubHost.inputs(dialog).zip(listOf(user, "pass1")).forEach { (input, text) -> input.setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return main
    }

    private fun localTasks() = TaskStore(app).loadTasks().map { "${it.name}:${it.keywords.joinToString()}" }.sorted()

    private fun serverTasks(): List<String> {
        val list = host.call("GET", "tasks", token = ServerApi.getToken(app)).second.getJSONArray("list")
        return (0 until list.length()).map { list.getJSONObject(it) }.map { "${it.getString("name")}:${it.getJSONArray("keywords").getString(0)}" }.sorted()
    }

    private fun conflictDialog(): Dialog {
        TestHost.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnFinish) != null }
        return ShadowDialog.getLatestDialog()
    }


    private fun conflictCase(user: String): MainActivity = loginWith(user,
        listOf(task("远端", "招聘"), task("公告", "公告")),
        listOf(MonitorTask(id = 1, name = "本地", url = url, keywords = listOf("招聘")), MonitorTask(id = 2, name = "公告", url = url, keywords = listOf("招聘"))))

    private fun awaitSynced(expected: List<String>) {
        TestHost.waitUntil { localTasks() == expected && TaskStore(app).loadTasks().all { it.syncState == "synced" } }
        assertEquals(expected, serverTasks())
    }

    @Test
    fun tasksOnOneSideOnlyAreMergedWithoutAsking() {
        loginWith("bob", listOf(task("远端", "招聘")), listOf(MonitorTask(id = 1, name = "本地", url = url, keywords = listOf("招聘"))))
        awaitSynced(listOf("本地:招聘", "远端:招聘"))
        assertTrue(TaskStore(app).loadTasks().all { it.serverTaskId != null })
    }

    @Test
    fun conflictDialogAllLocalKeepsLocalCopies() {
        conflictCase("carol")
        conflictDialog().findViewById<View>(R.id.btnAllLocal)!!.performClick()
        awaitSynced(listOf("公告:招聘", "本地:招聘", "远端:招聘"))
    }

    @Test
    fun conflictDialogAllRemoteKeepsServerCopies() {
        conflictCase("dan")
        conflictDialog().findViewById<View>(R.id.btnAllRemote)!!.performClick()
        awaitSynced(listOf("公告:公告", "本地:招聘", "远端:招聘"))
    }

    @Test
    fun conflictDialogFinishNeedsEveryRowChosenThenFollowsChoices() {
        conflictCase("eve")
        val dialog = conflictDialog()
        dialog.findViewById<View>(R.id.btnFinish)!!.performClick()
        assertEquals("请为每个冲突任务选择保留方式", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        fun buttonLabelled(label: String) = StubHost.viewsIn<Button>(dialog).first { it.text.toString() == label }
        buttonLabelled("保留本机").performClick()
        buttonLabelled("两者都保留").performClick()
        assertTrue(buttonLabelled("两者都保留").isSelected)
        assertFalse(buttonLabelled("保留本机").isSelected)
        dialog.findViewById<View>(R.id.btnFinish)!!.performClick()
        awaitSynced(listOf("公告:公告", "公告:招聘", "本地:招聘", "远端:招聘"))
    }

    @Test
    fun conflictDialogAbortLogsOutAndKeepsLocalTasks() {
        val main = conflictCase("fay")
        conflictDialog().findViewById<View>(R.id.btnAbort)!!.performClick()
        TestHost.waitUntil { !ServerApi.isLoggedIn(main) }
        assertEquals("已放弃同步并退出登录，本地任务保留", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("公告:招聘", "本地:招聘"), localTasks())
        assertEquals("登录", main.binding.loginButton.text.toString())
    }
}
