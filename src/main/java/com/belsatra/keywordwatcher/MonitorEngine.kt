/*
 * Checks a monitored web page for keywords and turns the outcome into a status string that drives
 * alerts and task validation. check and validateTaskContent both get page text from
 * fetchTaskPageText, which uses a plain HTTP fetch parsed with Jsoup, or an off-screen WebView
 * render for tasks that need a website login. Both then run analyzeText on that text. When a scope
 * keyword was set but not found in the static HTML, they retry once with a rendered page. That
 * retry takes a one-permit semaphore before rendering, while login-task reads call the renderer
 * directly. Each render injects a collector script and polls its window globals until it reports
 * done or a poll limit or timer ends it. buildSignature records what matched, so shouldAlert fires
 * only on a change unless repeat alerts are on.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup

object MonitorEngine {
    /**
     * One shared client serves every plain fetch. The connect and read timeouts are separate
     * limits of 20 s each, not one total limit.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    internal const val TASK_TIMEOUT_MS = 25_000L
    /**
     * This outer limit wraps each render call. The WebView's own timer, RENDER_INTERNAL_TIMEOUT_MS
     * at 18 s, is shorter, so a stalled render normally ends with "" through that timer before the
     * outer timeout cancels it.
     */
    private const val RENDER_TIMEOUT_MS = 20_000L
    internal const val RENDER_INTERNAL_TIMEOUT_MS = 18_000L
    private const val RENDER_PERMIT_WAIT_LOG_MS = 500L
    private const val RENDER_PAGE_SETTLE_MS = 1_500L
    /**
     * Worked budget: 40 polls at 400 ms is about 16 s. Adding the 1.5 s settle delay gives about
     * 17.5 s, which still fits inside the 18 s internal timer.
     */
    private const val RENDER_POLL_INTERVAL_MS = 400L
    private const val RENDER_POLL_MAX_COUNT = 40
    internal const val RENDER_VIEWPORT_WIDTH_PX = 1080
    internal const val RENDER_VIEWPORT_HEIGHT_PX = 1920
    /**
     * A single permit means at most one scope-retry render runs at a time. Login-task renders in
     * fetchTaskPageText do not take this permit.
     */
    private val renderSemaphore = Semaphore(permits = 1)

    /**
     * status is the user-facing text. matched and blocked list the task's keywords and exclude
     * keywords found inside the scoped text. scopeFound is false only when a non-blank scope
     * keyword could not be located.
     */
    data class MatchAnalysis(
        val status: String,
        val matched: List<String>,
        val blocked: List<String>,
        val scopeFound: Boolean
    )

    /**
     * Returns a copy of the task with a fresh status and timestamp. On a fetch error, the copy
     * keeps the old lastTriggeredSignature, because that field is not passed to copy.
     */
    suspend fun check(context: Context, task: MonitorTask): MonitorTask = withContext(Dispatchers.IO) {
        val page = fetchTaskPageText(context, task)
        val errorMessage = page.errorMessage
        if (errorMessage != null) {
            return@withContext task.copy(lastStatus = errorMessage, lastCheckedAt = System.currentTimeMillis())
        }
        var analysis = analyzeText(page.text, task, page.rendered)
        // The static HTML may lack the scope section; retry against the rendered page.
        if (!page.rendered && task.scopeKeyword.isNotBlank() && !analysis.scopeFound) {
            // withTimeoutOrNull turns a render timeout into null. In that case the static analysis
            // stands, with its scope-not-found status.
            val renderedText = withTimeoutOrNull(RENDER_TIMEOUT_MS) { acquireRenderPermitAndFetch(context, task) }
            if (!renderedText.isNullOrBlank()) {
                // The rendered text is normalized line by line, so extractTargetText can take its
                // line-window path.
                analysis = analyzeText(normalizeLineText(renderedText), task, true, true)
            }
        }
        // Any status that is not a hit stores an empty signature. Example: hit on A, then a miss
        // (signature ""), then a hit on A again. The old and new signatures differ, so shouldAlert
        // fires again.
        val signature = if (analysis.status.startsWith("命中：")) {
            buildSignature(analysis.matched, analysis.blocked, task)
        } else {
            ""
        }
        task.copy(lastStatus = analysis.status, lastTriggeredSignature = signature, lastCheckedAt = System.currentTimeMillis())
    }

    /**
     * Runs the same fetch and scope retry as check, but returns a verdict instead of an updated
     * task. canSaveAnyway can only be true on a fetch error, which happens for HTTP 403.
     */
    suspend fun validateTaskContent(context: Context, task: MonitorTask): ValidationResult {
        return withContext(Dispatchers.IO) {
            val page = fetchTaskPageText(context, task)
            val errorMessage = page.errorMessage
            if (errorMessage != null) {
                return@withContext ValidationResult(false, errorMessage, page.canSaveAnyway)
            }
            var analysis = analyzeText(page.text, task, page.rendered)
            if (!page.rendered && task.scopeKeyword.isNotBlank() && !analysis.scopeFound) {
                val renderedText = withTimeoutOrNull(RENDER_TIMEOUT_MS) { acquireRenderPermitAndFetch(context, task) }
                if (!renderedText.isNullOrBlank()) {
                    analysis = analyzeText(normalizeLineText(renderedText), task, true, true)
                }
            }
            val message = buildValidationMessage(analysis, task)
            // A null message means no validation rule failed.
            if (message != null) ValidationResult(false, message) else ValidationResult(true)
        }
    }

    data class ValidationResult(
        val isValid: Boolean,
        val message: String = "",
        val canSaveAnyway: Boolean = false
    )

    /**
     * A status that is not a hit never alerts. With repeatAlert on, every hit alerts. Otherwise a
     * hit alerts only when its signature differs from the previous one.
     */
    fun shouldAlert(oldTask: MonitorTask, newTask: MonitorTask): Boolean {
        if (!newTask.lastStatus.startsWith("命中：")) return false
        if (newTask.repeatAlert) return true
        return oldTask.lastTriggeredSignature != newTask.lastTriggeredSignature
    }

    /**
     * Polls tryAcquire every 100 ms instead of suspending on acquire. If the caller is cancelled
     * while waiting, delay throws and no permit is held. Once acquired, the permit is released in
     * finally, even when the render throws or is cancelled.
     */
    internal suspend fun acquireRenderPermitAndFetch(context: Context, task: MonitorTask): String {
        val requestStart = System.currentTimeMillis()
        var waitLogged = false
        // Only one WebView render runs at a time; others poll until the permit frees up.
        while (!renderSemaphore.tryAcquire()) {
            // The queue message is logged once per call, and only after waiting at least 500 ms.
            if (!waitLogged && System.currentTimeMillis() - requestStart >= RENDER_PERMIT_WAIT_LOG_MS) {
                MonitorDiagnostics.log(context, "动态渲染排队中：${task.name}")
                waitLogged = true
            }
            delay(100)
        }
        val waitedMs = System.currentTimeMillis() - requestStart
        // Any measurable wait, even a few milliseconds, produces the acquired-permit log line.
        if (waitedMs > 0) {
            MonitorDiagnostics.log(context, "动态渲染获得执行权：${task.name}，等待 ${waitedMs}ms")
        }
        try {
            return fetchRenderedScopeText(context, task.url, task.scopeKeyword)
        } finally {
            renderSemaphore.release()
        }
    }

    /**
     * Collapses every whitespace run, newlines included, into one space. The result is a single
     * line, so extractTargetText falls back to its character window.
     */
    private fun normalizeText(text: String): String {
        return text.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Keeps the line structure while tidying each line. Example: "  a \t b\n\n c " becomes "a
     * b\nc".
     */
    private fun normalizeLineText(text: String): String {
        return text.lineSequence()
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    /**
     * A blank scope keyword returns the whole text as found. scopeLevel is clamped to 1..10 and
     * sets how wide the window around the scope keyword is.
     */
    private fun extractTargetText(text: String, task: MonitorTask): ScopeTextResult {
        val scopeKeyword = task.scopeKeyword.trim()
        if (scopeKeyword.isBlank()) {
            return ScopeTextResult(text, true)
        }

        val levels = task.scopeLevel.coerceIn(1, 10)
        val lines = text.lineSequence()
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .toList()

        if (lines.size > 1) {
            val index = lines.indexOfFirst { containsKeyword(it, scopeKeyword) }
            if (index < 0) return ScopeTextResult("", false)
            val start = (index - levels).coerceAtLeast(0)
            val end = (index + levels).coerceAtMost(lines.lastIndex)
            return ScopeTextResult(lines.subList(start, end + 1).joinToString(" "), true)
        }

        // For single-line text, a character window is used instead. Level 1 takes 80 characters
        // before the keyword and 200 after its end. Level 10 takes 485 before and 1280 after.
        val range = findKeywordRange(text, scopeKeyword) ?: return ScopeTextResult("", false)
        val index = range.first
        val leftChars = 35 + levels * 45
        val rightChars = 80 + levels * 120
        val start = (index - leftChars).coerceAtLeast(0)
        // range.last is inclusive, so +1 steps past the keyword. The resulting end is exclusive,
        // as substring requires.
        val end = (range.last + 1 + rightChars).coerceAtMost(text.length)
        return ScopeTextResult(text.substring(start, end), true)
    }

    data class ScopeTextResult(val targetText: String, val scopeFound: Boolean)

    /**
     * The branch order sets priority. A missing scope overrides everything, and an exclude keyword
     * found in scope beats any include match, so a page with both is reported as a miss. A task
     * with no keywords but some exclude keywords counts as a hit when none of them appear.
     */
    internal fun analyzeText(
        text: String,
        task: MonitorTask,
        preferRendered: Boolean = false,
        renderedScopeText: Boolean = false
    ): MatchAnalysis {
        val scopeResult = extractTargetText(text, task)
        val normalized = scopeResult.targetText
        /**
         * Blank entries are skipped. Matching ignores case and tolerates differences in whitespace
         * through findKeywordRange.
         */
        val matched = task.keywords.filter { it.isNotBlank() && containsKeyword(normalized, it) }
        val blocked = task.excludeKeywords.filter { it.isNotBlank() && containsKeyword(normalized, it) }
        val scopeText = task.scopeKeyword.ifBlank { "全页" }
        val targetDesc = if (task.scopeKeyword.isBlank()) "页面" else "范围内"
        val renderedSuffix = if (preferRendered) "（动态渲染）" else ""
        val status = when {
            task.scopeKeyword.isNotBlank() && !scopeResult.scopeFound ->
                "范围标识在该页面中未找到。页面需点击按钮才能显示的二级板块内内容无法检测，请检查填写内容"
            blocked.isNotEmpty() -> "未命中，${targetDesc}仍包含${blocked.joinToString("、")}$renderedSuffix"
            matched.isNotEmpty() -> if (task.scopeKeyword.isNotBlank()) "命中：${matched.joinToString("、")}（范围：$scopeText）$renderedSuffix" else "命中：${matched.joinToString("、")}$renderedSuffix"
            task.keywords.isEmpty() && task.excludeKeywords.isNotEmpty() -> "命中：${scopeText} 内未再出现 ${task.excludeKeywords.joinToString("、")}$renderedSuffix"
            else -> "未命中，${targetDesc} 未出现命中词"
        }
        return MatchAnalysis(status, matched, blocked, scopeResult.scopeFound)
    }

    private fun containsKeyword(text: String, keyword: String): Boolean {
        return findKeywordRange(text, keyword) != null
    }

    /**
     * Returns an inclusive range in the original text, or null. The direct search ignores case.
     * Fallback example: for text "key word" and keyword "keyword", the direct search fails. The
     * compact text then matches at 0, originalIndexes maps 0 to 0 and 6 to 7, and the result is
     * 0..7.
     */
    private fun findKeywordRange(text: String, keyword: String): IntRange? {
        val directIndex = text.indexOf(keyword, ignoreCase = true)
        if (directIndex >= 0) return directIndex until directIndex + keyword.length

        // Fall back to a whitespace-insensitive match, mapped back to positions in the original text.
        val compactKeyword = keyword.filterNot(Char::isWhitespace)
        // A whitespace-only keyword would match nothing after compaction, so the method stops
        // here.
        if (compactKeyword.isBlank()) return null
        val compactText = StringBuilder(text.length)
        val originalIndexes = ArrayList<Int>(text.length)
        text.forEachIndexed { index, ch ->
            if (!ch.isWhitespace()) {
                compactText.append(ch)
                originalIndexes.add(index)
            }
        }

        val compactIndex = compactText.indexOf(compactKeyword, ignoreCase = true)
        if (compactIndex < 0) return null
        val originalStart = originalIndexes[compactIndex]
        // The last compact character of the match is mapped back, so the range covers any
        // whitespace inside the matched span.
        val originalEnd = originalIndexes[compactIndex + compactKeyword.length - 1]
        return originalStart..originalEnd
    }

    /**
     * Tasks without a login go through a plain HTTP fetch. Login tasks stop early with an error
     * when the session is expired or still pending. Otherwise the page is read through the
     * WebView, whose user agent comes from WebsiteSessionStore. The result is marked rendered, so
     * the callers skip their scope retry.
     */
    internal suspend fun fetchTaskPageText(context: Context, task: MonitorTask): RawPageResult {
        if (!task.requiresWebsiteLogin) return fetchRawPageText(task)

        when (WebsiteSessionStore.sessionState(context, task.url)) {
            WebsiteSessionStore.SessionState.EXPIRED -> {
                return RawPageResult(text = "", errorMessage = "网站登录已失效，请重新登录", canSaveAnyway = false, rendered = false)
            }
            WebsiteSessionStore.SessionState.PENDING -> {
                return RawPageResult(text = "", errorMessage = "需要先登录网站", canSaveAnyway = false, rendered = false)
            }
            else -> Unit
        }

        MonitorDiagnostics.log(context, "网页登录任务直接读取已登录页面：${task.name}")

        val loggedInText = try {
            withTimeout(RENDER_TIMEOUT_MS) {
                fetchRenderedScopeText(context, task.url, task.scopeKeyword)
            }
        } catch (e: Throwable) {
            // A timeout is a kind of CancellationException, so only outside cancellation is
            // rethrown. A timeout and every other failure become an error result.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            MonitorDiagnostics.log(context, "已登录页面读取失败：${task.name}", e)
            return RawPageResult(
                text = "",
                errorMessage = "网页登录页面内容加载失败，请重新登录后再试",
                canSaveAnyway = false,
                rendered = false
            )
        }
        val normalized = normalizeLineText(loggedInText)
        // Unlike the scope retry, a blank render here counts as a load failure.
        if (normalized.isBlank()) {
            MonitorDiagnostics.log(context, "已登录页面返回空内容：${task.name}")
            return RawPageResult(
                text = "",
                errorMessage = "网页登录页面内容加载失败，请重新登录后再试",
                canSaveAnyway = false,
                rendered = false
            )
        }
        return RawPageResult(text = normalized, rendered = true)
    }

    /**
     * execute blocks the thread, so callers run this on Dispatchers.IO. The body is read before
     * the status check so the error message can inspect it. Only 403 sets canSaveAnyway.
     */
    private fun fetchRawPageText(task: MonitorTask): RawPageResult {
        val request = Request.Builder()
            .url(task.url)
            .header("User-Agent", "Mozilla/5.0 KeywordWatcher/1.0")
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return RawPageResult(
                        text = "",
                        errorMessage = buildHttpErrorMessage(response.code, response.header("Server"), body),
                        canSaveAnyway = response.code == 403,
                        rendered = false
                    )
                }
                val doc = Jsoup.parse(body)
                // wholeText keeps the body's line breaks, so scoping can use whole lines. If that
                // text is blank, doc.text() gives a single line, and scoping falls back to the
                // character window.
                val text = doc.body()?.wholeText().orEmpty().let(::normalizeLineText).ifBlank {
                    normalizeText(doc.text())
                }
                RawPageResult(text = text, rendered = false)
            }
        } catch (t: Throwable) {
            val message = t.message.orEmpty()
            // The checks run in order, and the first substring found in the exception message
            // chooses the text shown to the user.
            val errorMsg = when {
                message.contains("CLEARTEXT", ignoreCase = true) -> "不支持HTTP明文传输，请使用HTTPS地址"
                message.contains("timeout", ignoreCase = true) -> "连接超时，请检查网址是否正确"
                message.contains("timed out", ignoreCase = true) -> "连接超时，请检查网址是否正确"
                message.contains("unable to resolve", ignoreCase = true) -> "无法解析网址，请检查网址是否正确"
                message.contains("unknown host", ignoreCase = true) -> "无法解析网址，请检查网址是否正确"
                message.contains("connection", ignoreCase = true) && message.contains("refused", ignoreCase = true) -> "连接被拒绝，服务器可能未运行"
                message.contains("socket", ignoreCase = true) && message.contains("closed", ignoreCase = true) -> "网络连接中断"
                else -> "网络请求失败：" + t.message
            }
            RawPageResult(text = "", errorMessage = errorMsg, canSaveAnyway = false, rendered = false)
        }
    }

    /**
     * A non-null errorMessage goes with empty text. rendered marks text that came from the
     * WebView.
     */
    data class RawPageResult(
        val text: String,
        val errorMessage: String? = null,
        val canSaveAnyway: Boolean = false,
        val rendered: Boolean = false
    )

    /**
     * WebView must be created and driven on the main thread, hence Dispatchers.Main. The view is
     * never attached to a window, and measure/layout give it a fixed 1080×1920 size. Three paths
     * call finish: the poll result, the 18 s internal timer, and cancellation. All of them run on
     * the main thread, so the finished flag needs no locking.
     */
    private suspend fun fetchRenderedScopeText(context: Context, url: String, scopeKeyword: String): String {
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                val handler = Handler(Looper.getMainLooper())
                val webView = WebView(context)
                var finished = false
                // Runs once: tears down the off-screen WebView and hands back the collected text.
                val finish: (String) -> Unit = { text ->
                    if (!finished) {
                        finished = true
                        // Drops the pending timeout, the settle callback and any queued poll, so
                        // none of them runs against the destroyed WebView.
                        handler.removeCallbacksAndMessages(null)
                        webView.stopLoading()
                        webView.destroy()
                        // The continuation may already be cancelled, and resuming it then would be
                        // an error.
                        if (continuation.isActive) continuation.resume(text)
                    }
                }
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                webView.settings.userAgentString = WebsiteSessionStore.userAgentFor(context, url)
                webView.measure(
                    View.MeasureSpec.makeMeasureSpec(RENDER_VIEWPORT_WIDTH_PX, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(RENDER_VIEWPORT_HEIGHT_PX, View.MeasureSpec.EXACTLY)
                )
                webView.layout(0, 0, RENDER_VIEWPORT_WIDTH_PX, RENDER_VIEWPORT_HEIGHT_PX)
                webView.webViewClient = object : WebViewClient() {
                    // onPageFinished can fire more than once, for example on redirects. This flag
                    // starts collection only for the first call.
                    private var collectionStarted = false

                    override fun onPageFinished(view: WebView?, loadedUrl: String?) {
                        if (collectionStarted || finished) return
                        collectionStarted = true
                        handler.postDelayed({
                            startRenderedScopeCollection(webView, handler, context, url, scopeKeyword, finish)
                        }, RENDER_PAGE_SETTLE_MS)
                    }
                }
                handler.postDelayed({ finish("") }, RENDER_INTERNAL_TIMEOUT_MS)
                // The cancellation handler may run off the main thread, so finish is posted to the
                // main handler.
                continuation.invokeOnCancellation { handler.post { finish("") } }
                webView.loadUrl(url)
            }
        }
    }

    /**
     * The injected script works asynchronously and reports only through window globals. Its direct
     * return value is just 'started', so the result is read by polling.
     */
    internal fun startRenderedScopeCollection(
        webView: WebView,
        handler: Handler,
        context: Context,
        url: String,
        scopeKeyword: String,
        onDone: (String) -> Unit
    ) {
        // The scope keyword is placed inside a double-quoted JavaScript string literal, so it must
        // be escaped first.
        val targetScope = escapeForJavascript(scopeKeyword)
        // The script samples the body text every 450 ms, up to 28 times. The sample includes open
        // shadow roots and iframe bodies it is allowed to read; iframes that throw are skipped.
        // With a scope, it stops as soon as the lowercased, whitespace-free text contains the
        // scope. Without one, it waits for 5.5 s total, 1.35 s with no change, 3 identical samples
        // and at least 20 characters. Otherwise it keeps the last text, or the longest text seen.
        webView.evaluateJavascript(
            """
            (function(){
              window.__keywordWatcherDone = false;
              window.__keywordWatcherResult = "";
              window.__keywordWatcherError = "";

              (async function(){
                const scope = "${targetScope}";
                const root = document.body;
                const normalize = (value) => (value || '').replace(/\s+/g, ' ').trim();
                const normalizeLines = (value) => (value || '')
                  .split(/\r?\n/)
                  .map((line) => normalize(line))
                  .filter(Boolean)
                  .join('\n');
                const visibleTextOf = (node) => normalize(node && node.innerText ? node.innerText : '');
                const collectOpenShadowText = (container, chunks) => {
                  if (!container || !container.querySelectorAll) return;
                  Array.from(container.querySelectorAll('*')).forEach((element) => {
                    if (!element.shadowRoot) return;
                    const shadowText = element.shadowRoot.textContent || '';
                    if (shadowText) chunks.push(shadowText);
                    collectOpenShadowText(element.shadowRoot, chunks);
                  });
                };
                const fullPageText = () => {
                  if (!root) return '';
                  const chunks = [root.innerText || root.textContent || ''];
                  collectOpenShadowText(root, chunks);
                  Array.from(document.querySelectorAll('iframe')).forEach((frame) => {
                    try {
                      const frameRoot = frame.contentDocument && frame.contentDocument.body;
                      if (!frameRoot) return;
                      chunks.push(frameRoot.innerText || frameRoot.textContent || '');
                      collectOpenShadowText(frameRoot, chunks);
                    } catch (error) {}
                  });
                  return normalizeLines(chunks.join('\n'));
                };
                const comparableText = (value) => normalize(value).replace(/\s+/g, '').toLocaleLowerCase();
                const comparableScope = comparableText(scope);
                const sleep = (ms) => new Promise((resolve) => setTimeout(resolve, ms));

                try {
                  if (!root) {
                    window.__keywordWatcherResult = '';
                    window.__keywordWatcherDone = true;
                    return;
                  }

                  let lastPageText = '';
                  let bestPageText = '';
                  let lastChangedAt = Date.now();
                  const startedAt = Date.now();
                  let stableCount = 0;
                  for (let attempt = 0; attempt < 28; attempt += 1) {
                    const pageText = fullPageText();
                    if (pageText.length >= bestPageText.length) {
                      bestPageText = pageText;
                    }
                    if (pageText !== lastPageText) {
                      lastPageText = pageText;
                      lastChangedAt = Date.now();
                      stableCount = 0;
                    } else {
                      stableCount += 1;
                    }

                    if (scope && comparableText(pageText).includes(comparableScope)) {
                      window.__keywordWatcherResult = pageText;
                      window.__keywordWatcherDone = true;
                      return;
                    }

                    const waitedLongEnough = Date.now() - startedAt >= 5500;
                    const unchangedLongEnough = Date.now() - lastChangedAt >= 1350;
                    if (!scope && pageText.length >= 20 && waitedLongEnough && unchangedLongEnough && stableCount >= 3) {
                      window.__keywordWatcherResult = pageText;
                      window.__keywordWatcherDone = true;
                      return;
                    }
                    await sleep(450);
                  }

                  window.__keywordWatcherResult = lastPageText || bestPageText;
                  window.__keywordWatcherDone = true;
                } catch (error) {
                  window.__keywordWatcherError = normalize(error && error.message ? error.message : String(error || ''));
                  window.__keywordWatcherResult = fullPageText();
                  window.__keywordWatcherDone = true;
                }
              })();

              return 'started';
            })();
            """.trimIndent(),
            null
        )
        // Polling starts right away. The first polls usually see the waiting state.
        pollRenderedScopeCollection(webView, handler, context, url, 0, onDone)
    }

    /**
     * Each poll reads the done flag and the result in one call. The prefix tells "done with empty
     * text" apart from "still waiting". Attempts 0 to 39 poll. At 40 the method logs and returns
     * "". Each next poll is queued on the handler, so finish can cancel it.
     */
    private fun pollRenderedScopeCollection(
        webView: WebView,
        handler: Handler,
        context: Context,
        url: String,
        attempt: Int,
        onDone: (String) -> Unit
    ) {
        if (attempt >= RENDER_POLL_MAX_COUNT) {
            MonitorDiagnostics.log(context, "动态渲染轮询超时：$url")
            onDone("")
            return
        }

        webView.evaluateJavascript(
            """
            (function(){
              const prefix = window.__keywordWatcherDone ? '__DONE__\n' : '__WAIT__\n';
              const payload = window.__keywordWatcherResult || '';
              return prefix + payload;
            })();
            """.trimIndent()
        ) { raw ->
            val decoded = decodeJavascriptResult(raw)
            if (decoded.startsWith("__DONE__\n")) {
                onDone(decoded.removePrefix("__DONE__\n"))
            } else {
                handler.postDelayed({
                    pollRenderedScopeCollection(webView, handler, context, url, attempt + 1, onDone)
                }, RENDER_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Backslashes are doubled first, so the backslashes added by the later replacements are not
     * doubled again. Carriage returns are dropped, and newlines become \n.
     */
    private fun escapeForJavascript(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "")
    }

    /**
     * The evaluateJavascript callback delivers the result as a JSON string literal. Only the
     * escapes listed below are undone; any other escape stays as literal text. An escaped
     * backslash is set aside first, so its second backslash does not start another escape.
     */
    private fun decodeJavascriptResult(raw: String?): String {
        // Both a Kotlin null and the JSON literal null map to "". The poll prefix only matches
        // after the \n escape has been turned back into a real newline.
        if (raw == null || raw == "null") return ""
        return raw
            .removePrefix("\"")
            .removeSuffix("\"")
            .replace("\\\\", "\u0000")
            .replace("\\n", "\n")
            .replace("\\t", "\t")
            .replace("\\u003C", "<")
            .replace("\\u003E", ">")
            .replace("\\u0026", "&")
            .replace("\\\"", "\"")
            .replace("\u0000", "\\")
    }

    /**
     * The keyword lists are sorted, so their order never changes the signature. Scope and level
     * are part of it, so editing either can trigger a new alert. Example: matched [b, a], nothing
     * blocked, excludes [x], blank scope, level 3 gives
     * "full-page::scope-level:3::a|b::exclude-cleared:x".
     */
    internal fun buildSignature(matched: List<String>, blocked: List<String>, task: MonitorTask): String {
        val includePart = if (matched.isNotEmpty()) matched.sorted().joinToString("|") else "no-include"
        val excludePart = if (blocked.isNotEmpty()) {
            "blocked:" + blocked.sorted().joinToString("|")
        } else if (task.excludeKeywords.isNotEmpty()) {
            "exclude-cleared:" + task.excludeKeywords.sorted().joinToString("|")
        } else {
            "blocked:" + blocked.sorted().joinToString("|")
        }
        val scopeKey = if (task.scopeKeyword.isNotBlank()) task.scopeKeyword else "full-page"
        val scopeLevelKey = "scope-level:" + task.scopeLevel.coerceIn(1, 10)
        return listOf(scopeKey, scopeLevelKey, includePart, excludePart).joinToString("::")
    }

    /**
     * A missing scope makes the task invalid. So does having exclude keywords with none of them
     * present, with wording that depends on whether a scope is set. Everything else passes,
     * including a page where no include keyword appears.
     */
    internal fun buildValidationMessage(analysis: MatchAnalysis, task: MonitorTask): String? {
        if (task.scopeKeyword.isNotBlank() && !analysis.scopeFound) {
            return "范围标识在该页面中未找到。页面需点击按钮才能显示的二级板块内内容无法检测，请检查填写内容"
        }
        return when {
            task.excludeKeywords.isNotEmpty() && analysis.blocked.isEmpty() && task.scopeKeyword.isNotBlank() ->
                "范围内未检测到排除关键词：${task.excludeKeywords.joinToString("、")}"
            task.excludeKeywords.isNotEmpty() && analysis.blocked.isEmpty() ->
                "网页中未检测到排除关键词：${task.excludeKeywords.joinToString("、")}"
            else -> null
        }
    }

    /**
     * Codes other than 403 get a generic message. For 403, the text depends on whether the Server
     * header or the body contains the protection markers checked here. Both 403 texts say saving
     * is still possible, matching canSaveAnyway.
     */
    private fun buildHttpErrorMessage(code: Int, serverHeader: String?, body: String): String {
        if (code != 403) return "请求失败：HTTP $code"
        val looksLikeCloudflare =
            serverHeader?.contains("cloudflare", ignoreCase = true) == true ||
                body.contains("cloudflare", ignoreCase = true) ||
                body.contains("Just a moment", ignoreCase = true)
        return if (looksLikeCloudflare) {
            "目标网站返回 HTTP 403，疑似 Cloudflare 防护/人机验证拦截。可以先保存任务，但这类网页在手机后台也可能无法稳定检测。"
        } else {
            "目标网站拒绝访问（HTTP 403）。可以先保存任务，但后续检测可能仍会失败。"
        }
    }
}
