/*
 * Drives a settings screen whose rows toggle the alert ringtone, open battery optimization
 * settings, show, copy, clear and share diagnostic logs, and check for and install app updates.
 * onCreate binds the rows, then starts an update check that fetches a JSON document on the IO
 * dispatcher and stores the remote version code and APK URL in fields. The update row reads those
 * fields to decide between re-checking, reporting up to date or starting a download. The download
 * runs in a lifecycle coroutine held in downloadJob, which the progress dialog's cancel button,
 * the copy loop and onDestroy all consult. On success it hands the file to the system installer.
 */
package com.belsatra.keywordwatcher

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.belsatra.keywordwatcher.databinding.ActivitySettingsBinding

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    /**
     * Dialogs are kept in fields so a new one can replace an open one and onDestroy can dismiss
     * any still showing.
     */
    private var progressDialog: AlertDialog? = null
    private var recentLogsDialog: AlertDialog? = null
    /**
     * Shared by startInAppUpdate, the progress dialog's cancel button, the download loop's
     * cancellation check and onDestroy.
     */
    private var downloadJob: Job? = null
    /**
     * A JVM system property of this name overrides the built-in address used by fetchUpdateInfo.
     */
    private val updateUrl = System.getProperty("keywordwatcher.updateUrl", "https://www.vendor.example/jc/update/version.json")
    private var latestApkUrl: String? = null
    private var latestVersionName: String? = null
    /**
     * Zero means no remote info yet; loadVersionInfo resets it to this before each check.
     */
    private var latestVersionCode: Int = 0
    private var currentVersionName: String = "1.0"
    private var currentVersionCode: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        bindRows()
        bindRingtoneSetting()
        loadVersionInfo()
        refreshBatteryOptimizationState()
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume so the status reflects any change made in system settings the
        // user just returned from.
        refreshBatteryOptimizationState()
    }

    override fun onDestroy() {
        downloadJob?.cancel()
        progressDialog?.dismiss()
        recentLogsDialog?.dismiss()
        super.onDestroy()
    }

    private fun bindRows() {
        binding.backButton.setOnClickListener { finish() }

        binding.aboutCard.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("关于我们")
                .setMessage("官网：www.vendor.example")
                .setPositiveButton("确定", null)
                .show()
        }

        binding.updateCard.setOnClickListener {
            val apkUrl = latestApkUrl
            // A blank URL means the check has not finished, failed, or the JSON had neither
            // "apkUrl" nor "apk_url", so tapping retries the check instead of downloading.
            if (apkUrl.isNullOrBlank()) {
                loadVersionInfo()
                return@setOnClickListener
            }
            // Compares numeric version codes only. A remote code equal to the installed one, or
            // missing (it then defaults to the current code), counts as up to date.
            if (latestVersionCode <= currentVersionCode) {
                Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startInAppUpdate(apkUrl)
        }

        binding.batteryCard.setOnClickListener {
            openBatteryOptimizationSettings()
        }

        binding.logCard.setOnClickListener {
            showRecentLogs()
        }
    }

    private fun bindRingtoneSetting() {
        binding.ringtoneSwitch.isChecked = AlertHelper.isRingtoneEnabled(this)
        binding.ringtoneSwitch.setOnCheckedChangeListener { _, isChecked ->
            AlertHelper.setRingtoneEnabled(this, isChecked)
        }
        binding.ringtoneCard.setOnClickListener {
            // Toggling the switch fires its change listener, so tapping the card persists the
            // setting the same way as tapping the switch.
            binding.ringtoneSwitch.toggle()
        }
    }

    private fun loadVersionInfo() {
        currentVersionName = getCurrentVersionName()
        currentVersionCode = getCurrentVersionCode()
        binding.currentVersionText.text = "当前版本：v$currentVersionName"
        binding.latestVersionText.text = "发现新版本：检查中..."
        binding.latestVersionText.setTextColor(Color.parseColor("#9E9E9E"))
        // Cleared before the request so the update row cannot act on stale data while the new
        // check is in flight.
        latestApkUrl = null
        latestVersionName = null
        latestVersionCode = 0

        lifecycleScope.launch {
            val updateInfo = withContext(Dispatchers.IO) { fetchUpdateInfo() }
            if (updateInfo == null) {
                binding.latestVersionText.text = "发现新版本：获取失败"
                return@launch
            }
            // Name falls back from "versionName" to "version" to the installed name. For example,
            // JSON with only "version":"2.1" displays v2.1.
            val versionName = updateInfo.optString("versionName").ifBlank { updateInfo.optString("version") }.ifBlank { currentVersionName }
            val versionCode = updateInfo.optInt("versionCode", currentVersionCode)
            latestVersionName = versionName
            latestVersionCode = versionCode
            // The URL is stored even when the version is not newer; the update row's version-code
            // check then blocks the download.
            latestApkUrl = updateInfo.optString("apkUrl").ifBlank { updateInfo.optString("apk_url") }
            if (versionCode > currentVersionCode) {
                binding.latestVersionText.text = "发现新版本：v$versionName"
                binding.latestVersionText.setTextColor(Color.parseColor("#2E7D32"))
            } else {
                binding.latestVersionText.text = "当前已是最新版本：v$currentVersionName"
                binding.latestVersionText.setTextColor(Color.parseColor("#B8AFBF"))
            }
        }
    }

    private fun refreshBatteryOptimizationState() {
        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager
        val ignoring = powerManager?.isIgnoringBatteryOptimizations(packageName) == true
        binding.batteryStatusText.text = if (ignoring) {
            "当前状态：已优化，运行更稳"
        } else {
            "当前状态：仍可能被系统省电限制，建议点这里设为不受限制"
        }
        binding.batteryStatusText.setTextColor(
            Color.parseColor(if (ignoring) "#2E7D32" else "#C62828")
        )
    }

    private fun openBatteryOptimizationSettings() {
        val directIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // Try the per-app request first, then the general battery optimization list
        val opened = runCatching { startActivity(directIntent) }.isSuccess
            || runCatching { startActivity(fallbackIntent) }.isSuccess
        if (!opened) {
            Toast.makeText(this, "打开电池优化设置失败，请手动在系统设置里改成不受限制", Toast.LENGTH_LONG).show()
        }
    }

    private fun showRecentLogs() {
        val logs = MonitorDiagnostics.readRecent(this)
        val padding = (20 * resources.displayMetrics.density).toInt()
        val spacing = (12 * resources.displayMetrics.density).toInt()
        // Any previous log dialog is closed first, so the clear action can re-open a fresh dialog
        // showing the emptied log.
        recentLogsDialog?.dismiss()
        val logView = TextView(this).apply {
            text = logs
            textSize = 14f
            setTextIsSelectable(true)
        }
        val scrollView = ScrollView(this).apply {
            addView(
                logView,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        val buttonRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val copyButton = createActionButton(this, spacing, "复制") {
            copyLogsToClipboard(logs)
        }
        val clearButton = createActionButton(this, spacing, "清空") {
            MonitorDiagnostics.clear(this)
            Toast.makeText(this, "运行日志已清空", Toast.LENGTH_SHORT).show()
            recentLogsDialog?.dismiss()
            showRecentLogs()
        }
        val exportButton = createActionButton(this, spacing, "导出") {
            exportRawLogs()
        }
        val closeButton = createActionButton(this, spacing, "返回") {
            recentLogsDialog?.dismiss()
        }.apply {
            (layoutParams as LinearLayout.LayoutParams).marginEnd = 0
        }
        buttonRow.addView(copyButton)
        buttonRow.addView(clearButton)
        buttonRow.addView(exportButton)
        buttonRow.addView(closeButton)

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding / 2)
            // Zero height with weight 1 lets the scroll area take the space left after the button
            // row, keeping the buttons visible however long the log is.
            addView(
                scrollView,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            addView(
                buttonRow,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = padding
                }
            )
        }

        recentLogsDialog = AlertDialog.Builder(this)
            .setTitle("运行日志")
            .setView(content)
            .setCancelable(true)
            .show()
    }

    private fun createActionButton(
        activity: SettingsActivity,
        spacing: Int,
        text: String,
        onClick: () -> Unit
    ): Button {
        return Button(activity).apply {
            this.text = text
            isAllCaps = false
            // Zero width with weight 1 gives every button in the row an equal share of the width.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginEnd = spacing
            }
            setOnClickListener { onClick() }
        }
    }

    private fun copyLogsToClipboard(logs: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        if (clipboard == null) {
            Toast.makeText(this, "复制失败：系统剪贴板不可用", Toast.LENGTH_SHORT).show()
            return
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("最近运行日志", logs))
        Toast.makeText(this, "运行日志已复制", Toast.LENGTH_SHORT).show()
    }

    private fun exportRawLogs() {
        runCatching {
            val exportedFile = MonitorDiagnostics.exportRawLog(this)
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the failure toast shows the exception message.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", exportedFile)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, exportedFile.name)
                // Grants the receiving app read access to the content URI; without it the share
                // target cannot open the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "导出原始日志"))
            Toast.makeText(this, "原始日志已准备好，可直接分享", Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            Toast.makeText(this, "导出原始日志失败：${error.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
        }
    }

    private fun startInAppUpdate(apkUrl: String) {
        // Any earlier download is cancelled first, so only one job writes to the shared target
        // file.
        downloadJob?.cancel()
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (storageDir == null) {
            Toast.makeText(this, "存储不可用，无法下载更新", Toast.LENGTH_LONG).show()
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_update_progress, null)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        val progressText = dialogView.findViewById<TextView>(R.id.progressText)
        progressDialog?.dismiss()
        progressDialog = AlertDialog.Builder(this)
            .setTitle("更新版本")
            .setView(dialogView)
            .setNegativeButton("取消") { _, _ ->
                downloadJob?.cancel()
            }
            .setCancelable(false)
            .show()

        // A fixed file name means each download overwrites the previous one; any leftover copy is
        // deleted before writing.
        val apkFile = File(storageDir, "keywordwatcher-update.apk")
        if (apkFile.exists()) {
            apkFile.delete()
        }

        downloadJob = lifecycleScope.launch {
            val downloadResult = withContext(Dispatchers.IO) {
                downloadApkWithProgress(apkUrl, apkFile) { progress, text ->
                    runOnUiThread {
                        progressBar.progress = progress
                        progressText.text = text
                    }
                }
            }
            // If downloadJob was cancelled, withContext throws on return and the code from here on
            // does not run.
            progressDialog?.dismiss()
            progressDialog = null

            if (downloadResult.isSuccess) {
                Toast.makeText(this@SettingsActivity, "下载完成，开始安装", Toast.LENGTH_SHORT).show()
                installApk(apkFile)
            } else {
                val message = when (val error = downloadResult.exceptionOrNull()) {
                    is SocketTimeoutException -> "下载超时，请检查网络后重试"
                    is IOException -> "网络连接失败，请检查网络后重试"
                    else -> error?.message?.takeIf { it.isNotBlank() } ?: "下载失败，请稍后重试"
                }
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle("下载失败")
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .show()
            }
        }
    }

    private fun downloadApkWithProgress(
        apkUrl: String,
        targetFile: File,
        onProgress: (progress: Int, text: String) -> Unit
    ): Result<Unit> {
        // Kept outside so the connection is released on every path: failure, cancel or success.
        var opened: HttpURLConnection? = null
        return runCatching {
            val connection = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                opened = this
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
                connect()
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // Throws an IllegalStateException carrying the status code; runCatching turns it
                // into a failed Result.
                error("下载失败：${connection.responseCode}")
            }

            // Negative when the server sends no length, which selects the kilobyte-count progress
            // text below.
            val totalSize = connection.contentLengthLong
            connection.inputStream.buffered().use { input ->
                targetFile.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var downloaded = 0L
                    var bytesRead: Int
                    while (true) {
                        bytesRead = input.read(buffer)
                        if (bytesRead == -1) break
                        // Abort once the download job has been cancelled
                        if (downloadJob?.isActive == false) {
                            error("已取消下载")
                        }
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        if (totalSize > 0) {
                            // Multiplying before dividing keeps integer precision. For example,
                            // 500,000 of 2,000,000 bytes gives 50,000,000 / 2,000,000 = 25.
                            val progress = ((downloaded * 100) / totalSize).toInt().coerceIn(0, 100)
                            onProgress(progress, "正在下载：$progress%")
                        } else {
                            // Without a known length the bar stays at 0. For example, 51,200 bytes
                            // downloaded reads as 50 KB.
                            onProgress(0, "正在下载：${downloaded / 1024} KB")
                        }
                    }
                    output.flush()
                }
            }
        }.also { opened?.disconnect() }
    }

    private fun installApk(apkFile: File) {
        val apkUri = FileProvider.getUriForFile(
            this,
            "$packageName.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK lets the installer activity start in its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the package installer open the FileProvider URI, since it cannot
            // access this app's files directly.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    private fun getCurrentVersionName(): String {
        return try {
            // Falls back to "1.0" when versionName is null or the package lookup throws.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (_: Exception) {
            "1.0"
        }
    }

    private fun getCurrentVersionCode(): Int {
        return try {
            val info = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Takes the low 32 bits of the long code from API 28 on, while older releases use
                // the deprecated int field. A lookup failure yields 1.
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } catch (_: Exception) {
            1
        }
    }

    private fun fetchUpdateInfo(): JSONObject? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(updateUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }
            // The return inside try still runs the finally block, so the connection is
            // disconnected on this path too.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }
            // Lines are joined with no separator, which JSON parsing tolerates because line breaks
            // are only whitespace between tokens.
            val text = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                reader.lineSequence().joinToString("")
            }
            JSONObject(text)
        } catch (_: Exception) {
            // Network, parse and status failures all become null, which loadVersionInfo shows as a
            // failed check.
            null
        } finally {
            connection?.disconnect()
        }
    }
}
