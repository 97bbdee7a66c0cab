package com.belsatra.keywordwatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Delete the task on the server off the main thread; failures are only logged.
internal suspend fun MainActivity.deleteTaskFromServerSafely(task: MonitorTask) {
    runCatching {
        withContext(Dispatchers.IO) {
            // The label is needed because inside withContext, plain this is the coroutine scope,
            // not MainActivity.
            ServerApi.deleteTask(this@deleteTaskFromServerSafely, task)
        }
    }.onFailure { error ->
        MonitorDiagnostics.log(this, "从服务器删除任务失败", error)
    }
}
