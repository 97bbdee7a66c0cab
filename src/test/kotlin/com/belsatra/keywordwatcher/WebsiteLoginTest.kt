package com.belsatra.keywordwatcher

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.webkit.CookieManager
import android.webkit.WebView
import com.belsatra.keywordwatcher.TestHost.url
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Plays the renderer: every WebView "loads" its page, and the test answers its scripts. */
@Implements(WebView::class)
class PlayedWebView : ShadowWebView() {
    companion object {
        val loaded = mutableListOf<PlayedWebView>()
    }

    @RealObject
    lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
        loaded += this
    }
}

@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedWebView::class])
class WebsiteLoginTest {
    private val server = TestHost.servePages(mapOf("/member" to (200 to "<html><body><p>公告 招聘</p></body></html>")))

    @Before
    fun reset() = PlayedWebView.loaded.clear()

    @After
    fun stopServer() = server.stop(0)

    /** Waits for the collector's poll and answers it as the page would. */
    private fun answerRender(text: String): PlayedWebView {
        TestHost.waitUntil(stepMs = 100) { PlayedWebView.loaded.lastOrNull()?.lastEvaluatedJavascriptCallback != null }
        val view = PlayedWebView.loaded.removeLast()
        view.lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote("__DONE__\n$text"))
        return view
    }

    private fun checkInBackground(task: MonitorTask) = GlobalScope.async(Dispatchers.IO) { MonitorEngine.check(TestHost.app, task) }

    @Test
    fun websiteLoginRecordsSessionAndTaskIsReadRenderedWithItsUserAgent() {
        val url = server.url("/member")
        val task = MonitorTask(name = "会员", url = url, keywords = listOf("招聘"), checkMode = MonitorTask.CHECK_MODE_AUTHENTICATED_LOCAL)
        assertEquals(WebsiteSessionStore.SessionState.PENDING, WebsiteSessionStore.sessionState(TestHost.app, url))

        val activity = Robolectric.buildActivity(WebsiteLoginActivity::class.java,
            Intent(TestHost.app, WebsiteLoginActivity::class.java).putExtra(WebsiteLoginActivity.EXTRA_URL, url)).setup().get()
        val binding = activity.findViewById<View>(R.id.webView) as WebView
        assertEquals("网站：127.0.0.1", activity.findViewById<TextView>(R.id.domainText).text.toString())
        assertEquals(url, shadowOf(binding).lastLoadedUrl)
        shadowOf(binding).webChromeClient.onProgressChanged(binding, 60)
        assertEquals(60, activity.findViewById<com.google.android.material.progressindicator.LinearProgressIndicator>(R.id.pageProgress).progress)
        CookieManager.getInstance().setCookie(url, "sid=abc") // the site's login answer
        binding.settings.userAgentString = "TestBrowser/1.0"
        activity.findViewById<View>(R.id.loginDoneButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(WebsiteSessionStore.SessionState.ACTIVE, WebsiteSessionStore.sessionState(TestHost.app, url))

        val result = checkInBackground(task)
        val rendered = answerRender("会员专区\n招聘 专员")
        TestHost.waitUntil { result.isCompleted }
        assertEquals("TestBrowser/1.0", rendered.view.settings.userAgentString)
        assertEquals("命中：招聘（动态渲染）", result.getCompleted().lastStatus)

        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(WebsiteSessionStore.SessionState.EXPIRED, WebsiteSessionStore.sessionState(TestHost.app, url))
    }

    @Test
    fun taskDialogLoginRowOpensLoginAndShowsSessionOnReturn() {
        val url = server.url("/member")
        val main = TestHost.launchMain().get()
        main.binding.addTaskButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val status = dialog.findViewById<TextView>(R.id.websiteLoginStatusText)!!
        dialog.findViewById<TextView>(R.id.urlInput)!!.text = url
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.websiteLoginRow)!!.visibility)
        dialog.findViewById<CompoundButton>(R.id.websiteLoginSwitch)!!.isChecked = true
        assertEquals("尚未登录该网站", status.text.toString())
        dialog.findViewById<TextView>(R.id.urlInput)!!.text = ""
        assertEquals("请先填写网址", status.text.toString())
        dialog.findViewById<TextView>(R.id.urlInput)!!.text = url

        dialog.findViewById<View>(R.id.websiteLoginButton)!!.performClick()
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(url, opened.intent.getStringExtra(WebsiteLoginActivity.EXTRA_URL))
        CookieManager.getInstance().setCookie(url, "sid=abc")
        WebsiteSessionStore.markLoggedIn(main, url, "TestBrowser/1.0")
        shadowOf(main).receiveResult(opened.intent, android.app.Activity.RESULT_OK, null)
        assertEquals("网站已登录", status.text.toString())
    }

    @Test
    fun scopeMissingFromStaticPageIsRetriedRendered() {
        val task = MonitorTask(name = "人事", url = server.url("/member"), keywords = listOf("招聘"), scopeKeyword = "人事栏目")
        val found = checkInBackground(task)
        answerRender("首页\n人事栏目\n招聘 专员")
        TestHost.waitUntil { found.isCompleted }
        assertEquals("命中：招聘（范围：人事栏目）（动态渲染）", found.getCompleted().lastStatus)

        val missing = checkInBackground(task)
        answerRender("首页\n其他栏目")
        TestHost.waitUntil { missing.isCompleted }
        assertTrue(missing.getCompleted().lastStatus.startsWith("范围标识在该页面中未找到"))
    }
}
