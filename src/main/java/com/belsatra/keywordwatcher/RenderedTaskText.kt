/*
 * Returns MonitorEngine.acquireRenderPermitAndFetch's text for the task unchanged.
 */
package com.belsatra.keywordwatcher

import android.content.Context

internal suspend fun fetchRenderedTaskText(context: Context, task: MonitorTask): String {
    return MonitorEngine.acquireRenderPermitAndFetch(context, task)
}
