package com.belsatra.keywordwatcher

// ---------- 会话检查 ----------
internal suspend fun checkSession(activity: MainActivity): ServerApi.MeResult =
    ServerApi.me(activity)
