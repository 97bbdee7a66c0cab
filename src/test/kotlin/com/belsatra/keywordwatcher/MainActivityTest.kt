package com.belsatra.keywordwatcher

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belsatra.keywordwatcher.TestHost.url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun addTaskThroughDialogSavesAndLists() {
        val server = TestHost.servePages(mapOf("/news" to (200 to "<html><body><p>最新公告</p><p>招聘 信息</p></body></html>")))
        val activity = TestHost.launchMain().get()
        assertEquals(View.VISIBLE, activity.binding.emptyText.visibility)

        activity.binding.addTaskButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextView>(R.id.nameInput)!!.text = "公告"
        dialog.findViewById<TextView>(R.id.urlInput)!!.text = server.url("/news")
        dialog.findViewById<TextView>(R.id.keywordsInput)!!.text = " 招聘 \n\n"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        TestHost.waitUntil { TaskStore(activity).loadTasks().isNotEmpty() }
        val saved = TaskStore(activity).loadTasks().single()
        assertEquals(listOf("招聘"), saved.keywords)
        assertEquals(View.GONE, activity.binding.emptyText.visibility)
        assertTrue(!dialog.isShowing)
        server.stop(0)
    }
}
