/*
 * Logs out, clears stored login state, then refreshes the login button and screen on the main
 * thread.
 */
package com.belsatra.keywordwatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.logoutAndClearLogin() {
        // Errors from the server call are caught, so local login state is still cleared.
        runCatching { withContext(Dispatchers.IO) { ServerApi.logout(this@logoutAndClearLogin) } }
        clearLoginStateOnly()
        withContext(Dispatchers.Main) {
            updateLoginButton()
            refreshUi()
            toast("已放弃同步并退出登录，本地任务保留")
        }
    }
