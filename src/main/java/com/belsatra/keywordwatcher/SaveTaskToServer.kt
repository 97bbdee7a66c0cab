/*
 * Calls ServerApi.saveTask without suspending and returns the task that call returns.
 */
package com.belsatra.keywordwatcher

internal fun MainActivity.saveTaskToServer(task: MonitorTask): MonitorTask {
    return ServerApi.saveTask(this, task)
}
