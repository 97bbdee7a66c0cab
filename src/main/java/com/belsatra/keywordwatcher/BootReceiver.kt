package com.belsatra.keywordwatcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the recovery alarm's tick and boot completed, records the event and brings monitoring
 * back when tasks are enabled.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val appContext = context.applicationContext
        // A broadcast without an action is ignored.
        val action = intent.action ?: return
        if (action == MonitorRecoveryAlarm.ACTION_RECOVERY_TICK) {
            MonitorDiagnostics.markRecoveryAlarm(appContext, "恢复闹钟触发")
        } else {
            MonitorDiagnostics.markBootEvent(appContext, action)
        }
        // The stale check only changes the log text.
        val stale = MonitorDiagnostics.isMonitoringStale(appContext, MonitorService.RECOVERY_STALE_THRESHOLD_MS)
        MonitorDiagnostics.log(appContext, "收到广播：$action，监测链${if (stale) "已陈旧" else "正常"}")
        // The service state is synced for every action that got this far, whether or not the chain
        // was stale.
        MonitorService.syncServiceState(appContext, reason = "广播恢复：$action")
    }
}
