/*
 * Creates the app's three notification channels and posts its notifications: the ongoing one for
 * the background monitor, per-task hit and website-login alerts, and a prompt that opens the
 * battery-optimization exemption screen. Each posting path calls ensureChannels first, so on
 * Android 8 and later the channel exists before anything is sent to it. Hit alerts may also play
 * the default notification sound, switched by a boolean in the shared preferences file
 * "keyword_watcher", the same file MainActivity uses for its login keys.
 */
package com.belsatra.keywordwatcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Notification channels, the service and alert notifications, and the stored ringtone setting.
 */
object AlertHelper {
    private const val CHANNEL_SERVICE = "monitor_service"
    private const val CHANNEL_HIT = "keyword_hit"
    private const val CHANNEL_NOTICE = "monitor_notice"
    private const val KEY_RINGTONE_ENABLED = "ringtone_enabled"

    /**
     * Returns early below Android 8, where channels do not exist. Calling it again with the same
     * ids does not duplicate channels, and the platform keeps an existing channel's importance, so
     * changing these levels later does not reach installed copies.
     */
    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_SERVICE, "后台监测", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_HIT, "命中提醒", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_NOTICE, "运行提示", NotificationManager.IMPORTANCE_DEFAULT)
            )
        )
    }

    /**
     * Ongoing so it cannot be swiped away, on the low-importance channel so it stays quiet, and
     * tapping it opens MainActivity.
     */
    fun buildServiceNotification(context: Context): Notification =
        NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("关键词监测运行中")
            .setContentText("正在后台定时检测网页")
            .setOngoing(true)
            .setContentIntent(openMainIntent(context))
            .build()

    fun notifyHit(context: Context, task: MonitorTask) {
        notify(context, "hit", task, CHANNEL_HIT, "命中：${task.name}", task.lastStatus)
        // Sound defaults to on while the preference has never been written; a playback failure is
        // only logged and leaves the posted notification in place.
        if (isRingtoneEnabled(context)) {
            runCatching {
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
            }.onFailure { MonitorDiagnostics.log(context, "播放提示音失败", it) }
        }
    }

    fun notifyWebsiteLoginRequired(context: Context, task: MonitorTask) {
        notify(context, "website_login", task, CHANNEL_NOTICE, "需要登录网站：${task.name}", task.lastStatus)
    }

    fun notifyBatteryOptimizationNeeded(context: Context) {
        ensureChannels(context)
        // The package: URI points the exemption screen at this app, and request code 2 keeps this
        // PendingIntent separate from the one openMainIntent creates with code 1.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        val notification = NotificationCompat.Builder(context, CHANNEL_NOTICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("建议关闭电池优化")
            .setContentText("点此将关键词监测设为不受限制，后台检测更稳定")
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        // The fixed tag and id make a repeated prompt replace the earlier one instead of stacking;
        // a failure here is not logged.
        runCatching { NotificationManagerCompat.from(context).notify("battery", 0, notification) }
    }

    fun isRingtoneEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RINGTONE_ENABLED, true)

    fun setRingtoneEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RINGTONE_ENABLED, enabled).apply()
    }

    private fun notify(context: Context, tag: String, task: MonitorTask, channel: String, title: String, text: String) {
        ensureChannels(context)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openMainIntent(context))
            .build()
        // Tag plus the hash of the task id identify the notification, so a later hit for the same
        // task replaces its earlier alert, while that task's hit and login alerts coexist under
        // their different tags. Any posting failure is logged with the title.
        runCatching { NotificationManagerCompat.from(context).notify(tag, task.id.hashCode(), notification) }
            .onFailure { MonitorDiagnostics.log(context, "发送通知失败：$title", it) }
    }

    /**
     * Every caller gets request code 1 with an equal Intent, so they share one PendingIntent;
     * CLEAR_TOP brings an existing MainActivity forward instead of stacking another.
     */
    private fun openMainIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context, 1,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("keyword_watcher", Context.MODE_PRIVATE)
}
