/*
 * Acts as a task-list callback that applies and pushes each delivered list from a coroutine in the
 * activity's lifecycle scope.
 */
package com.belsatra.keywordwatcher

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class ApplySyncCallback(
    private val activity: MainActivity,
    private val showToast: Boolean
) : (List<MonitorTask>) -> Unit {
    override fun invoke(finalList: List<MonitorTask>) {
        // The coroutine is cancelled when the activity's lifecycle is destroyed.
        activity.lifecycleScope.launch {
            activity.applySyncResultAndPush(finalList, showToast)
        }
    }
}
