/*
 * Shows monitoring tasks in a RecyclerView: each MonitorTask becomes text rows, a colored status
 * line and controls whose events go back to the caller through the four constructor callbacks.
 * submitList replaces the whole backing list and redraws every row. moveItem reorders the list in
 * place during drag moves, and currentTasks returns a copy so the caller can save the new order.
 * Each bound row asks WebsiteSessionStore for the task's login state before choosing which status
 * text to show.
 */
package com.belsatra.keywordwatcher

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belsatra.keywordwatcher.databinding.ItemTaskBinding
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

class TaskAdapter(
    private val onToggle: (MonitorTask, Boolean) -> Unit,
    private val onCheckNow: (MonitorTask) -> Unit,
    private val onEdit: (MonitorTask) -> Unit,
    private val onDelete: (MonitorTask) -> Unit
) : RecyclerView.Adapter<TaskAdapter.TaskViewHolder>() {

    /**
     * Backing list owned by the adapter; callers change it only through submitList and moveItem.
     */
    private val items = mutableListOf<MonitorTask>()
    /**
     * Shared by all rows; formats timestamps as month-day and 24-hour time in the device locale.
     */
    private val formatter = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())

    fun submitList(tasks: List<MonitorTask>) {
        items.clear()
        items.addAll(tasks)
        // A full refresh is used because the new list is not diffed against the old one.
        notifyDataSetChanged()
    }

    /**
     * Both positions must be valid indices, or swap throws. A swap matches notifyItemMoved only
     * for adjacent positions, as in one drag step: moving 0 to 1 on [A,B,C] gives [B,A,C].
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        if (fromPosition == toPosition) return
        Collections.swap(items, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Returns a snapshot, so later moves do not change a list the caller already holds.
     */
    fun currentTasks(): List<MonitorTask> = items.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val binding = ItemTaskBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TaskViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        holder.bind(items[position])
    }

    /**
     * Builds a label followed by the status, and colors only the status part by its prefix: a
     * match prefix gets its own color, miss, missing-scope and login-related prefixes share a
     * second color, and anything else gets a neutral color.
     */
    private fun buildStatusText(status: String): CharSequence {
        return SpannableStringBuilder().apply {
            append("状态：")
            // Recorded after the label is appended, so the span covers only the status text.
            val start = length
            append(status)
            val color = when {
                status.startsWith("命中") -> Color.parseColor("#2E7D32")
                status.startsWith("未命中") || status.startsWith("范围不存在") -> Color.parseColor("#C62828")
                status.startsWith("网站登录") || status.startsWith("需要先登录") -> Color.parseColor("#C62828")
                else -> Color.parseColor("#666666")
            }
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing if text were inserted at its edges.
            setSpan(
                ForegroundColorSpan(color),
                start,
                length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    inner class TaskViewHolder(
        private val binding: ItemTaskBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Fills every view of the row from one task. Empty keyword lists and a blank scope fall
         * back to placeholder text, so no line is left empty.
         */
        fun bind(task: MonitorTask) {
            binding.taskNameText.text = task.name
            binding.urlText.text = "网址：${task.url}"
            val keywordsText = if (task.keywords.isNotEmpty()) {
                task.keywords.joinToString("、")
            } else {
                "未设置"
            }
            val excludeText = if (task.excludeKeywords.isNotEmpty()) {
                task.excludeKeywords.joinToString("、")
            } else {
                "无"
            }
            val scopeText = if (task.scopeKeyword.isNotBlank()) {
                "范围：${task.scopeKeyword}"
            } else {
                "范围：全页"
            }
            val accessText = if (task.requiresWebsiteLogin) {
                "访问：网页登录（本机）"
            } else {
                "访问：直接访问"
            }
            binding.keywordsText.text = "命中词：$keywordsText\n排除词：$excludeText\n$scopeText\n$accessText"
            // For tasks that need website login, the stored lastStatus is shown only while the
            // session is ACTIVE. An EXPIRED or PENDING session replaces it with a login prompt,
            // which buildStatusText colors like an error.
            val displayStatus = if (task.requiresWebsiteLogin) {
                when (WebsiteSessionStore.sessionState(binding.root.context, task.url)) {
                    WebsiteSessionStore.SessionState.ACTIVE -> task.lastStatus
                    WebsiteSessionStore.SessionState.EXPIRED -> "网站登录已失效，请重新登录"
                    WebsiteSessionStore.SessionState.PENDING -> "需要先登录网站"
                }
            } else {
                task.lastStatus
            }
            binding.statusText.text = buildStatusText(displayStatus)

            // A timestamp of zero or below means the task has never been checked.
            binding.lastCheckedText.text = if (task.lastCheckedAt > 0L) {
                "上次检查：${formatter.format(Date(task.lastCheckedAt))}"
            } else {
                "上次检查：未检测"
            }
            binding.intervalText.text = "间隔：${task.intervalMinutes}分钟"
            // Recycled holders still carry the previous task's listener, so it is cleared first;
            // otherwise setting isChecked would fire onToggle for the wrong task.
            binding.enabledSwitch.setOnCheckedChangeListener(null)
            binding.enabledSwitch.isChecked = task.enabled
            binding.enabledSwitch.setOnCheckedChangeListener { _, isChecked ->
                onToggle(task, isChecked)
            }
            // These lambdas capture this task, so each rebind replaces them with handlers for the
            // new one.
            binding.checkNowButton.setOnClickListener { onCheckNow(task) }
            binding.editButton.setOnClickListener { onEdit(task) }
            binding.deleteButton.setOnClickListener { onDelete(task) }
        }
    }
}
