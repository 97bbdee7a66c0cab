/*
 * Checks a task form against the live page before saving it. A probe task carrying the form's
 * content fields is validated on the IO dispatcher. Thrown errors and invalid results re-enable
 * the dialog's positive button and are reported by an alert or by an inline scope error. A valid
 * result, or one the user chooses to save anyway, goes to saveTaskFromDialog as a task marked
 * local.
 */
package com.belsatra.keywordwatcher

import android.view.View

import androidx.appcompat.app.AlertDialog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.validateAndSaveTask(
        existing: MonitorTask?, name: String, url: String, keywords: List<String>,
        scopeKeyword: String, scopeLevel: Int, checkMode: String, dialog: AlertDialog,
        websiteLoginSwitch: com.google.android.material.materialswitch.MaterialSwitch,
        repeatCheck: android.widget.CheckBox, enabledCheck: android.widget.CheckBox,
        excludeKeywords: List<String>, interval: Int,
        scopeErrorText: android.widget.TextView
    ) {
        // The probe checks what the form holds (URL, keywords, exclude words, scope, level and
        // check mode), on top of the existing task when there is one.
        val probeTask = (existing ?: MonitorTask(name = name, url = url, keywords = keywords)).copy(
            url = url, keywords = keywords, excludeKeywords = excludeKeywords,
            scopeKeyword = scopeKeyword, scopeLevel = scopeLevel, checkMode = checkMode
        )
        // runCatching turns a thrown validation error into a failed Result, so it can be shown to
        // the user instead of ending the coroutine.
        val probeResult = runCatching {
            withContext(Dispatchers.IO) { MonitorEngine.validateTaskContent(this@validateAndSaveTask, probeTask) }
        }
        // The screen's own cancellation (it closed) is passed on, not shown as a failed check.
        (probeResult.exceptionOrNull() as? CancellationException)?.let { throw it }
        // A thrown error is shown with its message, or with the fallback text when it has none,
        // and nothing is saved.
        if (probeResult.isFailure) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            val err = probeResult.exceptionOrNull()?.message ?: "探测失败"
            AlertDialog.Builder(this)
                .setTitle("校验失败").setMessage(err).setPositiveButton("确定", null).show()
            return
        }
        val probe = probeResult.getOrThrow()
        // Like the probe, this starts from the existing task, so fields the form does not edit are
        // kept.
        val task = existing ?: MonitorTask(name = name, url = url, keywords = keywords)
        // With the login switch off, a task that required website login resets to 未检测 and other
        // tasks keep their last status; new tasks and saves with the switch on start at 未检测.
        val status = if (!websiteLoginSwitch.isChecked) {
            if (existing?.requiresWebsiteLogin == true) "未检测" else existing?.lastStatus ?: "未检测"
        } else "未检测"
        val saved = task.copy(
            name = name, url = url, keywords = keywords, excludeKeywords = excludeKeywords,
            scopeKeyword = scopeKeyword, scopeLevel = scopeLevel, checkMode = checkMode, intervalMinutes = interval,
            enabled = enabledCheck.isChecked, repeatAlert = repeatCheck.isChecked,
            lastStatus = status, syncState = "local"
        )
        if (!probe.isValid) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            val msg = probe.message.ifBlank { "范围标识在该页面中未找到。页面需点击按钮才能显示的二级板块内内容无法检测，请检查填写内容" }
            // Blocked pages can still be saved, but only after the user confirms in a second
            // dialog.
            if (probe.canSaveAnyway) {
                AlertDialog.Builder(this@validateAndSaveTask)
                    .setTitle("目标网站拦截")
                    .setMessage("$msg\n\n仍然保存这个任务吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("仍然保存") { _, _ -> saveTaskFromDialog(saved, dialog) }
                    .show()
                return
            }
            // Scope-related messages appear under the scope field and the form dialog stays open,
            // so the user can correct it.
            if (msg.contains("范围") || msg.contains("未检测到范围")) {
                scopeErrorText.text = msg
                scopeErrorText.visibility = View.VISIBLE
                return
            } else {
                AlertDialog.Builder(this@validateAndSaveTask)
                    .setTitle("校验失败").setMessage(msg).setPositiveButton("确定", null).show()
                return
            }
        }
        saveTaskFromDialog(saved, dialog)
    }
