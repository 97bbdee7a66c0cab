/*
 * Wraps the watcher server's JSON HTTP API in blocking calls that share one OkHttp client with
 * 20-second connect, read and write timeouts. Each public method builds a request against BASE_URL
 * and runs it synchronously with execute, so callers must stay off Android's main thread. It reads
 * the whole body, then either maps it into a result type or throws IllegalStateException carrying
 * the server's "error" text or a fallback built by badJsonMessage. Authenticated calls get their
 * bearer token from the "keyword_watcher" SharedPreferences through authedRequestBuilder. Register
 * and both logins also send the persistent device id, and tasks pass through taskToJson and
 * taskFromJson, with times in a fixed time zone.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object ServerApi {
    data class RegisterResult(
        val userId: Long,
        val username: String,
        val token: String
    )

    data class LoginResult(
        val userId: Long,
        val username: String,
        val token: String
    ) {
        /**
         * Declared in the class body rather than the constructor, so it is left out of the
         * generated equals, hashCode, toString and copy; login and loginForce set it after
         * construction.
         */
        var replacedPreviousDevice: Boolean = false
    }

    data class MeResult(
        val userId: Long,
        val username: String
    )

    data class ScopeProbeResult(
        val found: Boolean,
        val mode: String
    )

    /**
     * A getter, so the system property is read again on every call and can be changed at runtime;
     * endpoint paths such as "auth/login" are appended directly, so any override must end with a
     * slash.
     */
    private val BASE_URL: String get() = System.getProperty("keywordwatcher.serverBase", "https://api.example/jc/svc/api/")

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Pinning the zone makes reportCheckResult's formatting and parseServerTime's parsing use the
     * same wall clock regardless of device zone; seconds precision drops milliseconds, e.g. epoch
     * 0 formats as 1970-01-01 08:00:00.
     */
    private val serverTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("keyword_watcher", Context.MODE_PRIVATE)

    fun getToken(context: Context): String =
        prefs(context).getString("auth_token", "").orEmpty()

    /**
     * The id is created once and then reused from preferences, so register, login and loginForce
     * report the same device until app data is cleared.
     */
    fun getDeviceId(context: Context): String {
        val prefs = prefs(context)
        val existing = prefs.getString("device_id", "").orEmpty()
        if (existing.isNotBlank()) {
            return existing
        }
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    /**
     * Requires both the stored flag and a non-blank token, so either one alone still counts as
     * logged out.
     */
    fun isLoggedIn(context: Context): Boolean =
        prefs(context).getBoolean("logged_in", false) && getToken(context).isNotBlank()

    /**
     * Every authenticated endpoint goes through here, so a missing token fails before any network
     * traffic happens.
     */
    private fun authedRequestBuilder(context: Context, url: String): Request.Builder {
        val token = getToken(context)
        if (token.isBlank()) {
            throw IllegalStateException("")
        }
        return Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
    }

    /**
     * Picks one of three messages: blank body, a body that looks like HTML (leading "<" or
     * containing "<html"), or the plain fallback; for example, an HTTP 502 proxy page starting
     * with "<html" takes the second branch with the code appended.
     */
    private fun badJsonMessage(body: String, fallback: String, httpCode: Int? = null): String {
        val codePart = httpCode?.let { "（HTTP $it" } ?: ""
        val trimmed = body.trimStart()
        return when {
            body.isBlank() -> "$fallback：服务器没有返回数据$codePart"
            trimmed.startsWith("<", ignoreCase = true) || trimmed.contains("<html", ignoreCase = true) ->
                "${fallback}${codePart}，请稍后重试"
            else -> "${fallback}${codePart}"
        }
    }

    /**
     * Wraps JSON parse failures in IllegalStateException with a readable message. Register, login,
     * loginForce, me and resetPassword parse before checking the status, so a non-JSON error page
     * comes back as this message rather than as the server's error text.
     */
    private fun parseObject(body: String, fallback: String, httpCode: Int? = null): JSONObject =
        runCatching { JSONObject(body) }
            .getOrElse { throw IllegalStateException(badJsonMessage(body, fallback, httpCode)) }

    private fun parseArray(body: String, fallback: String, httpCode: Int? = null): JSONArray =
        runCatching { JSONArray(body) }
            .getOrElse { throw IllegalStateException(badJsonMessage(body, fallback, httpCode)) }

    /**
     * optString yields an empty string for a missing key, so both absent and blank "error" values
     * use the fallback.
     */
    private fun jsonError(json: JSONObject, fallback: String): String =
        json.optString("error").ifBlank { fallback }

    /**
     * Unlike jsonError this can throw: a body whose "code" is SESSION_REPLACED raises the server
     * message immediately instead of returning it. A body that is not JSON gets badJsonMessage
     * without an HTTP code, and a present but blank "error" still falls back.
     */
    private fun authErrorFallback(body: String, fallback: String): String {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return badJsonMessage(body, fallback)
        val error = json.optString("error", fallback)
        return when (json.optString("code")) {
            "SESSION_REPLACED" -> throw IllegalStateException(error)
            else -> error.ifBlank { fallback }
        }
    }

    /**
     * Needs no token. The returned token is only handed back to the caller, while getToken reads
     * only what is stored under "auth_token"; a missing userId or token comes back as 0 or an
     * empty string.
     */
    fun register(context: Context, username: String, password: String, secondaryPassword: String): RegisterResult {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("secondaryPassword", secondaryPassword)
            put("deviceId", getDeviceId(context))
        }
        val request = Request.Builder()
            .url("${BASE_URL}auth/register")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            val json = parseObject(responseBody, "", response.code)
            if (!response.isSuccessful) {
                throw IllegalStateException(jsonError(json, "${response.code}"))
            }

            return RegisterResult(
                userId = json.optLong("userId", 0L),
                username = json.optString("username", username),
                token = json.optString("token")
            )
        }
    }

    /**
     * The 409 SESSION_CONFLICT case is checked before the generic failure so the caller gets the
     * server's conflict message or a fixed default. The caller can then decide whether to retry
     * with loginForce.
     */
    fun login(context: Context, username: String, password: String): LoginResult {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("deviceId", getDeviceId(context))
        }
        val request = Request.Builder()
            .url("${BASE_URL}auth/login")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            val json = parseObject(responseBody, "", response.code)
            if (response.code == 409 && json.optString("code") == "SESSION_CONFLICT") {
                throw IllegalStateException(json.optString("error", "继续登录会退出之前设备"))
            }
            if (!response.isSuccessful) {
                throw IllegalStateException(jsonError(json, "${response.code}"))
            }

            return LoginResult(
                userId = json.optLong("userId", 0L),
                username = json.optString("username", username),
                token = json.optString("token")
            ).also {
                it.replacedPreviousDevice = json.optBoolean("replacedPreviousDevice", false)
            }
        }
    }

    /**
     * Same request as login plus "force": true, so there is no conflict branch; any non-2xx status
     * becomes a plain error.
     */
    fun loginForce(context: Context, username: String, password: String): LoginResult {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
            put("deviceId", getDeviceId(context))
            put("force", true)
        }
        val request = Request.Builder()
            .url("${BASE_URL}auth/login")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            val json = parseObject(responseBody, "", response.code)
            if (!response.isSuccessful) {
                throw IllegalStateException(jsonError(json, "${response.code}"))
            }

            return LoginResult(
                userId = json.optLong("userId", 0L),
                username = json.optString("username", username),
                token = json.optString("token")
            ).also {
                it.replacedPreviousDevice = json.optBoolean("replacedPreviousDevice", false)
            }
        }
    }

    /**
     * Both branches of the code check throw the same message. A successful response without
     * "userId" yields 0, so callers cannot tell a missing id from id 0.
     */
    fun me(context: Context): MeResult {
        val request = authedRequestBuilder(context, "${BASE_URL}auth/me")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            val json = parseObject(responseBody, "", response.code)
            if (!response.isSuccessful) {
                val message = jsonError(json, "登录已失效：HTTP ${response.code}")
                when (json.optString("code")) {
                    "SESSION_REPLACED" -> throw IllegalStateException(message)
                    else -> throw IllegalStateException(message)
                }
            }
            return MeResult(
                userId = json.optLong("userId", 0L),
                username = json.optString("username", "")
            )
        }
    }

    /**
     * A successful response body is never parsed; on failure the JSON "error" is read leniently
     * and an unparseable body falls back to a message with the HTTP status.
     */
    fun logout(context: Context) {
        val request = authedRequestBuilder(context, "${BASE_URL}auth/logout")
            .post("".toRequestBody())
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // runCatching turns a non-JSON body into null, and orEmpty then lets the
                // HTTP-status message be used instead.
                val message = runCatching { JSONObject(responseBody).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(if (message.isNotBlank()) message else "退出登录失败：HTTP ${response.code}")
            }
        }
    }

    /**
     * Unauthenticated; the secondary password given at register stands in for the login token
     * here.
     */
    fun resetPassword(username: String, secondaryPassword: String, newPassword: String) {
        val body = JSONObject().apply {
            put("username", username)
            put("secondaryPassword", secondaryPassword)
            put("newPassword", newPassword)
        }
        val request = Request.Builder()
            .url("${BASE_URL}auth/reset-password")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            val json = parseObject(responseBody, "", response.code)
            if (!response.isSuccessful) {
                throw IllegalStateException(jsonError(json, "${response.code}"))
            }
        }
    }

    /**
     * Checks the status before parsing, unlike the auth calls, so an error body only needs valid
     * JSON when it carries an "error" field. Missing response fields default to found=false and
     * mode "not_found".
     */
    fun probeScope(context: Context, url: String, scopeKeyword: String): ScopeProbeResult {
        val body = JSONObject().apply {
            put("url", url)
            put("scopeKeyword", scopeKeyword)
        }
        val request = authedRequestBuilder(context, "${BASE_URL}scope/probe")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(responseBody).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(
                    if (message.isNotBlank()) message else badJsonMessage(responseBody, "", response.code)
                )
            }
            val json = parseObject(responseBody, "", response.code)
            return ScopeProbeResult(
                found = json.optBoolean("found", false),
                mode = json.optString("mode", "not_found")
            )
        }
    }

    /**
     * Expects a top-level JSON array. Errors go through authErrorFallback so a replaced session
     * surfaces as its own exception, and each element is converted by taskFromJson.
     */
    fun fetchTasks(context: Context): List<MonitorTask> {
        val request = authedRequestBuilder(context, "${BASE_URL}tasks")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(authErrorFallback(body, "${response.code}"))
            }
            val array = parseArray(body, "", response.code)
            return buildList {
                for (index in 0 until array.length()) {
                    add(taskFromJson(array.getJSONObject(index)))
                }
            }
        }
    }

    /**
     * Chooses PUT to tasks/{id} when the task already has a server id, otherwise POST to tasks.
     * The reply must wrap the saved task in a "task" object, since getJSONObject throws if it is
     * absent.
     */
    fun saveTask(context: Context, task: MonitorTask): MonitorTask {
        val body = taskToJson(task)
        val isUpdate = task.serverTaskId != null
        val url = if (isUpdate) {
            "${BASE_URL}tasks/${task.serverTaskId}"
        } else {
            "${BASE_URL}tasks"
        }
        val request = authedRequestBuilder(context, url)
            .method(if (isUpdate) "PUT" else "POST", body.toString().toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(responseBody).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(
                    if (message.isNotBlank()) message else badJsonMessage(responseBody, "", response.code)
                )
            }

            val json = parseObject(responseBody, "", response.code)
            return taskFromJson(json.getJSONObject("task"))
        }
    }

    fun deleteTask(context: Context, task: MonitorTask) {
        // A task never synced has no server id, so deletion returns without any request and
        // reports no error.
        val serverTaskId = task.serverTaskId ?: return
        val request = authedRequestBuilder(context, "${BASE_URL}tasks/$serverTaskId")
            .delete()
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(responseBody).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(
                    if (message.isNotBlank()) message else badJsonMessage(responseBody, "", response.code)
                )
            }
        }
    }

    /**
     * Unlike deleteTask, a missing server id is an error here. The response returns the updated
     * task under "task", converted the same way as saveTask.
     */
    fun runTaskNow(context: Context, task: MonitorTask): MonitorTask {
        val serverTaskId = task.serverTaskId
            ?: throw IllegalStateException("任务尚未同步到服务器")
        val request = authedRequestBuilder(context, "${BASE_URL}tasks/$serverTaskId/run")
            .post("".toRequestBody())
            .build()
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(responseBody).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(
                    if (message.isNotBlank()) message else badJsonMessage(responseBody, "", response.code)
                )
            }

            val json = parseObject(responseBody, "", response.code)
            return taskFromJson(json.getJSONObject("task"))
        }
    }

    /**
     * Only alerts newer than sinceId are requested. The body must be an object with an "alerts"
     * array; missing per-alert fields become 0 or an empty string.
     */
    fun fetchAlerts(context: Context, sinceId: Long): List<RemoteAlert> {
        val request = authedRequestBuilder(
            context,
            "${BASE_URL}alerts?sinceId=$sinceId"
        ).get().build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(
                    if (message.isNotBlank()) message else badJsonMessage(body, "", response.code)
                )
            }

            val alerts = parseObject(body, "", response.code).getJSONArray("alerts")
            return buildList {
                for (index in 0 until alerts.length()) {
                    val item = alerts.getJSONObject(index)
                    add(
                        RemoteAlert(
                            id = item.optLong("id"),
                            taskId = item.optLong("taskId"),
                            taskName = item.optString("taskName"),
                            taskUrl = item.optString("taskUrl"),
                            signature = item.optString("signature"),
                            triggeredAt = item.optString("triggeredAt"),
                            payload = item.optString("payload")
                        )
                    )
                }
            }
        }
    }

    /**
     * Posts an empty body; success is judged only by the status code, and the body is read only
     * for an error message.
     */
    fun ackAlert(context: Context, alertId: Long) {
        val request = authedRequestBuilder(context, "${BASE_URL}alerts/$alertId/ack")
            .post("".toRequestBody())
            .build()

        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(
                    if (message.isNotBlank()) message else badJsonMessage(body, "", response.code)
                )
            }
        }
    }

    /** 登录态心跳检查：成功返回 true；会话失效时抛出异常，异常无消息时返回 false */
    fun heartbeat(context: Context): Boolean {
        // Reaches the server only with a stored token; authedRequestBuilder throws before the try
        // block otherwise, so that exception is not caught here.
        val request = authedRequestBuilder(context, "${BASE_URL}auth/heartbeat")
            .post("".toRequestBody())
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) return true
                val body = response.body?.string().orEmpty()
                // May itself throw when the body's code is SESSION_REPLACED; that exception is
                // then seen by the catch below.
                val message = authErrorFallback(body, "")
                if (body.contains("SESSION_REPLACED") || body.contains("")) {
                    throw IllegalStateException(message)
                }
                return false
            }
        } catch (error: Throwable) {
            if (error.message?.contains("SESSION_REPLACED") == true || error.message?.contains("") == true) {
                throw error
            }
            false
        }
    }

    /** 上报任务最近一次检查的状态和时间。 */
    fun reportCheckResult(context: Context, serverTaskId: Long, task: MonitorTask) {
        // lastCheckedAt is formatted in the server time zone, so a task never checked (0) is sent
        // as the epoch in that zone rather than being left out.
        val body = JSONObject().apply {
            put("status", task.lastStatus)
            put("lastCheckedAt", serverTimeFormatter.format(Date(task.lastCheckedAt)))
        }
        val request = authedRequestBuilder(context, "${BASE_URL}tasks/$serverTaskId/report")
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        // A non-2xx reply is only logged through MonitorDiagnostics and not thrown, though
        // IOExceptions from execute still reach the caller.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                MonitorDiagnostics.log(context, "${response.code}")
            }
        }
    }

    /**
     * Sends only the editable settings; id, sync state and check results are not included, and
     * scopeLevel is clamped to 1..10, e.g. 15 is sent as 10.
     */
    private fun taskToJson(task: MonitorTask): JSONObject {
        return JSONObject().apply {
            put("name", task.name)
            put("url", task.url)
            put("keywords", JSONArray(task.keywords))
            put("excludeKeywords", JSONArray(task.excludeKeywords))
            put("scopeKeyword", task.scopeKeyword)
            put("scopeLevel", task.scopeLevel.coerceIn(1, 10))
            put("checkMode", task.checkMode)
            put("intervalMinutes", task.intervalMinutes)
            put("enabled", task.enabled)
            put("repeatAlert", task.repeatAlert)
        }
    }

    /**
     * Both id and serverTaskId take the server's "id", so tasks coming from the server use the
     * server id locally as well. Missing fields default to scopeLevel 3, interval 5 minutes,
     * enabled true and lastCheckedAt 0, and syncState is always "synced".
     */
    private fun taskFromJson(json: JSONObject): MonitorTask {
        return MonitorTask(
            id = json.optLong("id"),
            serverTaskId = json.optLong("id"),
            name = json.optString("name"),
            url = json.optString("url"),
            keywords = json.optJSONArray("keywords")?.toStringList().orEmpty(),
            excludeKeywords = json.optJSONArray("excludeKeywords")?.toStringList().orEmpty(),
            scopeKeyword = json.optString("scopeKeyword"),
            scopeLevel = json.optInt("scopeLevel", 3).coerceIn(
                1,
                10
            ),
            checkMode = json.optString("checkMode", MonitorTask.CHECK_MODE_STATIC),
            intervalMinutes = json.optInt("intervalMinutes", 5),
            enabled = json.optBoolean("enabled", true),
            repeatAlert = json.optBoolean("repeatAlert", false),
            lastStatus = json.optString("lastStatus", ""),
            lastCheckedAt = parseServerTime(json.optString("lastCheckedAt")),
            lastTriggeredSignature = json.optString("lastTriggeredSignature"),
            syncState = "synced"
        )
    }

    /**
     * optString never throws on an index, so each element of the array produces one string in the
     * list.
     */
    private fun JSONArray.toStringList(): List<String> = buildList {
        for (index in 0 until this@toStringList.length()) {
            add(this@toStringList.optString(index))
        }
    }

    /**
     * A blank or unparseable value maps to 0L, the same value taskToJson sends as the epoch, so
     * "never checked" survives a round trip.
     */
    private fun parseServerTime(value: String): Long {
        if (value.isBlank()) {
            return 0L
        }
        return runCatching { serverTimeFormatter.parse(value)?.time ?: 0L }.getOrDefault(0L)
    }
}
