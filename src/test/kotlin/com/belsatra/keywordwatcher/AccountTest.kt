/*
 * Robolectric tests of account features against a StubHost instance and a local page server whose
 * /news page contains 招聘. They cover registration and login refusals, a forced login that takes
 * the session from another device, and the sync, remote check and deletion of a logged-in user's
 * task. They also cover password reset validation and ServerApi calls made without a screen.
 * host.call returns a pair of HTTP status and JSON body, used to see what the backend holds.
 */
package com.belsatra.keywordwatcher

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belsatra.keywordwatcher.TestHost.url
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val host = StubHost()
    private val pages = TestHost.servePages(mapOf("/news" to (200 to "<html><body><p>招聘 信息</p></body></html>")))
    private val app get() = TestHost.app

    @After
    fun stop() {
        host.stop()
        pages.stop(0)
    }

    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Compares only the latest toast, so a previous toast with the same text already satisfies the
     * wait.
     */
    private fun waitForToast(text: String) = TestHost.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Opens the login dialog and fills it in; returns it. */
    private fun loginDialog(main: MainActivity, user: String, password: String, secondary: String = ""): AlertDialog {
        main.binding.loginButton.performClick()
        // zip pairs the dialog's inputs in order with user, password and secondary password,
        // stopping at the shorter list; the secondary defaults to empty for plain logins.
        return latestAlert().also { dialog ->
            StubHost.inputs(dialog).zip(listOf(user, password, secondary)).forEach { (input, text) -> input.setText(text) }
        }
    }

    @Test
    fun loginRefusalsConflictAndForceLoginReplaceTheOtherDevice() {
        // alice is registered on another device first; its token is kept to prove later that this
        // device's forced login replaced it.
        val otherToken = host.registerOtherDevice("alice")
        val main = TestHost.launchMain().get()
        val dialog = loginDialog(main, "alice", "pass1", "123456")
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitForToast("账户名已被注册")
        StubHost.inputs(dialog)[1].setText("wrong")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForToast("账户名或密码错误")

        StubHost.inputs(dialog)[1].setText("pass1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The right password while another device holds the session brings up a second alert whose
        // positive button reads 继续登录; pressing it forces the login.
        TestHost.waitUntil { latestAlert().getButton(AlertDialog.BUTTON_POSITIVE)?.text?.toString() == "继续登录" }
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitUntil { ServerApi.isLoggedIn(main) }
        assertTrue(ShadowToast.showedToast("已登录，之前登录的设备已下线"))
        assertEquals("退出登录（alice）", main.binding.loginButton.text.toString())
        assertEquals("SESSION_REPLACED", host.call("GET", "auth/me", token = otherToken).second.optString("code"))

        // The other device takes the account back: this device's session check at start clears its login.
        host.call("POST", "auth/login", JSONObject(mapOf("username" to "alice", "password" to "pass1", "deviceId" to "phone-b", "force" to true)))
        val restarted = TestHost.launchMain().get()
        // The restarted activity drops the login on its own; the button text and the toast
        // explaining why are checked next.
        TestHost.waitUntil { !ServerApi.isLoggedIn(restarted) }
        assertEquals("登录", restarted.binding.loginButton.text.toString())
        assertEquals("登录已失效：账户已在其他设备登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registeredUsersTaskIsPushedReportedDeletedAndLogoutKeepsLocalTasks() {
        val main = TestHost.launchMain().get()
        loginDialog(main, "bob", "pass1", "123456").getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestHost.waitUntil { ShadowToast.showedToast("同步完成，共 0 个任务") } // the sync after login is over before a task is added
        // Kept to query the backend as bob after the task is added and deleted, and to check it is
        // revoked on logout.
        val token = ServerApi.getToken(main)

        main.binding.addTaskButton.performClick()
        val form = latestAlert()
        mapOf(R.id.nameInput to "公告", R.id.urlInput to pages.url("/news"), R.id.keywordsInput to "招聘")
            .forEach { (id, text) -> form.findViewById<TextView>(id)!!.text = text }
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // singleOrNull keeps the condition false while no task or more than one exists, so this
        // waits for the one task to be synced.
        TestHost.waitUntil { TaskStore(app).loadTasks().singleOrNull()?.syncState == "synced" }
        val saved = TaskStore(app).loadTasks().single()
        val remote = host.call("GET", "tasks", token = token).second.getJSONArray("list")
        assertEquals(saved.serverTaskId, remote.getJSONObject(0).getLong("id"))

        // Robolectric only records startService calls, so the queued intents are drained until the
        // MonitorService one and the service is built and started by hand; first throws if none
        // was queued.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == MonitorService::class.java.name }
        val service = Robolectric.buildService(MonitorService::class.java, started).create().startCommand(0, 1)
        TestHost.waitUntil { host.call("GET", "tasks", token = token).second.getJSONArray("list").getJSONObject(0).getString("lastStatus") == "命中：招聘" }
        service.destroy()

        TestHost.rowOf(main, 0).findViewById<View>(R.id.deleteButton).performClick()
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitUntil { host.call("GET", "tasks", token = token).second.getJSONArray("list").length() == 0 }

        // A local task with no server id is saved before logging out, to show that logout leaves
        // local tasks in place.
        TaskStore(app).saveTasks(listOf(MonitorTask(id = 9, name = "本地", url = pages.url("/news"), keywords = listOf("招聘"))))
        main.binding.loginButton.performClick()
        TestHost.waitUntil { !ServerApi.isLoggedIn(main) }
        assertEquals("登录", main.binding.loginButton.text.toString())
        // The old token gets 401 once logged out, so logout also ended the session on the backend.
        assertEquals(401, host.call("GET", "auth/me", token = token).first)
        assertEquals(listOf("本地"), TaskStore(app).loadTasks().map { it.name })
    }

    @Test
    fun resetPasswordRefusesBadInputThenResets() {
        // dave gets the password oldpw; the reset below succeeds only with secondary password
        // 123456.
        host.registerOtherDevice("dave", "oldpw")
        val activity = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        val form = activity.binding
        // These toasts are read without waiting, so the checks run on the click itself: username
        // first, then a six-digit secondary password, then a new password of at least four
        // characters.
        form.resetButton.performClick()
        assertEquals("请输入账户名", ShadowToast.getTextOfLatestToast())
        form.usernameInput.setText("dave")
        form.secondaryPasswordInput.setText("12a456")
        form.resetButton.performClick()
        assertEquals("二级密码必须为6位数字", ShadowToast.getTextOfLatestToast())
        form.secondaryPasswordInput.setText("654321")
        form.newPasswordInput.setText("abc")
        form.resetButton.performClick()
        assertEquals("新密码至少4个字符", ShadowToast.getTextOfLatestToast())

        form.newPasswordInput.setText("newpw")
        form.resetButton.performClick()
        // A wrong secondary password is refused by the backend, so it needs a wait and leaves the
        // screen open.
        waitForToast("账户名或二级密码错误")
        assertFalse(activity.isFinishing)
        form.secondaryPasswordInput.setText("123456")
        form.resetButton.performClick()
        TestHost.waitUntil { activity.isFinishing }
        assertEquals("密码重置成功，请用新密码登录", ShadowToast.getTextOfLatestToast())
        assertEquals(401, loginStatus("oldpw"))
        assertEquals(200, loginStatus("newpw"))
    }

    /**
     * Logs in as dave from phone-b without force and returns only the HTTP status.
     */
    private fun loginStatus(password: String) =
        host.call("POST", "auth/login", JSONObject(mapOf("username" to "dave", "password" to password, "deviceId" to "phone-b"))).first

    @Test
    fun serverCallsWithoutScreenGiveRealResults() {
        val account = ServerApi.register(app, "erin", "pass1", "123456")
        // Marks the app logged in by writing the preference keys it reads, with the token from
        // register, skipping the dialog.
        app.getSharedPreferences("keyword_watcher", 0).edit().putBoolean("logged_in", true).putString("auth_token", account.token).commit()
        val page = pages.url("/news")
        val saved = ServerApi.saveTask(app, MonitorTask(name = "公告", url = page, keywords = listOf("招聘")))

        assertTrue(ServerApi.probeScope(app, page, "招聘").found)
        assertFalse(ServerApi.probeScope(app, page, "人事栏目").found)
        val run = ServerApi.runTaskNow(app, saved)
        assertEquals("命中：招聘", run.lastStatus)
        assertTrue(run.lastCheckedAt > 0)
        val alert = ServerApi.fetchAlerts(app, 0).single()
        assertEquals(saved.serverTaskId, alert.taskId)
        assertEquals(page, alert.taskUrl)
        ServerApi.ackAlert(app, alert.id)
        assertTrue(ServerApi.fetchAlerts(app, 0).isEmpty())
        assertTrue(ServerApi.heartbeat(app))
        assertEquals("任务尚未同步到服务器", runCatching { ServerApi.runTaskNow(app, saved.copy(serverTaskId = null)) }.exceptionOrNull()?.message)

        host.call("POST", "auth/login", JSONObject(mapOf("username" to "erin", "password" to "pass1", "deviceId" to "phone-b", "force" to true)))
        // After a forced login elsewhere, heartbeat throws rather than returning false.
        assertEquals("登录已失效：账户已在其他设备登录", runCatching { ServerApi.heartbeat(app) }.exceptionOrNull()?.message)
    }
}
