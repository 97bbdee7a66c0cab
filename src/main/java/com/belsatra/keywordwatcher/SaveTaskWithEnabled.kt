/*
 * Saves a local copy of the task with only its enabled flag changed.
 */
package com.belsatra.keywordwatcher

fun MainActivity.saveTaskWithEnabled(task: MonitorTask, enabled: Boolean) {
        saveTaskLocal(task.copy(enabled = enabled))
    }
