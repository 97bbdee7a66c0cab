/*
 * A Runnable for when rendered collection runs too long. It logs the URL to diagnostics, then ends
 * the wait with empty text through finishRenderedScope. It uses the same finished flag,
 * continuation and WebView as RenderedPageClient's own finishing paths.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope

internal class RenderedScopeTimeout(
    private val context: Context,
    private val url: String,
    private val finished: Ref.BooleanRef,
    private val continuation: CancellableContinuation<String>,
    private val scope: CoroutineScope,
    private val webView: WebView?
) : Runnable {
    override fun run() {
        MonitorDiagnostics.log(context, "动态渲染内部超时：$url")
        finishRenderedScope(finished, continuation, scope, webView, "")
    }
}
