package com.belsatra.keywordwatcher

// ---------- 远端 API 封装 ----------
internal suspend fun fetchRemoteTasks(activity: MainActivity): List<MonitorTask> =
    ServerApi.fetchTasks(activity)
