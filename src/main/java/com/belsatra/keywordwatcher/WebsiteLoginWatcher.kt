/*
 * Watches the URL field and, after each edit, refreshes the website-login row while the login
 * switch is on. Edits made while the switch is off are ignored. The before-change and on-change
 * callbacks do nothing, so all work runs once the edit has been applied.
 */
package com.belsatra.keywordwatcher

import android.text.Editable
import android.text.TextWatcher

class WebsiteLoginWatcher(
        private val websiteLoginSwitch: com.google.android.material.materialswitch.MaterialSwitch,
        private val websiteLoginRow: android.widget.LinearLayout,
        private val activity: MainActivity,
        private val websiteLoginStatusText: android.widget.TextView,
        private val websiteLoginButton: android.widget.Button,
        private val urlInput: android.widget.EditText
    ) : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // The switch is read on every edit, so turning it off stops the refreshes without
            // removing the watcher.
            if (websiteLoginSwitch.isChecked) {
                MainActivity.refreshWebsiteLoginRow(websiteLoginRow, websiteLoginSwitch, activity, websiteLoginStatusText, websiteLoginButton, urlInput)
            }
        }
    }
