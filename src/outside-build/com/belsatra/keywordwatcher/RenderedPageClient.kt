/*
 * A WebView client that turns one page load into collected rendered text for a suspended caller.
 * After the page finishes, it waits and then has MonitorEngine collect text scoped by the keyword.
 * A main-frame load error ends the wait with empty text. Both paths finish through
 * finishRenderedScope using the shared finished flag.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import android.os.Handler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

class RenderedPageClient(
    private val context: Context,
    private val url: String,
    private val scopeKeyword: String,
    private val handler: Handler,
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<String>,
    private val webView: WebView?,
    private val finished: Ref.BooleanRef
) : WebViewClient() {
    override fun onPageFinished(view: WebView, pageUrl: String) {
        // The 1.5 s delay gives scripts time to render before collection. The isActive check skips
        // collection once the caller has resumed or been cancelled.
        handler.postDelayed({
            if (!continuation.isActive) return@postDelayed
            MonitorEngine.startRenderedScopeCollection(view, handler, context, url, scopeKeyword) { text ->
                finishRenderedScope(finished, continuation, scope, webView, text)
            }
        }, 1_500)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors on subresources such as images or scripts are ignored, so only a failure of the
        // page itself ends the wait.
        if (request.isForMainFrame) {
            finishRenderedScope(finished, continuation, scope, webView, "")
        }
    }
}
