/*
 * Matches a task when its name and URL, joined with "::", equal the key.
 */
package com.belsatra.keywordwatcher

internal class BuildAllLocalFinalMatcher(private val key: String) : (MonitorTask) -> Boolean {
    override fun invoke(task: MonitorTask): Boolean = "${task.name}::${task.url}" == key
}
