package com.belsatra.keywordwatcher

// Push the task to the server and return the server's copy.
internal suspend fun MainActivity.saveSyncedTask(
    task: MonitorTask
): MonitorTask {
    // Caller should keep the returned task, not the one passed in.
    return ServerApi.saveTask(this, task)
}
