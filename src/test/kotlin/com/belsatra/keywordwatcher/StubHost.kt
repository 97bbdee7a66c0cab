package com.belsatra.keywordwatcher

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.json.JSONObject
import stubs.StubServer

/** Runs stubs/StubServer in-process and points the app's URL settings at it; also plays another device. */
class StubHost {
    val stub: StubServer = StubServer.start(0)
    val base = "http://127.0.0.1:${stub.http.address.port}"

    init {
        System.setProperty("keywordwatcher.serverBase", "$base/jc/svc/api/")
        System.setProperty("keywordwatcher.statsUrl", "$base/jc/api/client/report")
        System.setProperty("keywordwatcher.updateUrl", "$base/jc/update/version.json")
    }

    fun stop() {
        listOf("serverBase", "statsUrl", "updateUrl").forEach { System.clearProperty("keywordwatcher.$it") }
        stub.http.stop(0)
    }

    /** A call from another device or client straight to the stub: returns (status, body). */
    fun call(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val request = HttpRequest.newBuilder(URI.create("$base/jc/svc/api/$path"))
            .method(method, HttpRequest.BodyPublishers.ofString(body?.toString() ?: ""))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        val text = response.body()
        return response.statusCode() to JSONObject(if (text.startsWith("[")) "{\"list\":$text}" else text)
    }

    fun registerOtherDevice(user: String, password: String = "pass1"): String =
        call("POST", "auth/register", JSONObject(mapOf("username" to user, "password" to password,
            "secondaryPassword" to "123456", "deviceId" to "phone-b"))).second.getString("token")

    companion object {
        fun walk(view: View): List<View> =
            listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { walk(view.getChildAt(it)) } else emptyList()

        inline fun <reified T : View> viewsIn(dialog: Dialog): List<T> = walk(dialog.window!!.decorView).filterIsInstance<T>()

        /** The login dialog's inputs, in order: username, password, secondary password. */
        fun inputs(dialog: Dialog): List<EditText> = viewsIn(dialog)
    }
}
