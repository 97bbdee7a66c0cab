/*
 * Persists the task list and the last seen alert id in one private SharedPreferences file, storing
 * all tasks as a single JSON array string under one key. loadTasks parses that string back into
 * MonitorTask objects, using defaults for missing fields. saveTasks serializes and writes the
 * whole list. updateTask and hasEnabledTasks are built on this full read, so each single-task
 * change rewrites the entire stored array. Read and write errors are logged through
 * MonitorDiagnostics, not thrown to the caller.
 */
package com.belsatra.keywordwatcher

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class TaskStore(context: Context) {
    /**
     * The application context is kept so the store does not hold a reference to an activity.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("keyword_watcher", Context.MODE_PRIVATE)

    private fun tasksKey(): String = KEY_TASKS

    private fun lastAlertIdKey(): String = KEY_LAST_ALERT_ID

    fun loadTasks(): MutableList<MonitorTask> {
        // When nothing has been stored yet, the method returns an empty list without logging.
        val raw = prefs.getString(tasksKey(), null) ?: return mutableListOf()
        // Any parse error, such as a non-array string or a non-object element, discards the whole
        // list: the error is logged and an empty list is returned.
        return runCatching {
            val array = JSONArray(raw)
            MutableList(array.length()) { index ->
                val item = array.getJSONObject(index)
                MonitorTask(
                    id = item.optLong("id"),
                    serverTaskId = item.optLong("serverTaskId").takeIf { it > 0L },
                    name = item.optString("name"),
                    url = item.optString("url"),
                    keywords = item.optJSONArray("keywords")?.toList() ?: emptyList(),
                    excludeKeywords = item.optJSONArray("excludeKeywords")?.toList() ?: emptyList(),
                    scopeKeyword = item.optString("scopeKeyword", ""),
                    scopeLevel = item.optInt("scopeLevel", 3).coerceIn(1, 10),
                    checkMode = item.optString("checkMode", MonitorTask.CHECK_MODE_STATIC),
                    intervalMinutes = item.optInt("intervalMinutes", 5),
                    enabled = item.optBoolean("enabled", true),
                    repeatAlert = item.optBoolean("repeatAlert", false),
                    lastStatus = item.optString("lastStatus", "未检测"),
                    lastCheckedAt = item.optLong("lastCheckedAt", 0L),
                    lastTriggeredSignature = item.optString("lastTriggeredSignature", ""),
                    syncState = item.optString("syncState", "local"),
                    lastRemoteAlertId = item.optLong("lastRemoteAlertId", 0L)
                )
            }
        }.onFailure { error ->
            MonitorDiagnostics.log(appContext, "读取任务数据失败，已回退为空列表", error)
        }.getOrDefault(mutableListOf())
    }

    /**
     * Errors are logged and swallowed; if serialization fails before the edit, the previously
     * stored string stays in place.
     */
    fun saveTasks(tasks: List<MonitorTask>) {
        runCatching {
            val array = JSONArray()
            tasks.forEach { task ->
                array.put(
                    JSONObject().apply {
                        put("id", task.id)
                        put("serverTaskId", task.serverTaskId ?: 0L)
                        put("name", task.name)
                        put("url", task.url)
                        put("keywords", JSONArray(task.keywords))
                        put("excludeKeywords", JSONArray(task.excludeKeywords))
                        put("scopeKeyword", task.scopeKeyword)
                        put("scopeLevel", task.scopeLevel.coerceIn(1, 10))
                        put("checkMode", task.checkMode)
                        put("intervalMinutes", task.intervalMinutes)
                        put("enabled", task.enabled)
                        put("repeatAlert", task.repeatAlert)
                        put("lastStatus", task.lastStatus)
                        put("lastCheckedAt", task.lastCheckedAt)
                        put("lastTriggeredSignature", task.lastTriggeredSignature)
                        put("syncState", task.syncState)
                        put("lastRemoteAlertId", task.lastRemoteAlertId)
                    }
                )
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following loadTasks already sees the new list.
            prefs.edit().putString(tasksKey(), array.toString()).apply()
        }.onFailure { error ->
            MonitorDiagnostics.log(appContext, "保存任务数据失败", error)
        }
    }

    fun clearTasks() {
        prefs.edit().remove(tasksKey()).apply()
    }

    fun clearTasksForUser(userId: Long) {
        clearTasks()
    }

    fun saveLastAlertId(alertId: Long) {
        prefs.edit().putLong(lastAlertIdKey(), alertId).apply()
    }

    fun loadLastAlertId(): Long {
        return prefs.getLong(lastAlertIdKey(), 0L)
    }

    fun clearLastAlertId() {
        prefs.edit().remove(lastAlertIdKey()).apply()
    }

    fun clearLastAlertIdForUser(userId: Long) {
        clearLastAlertId()
    }

    /**
     * Removes both stored keys: the task array and the last alert id.
     */
    fun clearAllForCurrentUser() {
        clearTasks()
        clearLastAlertId()
    }

    /**
     * Reads and parses the full stored list on every call.
     */
    fun hasEnabledTasks(): Boolean {
        return loadTasks().any { it.enabled }
    }

    /**
     * Replaces the first task with a matching id, or appends the task when no id matches, then
     * writes the whole list back.
     */
    fun updateTask(updatedTask: MonitorTask) {
        val tasks = loadTasks()
        val index = tasks.indexOfFirst { it.id == updatedTask.id }
        if (index >= 0) {
            tasks[index] = updatedTask
        } else {
            tasks.add(updatedTask)
        }
        saveTasks(tasks)
    }

    /**
     * Reads every element with optString, so the result has the same length as the array.
     */
    private fun JSONArray.toList(): List<String> {
        val result = mutableListOf<String>()
        for (index in 0 until length()) {
            result += optString(index)
        }
        return result
    }

    companion object {
        private const val KEY_TASKS = "tasks"
        private const val KEY_LAST_ALERT_ID = "last_alert_id"
    }
}
