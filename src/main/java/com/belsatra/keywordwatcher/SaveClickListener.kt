/*
 * Connects the task dialog's save button to MainActivity.onTaskDialogSaveClick. At construction
 * the listener captures the dialog, the task and every input, switch, check box and label. On each
 * click it passes all of them, plus the clicked view, to that handler.
 */
package com.belsatra.keywordwatcher

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.materialswitch.MaterialSwitch

/**
 * Stores the views themselves, not their text, so anything read from them reflects their state at
 * click time.
 */
class SaveClickListener(
    private val urlPrefix: TextView,
    private val keywordsInput: EditText,
    private val urlInput: EditText,
    private val activity: MainActivity,
    private val websiteLoginSwitch: MaterialSwitch,
    private val scopeErrorText: TextView,
    private val saveButton: Button,
    private val intervalInput: EditText,
    private val nameInput: EditText,
    private val scopeLevelInput: EditText,
    private val scopeInput: EditText,
    private val excludeKeywordsInput: EditText,
    private val dialog: AlertDialog,
    private val task: MonitorTask,
    private val enabledCheck: CheckBox,
    private val repeatAlertCheck: CheckBox
) : View.OnClickListener {
    /**
     * Arguments must follow the handler's parameter order exactly, because several are EditText
     * and a swap would still compile.
     */
    override fun onClick(view: View) {
        // Hands the click with all captured dialog views to MainActivity's handler.
        MainActivity.onTaskDialogSaveClick(
            urlPrefix, keywordsInput, urlInput, activity, websiteLoginSwitch, scopeErrorText, saveButton,
            intervalInput, nameInput, scopeLevelInput, scopeInput, excludeKeywordsInput, dialog, task,
            enabledCheck, repeatAlertCheck, view
        )
    }
}
