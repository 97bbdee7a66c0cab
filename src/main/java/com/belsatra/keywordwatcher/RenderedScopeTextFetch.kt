/*
 * Suspends on the main thread until an off-screen WebView has loaded a URL and an injected script
 * has pulled out its text, or until a timer gives up. The local finish function is the single
 * exit. The first call wins, tears down the WebView and resumes the coroutine, and later calls do
 * nothing. Cancellation tears the WebView down separately on the main looper. The script result
 * comes back JSON-encoded and is unquoted before it is returned.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Loads the page in an off-screen WebView and returns its text, narrowed to the part containing scopeKeyword when one is given.
internal suspend fun MonitorEngine.fetchRenderedScopeText(context: Context, url: String, scopeKeyword: String): String = withContext(Dispatchers.Main) {
    suspendCancellableCoroutine<String> { continuation ->
        val mainHandler = Handler(Looper.getMainLooper())
        val webView = WebView(context)
        // Both the page-finished callback and the timeout call finish, so this flag keeps the
        // coroutine from being resumed twice.
        var finished = false
        fun finish(raw: String) {
            if (finished || !continuation.isActive) return
            finished = true
            // Teardown errors are swallowed so the continuation is still resumed.
            runCatching {
                webView.stopLoading()
                webView.webViewClient = WebViewClient()
                webView.destroy()
            }
            continuation.resume(raw)
        }

        // The cancellation handler may run off the main thread, so WebView teardown is posted to
        // the main looper.
        continuation.invokeOnCancellation {
            mainHandler.post {
                webView.stopLoading()
                webView.webViewClient = WebViewClient()
                webView.destroy()
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = false
            cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            userAgentString = WebsiteSessionStore.userAgentFor(context, url)
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        CookieManager.getInstance().flush()
        // The WebView is never attached to a window, so it is measured and laid out by hand to
        // give the page a fixed viewport.
        webView.layoutParams = ViewGroup.LayoutParams(RENDER_VIEWPORT_WIDTH_PX, RENDER_VIEWPORT_HEIGHT_PX)
        webView.measure(View.MeasureSpec.makeMeasureSpec(RENDER_VIEWPORT_WIDTH_PX, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(RENDER_VIEWPORT_HEIGHT_PX, View.MeasureSpec.EXACTLY))
        webView.layout(0, 0, RENDER_VIEWPORT_WIDTH_PX, RENDER_VIEWPORT_HEIGHT_PX)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, loadedUrl: String?) {
                mainHandler.post {
                    // An empty keyword returns the body's innerText. Otherwise the script returns
                    // the last matching element in document order, which has no matching
                    // descendant. For example, keyword "Sale" in <div><p>Sale now</p></div>
                    // matches both div and p and returns "Sale now". It falls back to the body's
                    // textContent.
                    val scopeScript = """
                            (() => {
                              const keyword = ${JSONObject.quote(scopeKeyword)};
                              const clean = (t) => (t || '').replace(/\s+/g, ' ').trim();
                              if (!keyword) return clean(document.body ? document.body.innerText : '');
                              const elements = Array.from(document.querySelectorAll('*'));
                              const hits = elements.filter((el) => clean(el.textContent).includes(keyword));
                              if (hits.length) return clean(hits[hits.length - 1].textContent);
                              return clean(document.body ? document.body.textContent : '');
                            })();
                    """.trimIndent()
                    // The callback value arrives JSON-encoded, for example "\"Sale now\"".
                    // Wrapping it in [] and reading index 0 unquotes it, a parse failure keeps the
                    // raw string, and null becomes an empty string.
                    view.evaluateJavascript(scopeScript) { raw ->
                        finish(raw?.let { runCatching { JSONArray("""[$it]""").optString(0) }.getOrDefault(it) } ?: "")
                    }
                }
            }
        }
        // The timer is never removed. If the page already finished, this call is a no-op;
        // otherwise the result is an empty string.
        mainHandler.postDelayed({
            finish("")
        }, RENDER_INTERNAL_TIMEOUT_MS)
        webView.loadUrl(url)
    }
}
