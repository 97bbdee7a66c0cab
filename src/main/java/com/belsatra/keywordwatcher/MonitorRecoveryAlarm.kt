/*
 * Keeps one pending recovery alarm that fires five minutes after each schedule call and sends
 * ACTION_RECOVERY_TICK to BootReceiver. schedule and cancel build the same broadcast
 * PendingIntent, with the same request code, component and action. Because of that, cancel matches
 * what schedule set, and each schedule call replaces the pending alarm instead of adding another.
 * The alarm fires once, so something must call schedule again, as the keep-alive job does on every
 * run.
 */
package com.belsatra.keywordwatcher

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object MonitorRecoveryAlarm {
    const val ACTION_RECOVERY_TICK = "com.belsatra.keywordwatcher.RECOVERY_TICK"

    /**
     * Used for the broadcast; the activity intent uses REQUEST_CODE + 1 so the two PendingIntents
     * never collide.
     */
    private const val REQUEST_CODE = 20051
    /** 恢复间隔，5 分钟 */
    private const val INTERVAL_MS = 5L * 60L * 1000L

    /**
     * 注册恢复闹钟
     */
    fun schedule(context: Context, reason: String) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pendingIntent = buildPendingIntent(appContext)
        // Wall-clock time, matching RTC_WAKEUP in the fallback; a call at 12:00:00 triggers at
        // 12:05:00.
        val triggerAtMillis = System.currentTimeMillis() + INTERVAL_MS

        // AlarmClockInfo needs an intent the system can open from the alarm display; here it opens
        // MainActivity.
        val showIntent = PendingIntent.getActivity(
            appContext,
            REQUEST_CODE + 1,
            Intent(appContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // If setAlarmClock throws, it falls back to an idle-permitted alarm; an exception from
        // that fallback is not caught and reaches the caller.
        runCatching {
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent),
                pendingIntent
            )
            MonitorDiagnostics.log(appContext, "已注册恢复闹钟（setAlarmClock）：$reason，5 分钟后检查")
        }.onFailure { error ->
            MonitorDiagnostics.log(appContext, "setAlarmClock 注册失败，改用普通闹钟：$reason", error)
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        }
    }

    /**
     * 取消恢复闹钟
     */
    fun cancel(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        alarmManager.cancel(buildPendingIntent(appContext))
        MonitorDiagnostics.log(appContext, "已取消恢复闹钟")
    }

    private fun buildPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, BootReceiver::class.java).apply {
            action = ACTION_RECOVERY_TICK
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
