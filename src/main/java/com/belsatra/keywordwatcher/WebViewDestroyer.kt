/*
 * A completion callback that ignores its error argument and posts WebView teardown to the
 * handler's thread. Any exception thrown by stopLoading or destroy is swallowed, and a null
 * WebView does nothing.
 */
package com.belsatra.keywordwatcher

import android.os.Handler
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope

internal class WebViewDestroyer(
    private val handler: Handler, private val scope: CoroutineScope,
    private val webView: WebView?,
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        handler.post {
            runCatching {
                webView?.stopLoading()
                webView?.destroy()
            }
        }
    }
}
