/*
 * Suspends while MonitorEngine.check runs on the task, then returns its result.
 */
package com.belsatra.keywordwatcher

internal suspend fun checkTask(activity: MainActivity, task: MonitorTask): MonitorTask {
    return MonitorEngine.check(activity, task)
}
