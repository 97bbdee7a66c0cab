/*
 * Runs the task list screen: it shows stored tasks, lets the user add, edit, reorder, check,
 * toggle and delete them, and handles account login, registration and logout. Saving or deleting a
 * task writes TaskStore first, then calls MonitorService.syncServiceState so background monitoring
 * follows the stored list, and any server call comes after that local step. After login,
 * syncAfterLogin merges server and local tasks, asking through a conflict dialog when tasks with
 * the same name and URL differ, and applySyncResultAndPush stores the result and uploads each
 * task. The list is redrawn from storage by refreshUi, also whenever a tasks-updated broadcast
 * arrives.
 */
package com.belsatra.keywordwatcher

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belsatra.keywordwatcher.databinding.ActivityMainBinding
import com.belsatra.keywordwatcher.databinding.DialogConflictResolutionBinding
import com.belsatra.keywordwatcher.databinding.DialogTaskBinding
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Values stored per conflict in choiceMap, in the same order as the three buttons: the
         * first keeps the local copy, the second the server's, the third both.
         */
        private const val CHOICE_LOCAL = "local"
        private const val CHOICE_REMOTE = "remote"
        private const val CHOICE_BOTH = "both"
        private const val KEY_CHOICE = "choice"

        /** Reads the task dialog's fields, refuses an incomplete form, then validates and saves. */
        fun onTaskDialogSaveClick(
            urlPrefix: TextView, keywordsInput: EditText, urlInput: EditText, activity: MainActivity,
            websiteLoginSwitch: MaterialSwitch, scopeErrorText: TextView, saveButton: Button,
            intervalInput: EditText, nameInput: EditText, scopeLevelInput: EditText,
            scopeInput: EditText, excludeKeywordsInput: EditText, dialog: AlertDialog,
            task: MonitorTask, enabledCheck: CheckBox, repeatAlertCheck: CheckBox, view: View
        ) {
            // The name goes through CollapseWhitespace while the URL is only trimmed; both keyword
            // fields are split per line, each line mapped by TrimLine and filtered by
            // NonBlankLine.
            val name = CollapseWhitespace(nameInput.text.toString())
            val url = urlInput.text.toString().trim()
            val keywords = keywordsInput.text.toString().lines().map(TrimLine).filter(NonBlankLine)
            val excludeKeywords = excludeKeywordsInput.text.toString().lines().map(TrimLine).filter(NonBlankLine)
            // Checks run in order and only the first failure is shown; a task needs a name, a URL
            // and at least one word of either kind, so a task with only exclude words passes.
            val refusal = when {
                name.isBlank() -> "请填写任务名称"
                url.isBlank() -> "请填写${urlPrefix.text}"
                keywords.isEmpty() && excludeKeywords.isEmpty() -> "请至少填写一个命中词或排除词"
                else -> null
            }
            if (refusal != null) {
                activity.toast(refusal)
                return
            }
            // Out-of-range values are clamped and unparsable ones fall back: scope level "12"
            // becomes 10, "0" becomes 1 and "abc" becomes 3; interval "0" becomes 1 and a blank
            // field becomes 5 minutes.
            val scopeLevel = scopeLevelInput.text.toString().trim().toIntOrNull()?.coerceIn(1, 10) ?: 3
            val interval = intervalInput.text.toString().trim().toIntOrNull()?.coerceAtLeast(1) ?: 5
            val checkMode = if (websiteLoginSwitch.isChecked) {
                MonitorTask.CHECK_MODE_AUTHENTICATED_LOCAL
            } else {
                MonitorTask.CHECK_MODE_STATIC
            }
            scopeErrorText.visibility = View.GONE
            // Disabled before the asynchronous validation starts, so a second tap cannot launch a
            // second save while the first is running.
            saveButton.isEnabled = false
            // The stored task sharing task.id, or null when the store holds no task with that id.
            val existing = TaskStore(activity).loadTasks().firstOrNull { it.id == task.id }
            activity.lifecycleScope.launch {
                activity.validateAndSaveTask(
                    existing, name, url, keywords, CollapseWhitespace(scopeInput.text.toString()),
                    scopeLevel, checkMode, dialog, websiteLoginSwitch, repeatAlertCheck, enabledCheck,
                    excludeKeywords, interval, scopeErrorText
                )
            }
        }

        /** Shows the website-login row while its switch is on, with the site's session state. */
        fun refreshWebsiteLoginRow(
            row: LinearLayout, websiteLoginSwitch: MaterialSwitch, activity: MainActivity,
            statusText: TextView, button: Button, urlInput: EditText
        ) {
            // Visibility follows the switch alone; the login button is enabled only for a
            // non-blank URL, and the status is read from WebsiteSessionStore for the trimmed URL,
            // so typing a different URL can change the shown state.
            row.visibility = if (websiteLoginSwitch.isChecked) View.VISIBLE else View.GONE
            val url = urlInput.text.toString().trim()
            button.isEnabled = url.isNotBlank()
            statusText.text = when {
                url.isBlank() -> "请先填写网址"
                else -> when (WebsiteSessionStore.sessionState(activity, url)) {
                    WebsiteSessionStore.SessionState.ACTIVE -> "网站已登录"
                    WebsiteSessionStore.SessionState.EXPIRED -> "网站登录已失效，请重新登录"
                    WebsiteSessionStore.SessionState.PENDING -> "尚未登录该网站"
                }
            }
        }

        /** Records which of the three buttons was chosen for a conflicting task and marks it. */
        fun onChoiceButtonClick(
            choiceMap: MutableMap<String, MutableMap<String, MutableList<String>>>, key: String,
            first: Button, second: Button, third: Button, items: List<String>, view: View
        ) {
            val buttons = listOf(first, second, third)
            // The clicked view is looked up among the three buttons; a view that is none of them
            // gives -1 and the click is ignored.
            val index = buttons.indexOf(view)
            if (index < 0) return
            // Each click replaces the key's entry with a one-element list, so only the latest
            // choice counts; btnFinish reads exactly this entry.
            choiceMap[key] = mutableMapOf(KEY_CHOICE to mutableListOf(items[index]))
            buttons.forEachIndexed { position, button ->
                button.isSelected = position == index
                // The chosen button stays fully opaque and the other two are dimmed to half, so
                // the current choice stays visible.
                button.alpha = if (position == index) 1f else 0.5f
            }
        }
    }

    lateinit var binding: ActivityMainBinding
    private val taskStore by lazy { TaskStore(this) }
    private lateinit var adapter: TaskAdapter
    private var websiteLoginRowRefresh: (() -> Unit)? = null
    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires; on return it runs whichever row refresh the most recently used task dialog stored,
     * updating that dialog's session status.
     */
    private val websiteLoginLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { websiteLoginRowRefresh?.invoke() }
    private val tasksUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adapter = TaskAdapter(
            onToggle = { task, enabled -> saveTaskWithEnabled(task, enabled) },
            onCheckNow = { task -> checkNow(task) },
            onEdit = { task -> showTaskDialog(task) },
            onDelete = { task -> confirmDelete(task) }
        )
        binding.taskRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.taskRecyclerView.adapter = adapter
        // Only drag directions are allowed (swipe flags are 0); each move just reorders the
        // adapter, and the order is written to TaskStore once, in clearView, when the drag ends.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                adapter.moveItem(from.bindingAdapterPosition, to.bindingAdapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                taskStore.saveTasks(adapter.currentTasks())
            }
        }).attachToRecyclerView(binding.taskRecyclerView)

        binding.addTaskButton.setOnClickListener { showTaskDialog(null) }
        binding.settingsButton.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.loginButton.setOnClickListener {
            if (ServerApi.isLoggedIn(this)) {
                lifecycleScope.launch { logoutOnLoginClick() }
            } else {
                showLoginDialog()
            }
        }

        // Not exported, so only broadcasts from within the app reach it; onDestroy unregisters it,
        // pairing with this call.
        ContextCompat.registerReceiver(
            this, tasksUpdatedReceiver, IntentFilter(MonitorService.ACTION_TASKS_UPDATED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        requestNotificationPermissionIfNeeded()
        updateLoginButton()
        refreshUi()
        MonitorService.syncServiceState(this, reason = "主界面启动")
        // Only on a fresh start, not when the activity is recreated with saved state such as after
        // rotation; onDestroy likewise reports exit only when isFinishing.
        if (savedInstanceState == null) StatsReporter.reportStart(this)
        // A stored login is checked with the server in the background; verifySession decides which
        // failures end it.
        if (ServerApi.isLoggedIn(this)) {
            lifecycleScope.launch { verifySession() }
        }
    }

    override fun onDestroy() {
        unregisterReceiver(tasksUpdatedReceiver)
        if (isFinishing) StatsReporter.reportExit(this)
        super.onDestroy()
    }

    /**
     * Always reloads from TaskStore rather than trusting the adapter, so changes written
     * elsewhere, such as by the service, show up; the empty text appears only for zero tasks.
     */
    fun refreshUi() {
        val tasks = taskStore.loadTasks()
        adapter.submitList(tasks)
        binding.emptyText.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
    }

    fun updateLoginButton() {
        binding.loginButton.text = if (ServerApi.isLoggedIn(this)) {
            "退出登录（${prefs().getString("username", "")}）"
        } else {
            "登录"
        }
    }

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Removes exactly the four keys onLoggedIn writes; tasks in TaskStore are untouched, which is
     * why logging out keeps local tasks.
     */
    fun clearLoginStateOnly() {
        prefs().edit()
            .remove("logged_in")
            .remove("auth_token")
            .remove("user_id")
            .remove("username")
            .apply()
    }

    /**
     * A failed server logout is only logged; local login state is cleared either way, so the
     * device always ends up logged out.
     */
    suspend fun logout() {
        runCatching { withContext(Dispatchers.IO) { logoutServer() } }
            .onFailure { MonitorDiagnostics.log(this, "服务器退出登录失败", it) }
        clearLoginStateOnly()
        updateLoginButton()
        refreshUi()
        toast("已退出登录，本地任务保留")
    }

    fun saveTaskLocal(task: MonitorTask) {
        taskStore.updateTask(task)
        MonitorService.syncServiceState(this, reason = "切换任务开关")
        refreshUi()
    }

    /** Keeps the task locally, then, when logged in, stores the server's copy in its place. */
    fun saveTaskFromDialog(task: MonitorTask, dialog: AlertDialog) {
        // The local save, dismissal and service sync all happen before any network call, so the
        // task is monitored even if the upload fails.
        taskStore.updateTask(task)
        dialog.dismiss()
        MonitorService.syncServiceState(this, reason = "保存任务")
        refreshAfterSave()
        if (!ServerApi.isLoggedIn(this)) return
        // On success the list is reloaded and only the entry with the same id is replaced by the
        // server's copy, so other tasks changed during the upload are kept; on failure the local
        // save stands and a toast reports it.
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { saveTaskToServer(task) } }
                .onSuccess { remote ->
                    taskStore.saveTasks(taskStore.loadTasks().map { if (it.id == task.id) remote else it })
                    refreshAfterSave()
                }
                .onFailure { toast("任务已保存在本机，同步到服务器失败：${it.message}") }
        }
    }

    /**
     * The final list is saved before uploading so it survives a failed or interrupted push. Each
     * task is uploaded on its own; a failed one keeps its local form and is counted, so with 5
     * tasks and 2 failures the list still holds 5 and the toast reports 2 failures.
     */
    suspend fun applySyncResultAndPush(finalList: List<MonitorTask>, showToast: Boolean) {
        taskStore.saveTasks(finalList)
        var failed = 0
        val pushed = finalList.map { task ->
            runCatching { withContext(Dispatchers.IO) { saveSyncedTask(task) } }
                .getOrElse { failed++; task }
        }
        taskStore.saveTasks(pushed)
        MonitorService.syncServiceState(this, pushed, "登录同步完成")
        refreshAfterSync()
        if (showToast) {
            toast(if (failed == 0) "同步完成，共 ${pushed.size} 个任务" else "同步完成，$failed 个任务上传失败")
        }
    }

    private fun prefs() = getSharedPreferences("keyword_watcher", MODE_PRIVATE)

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    private suspend fun verifySession() {
        runCatching { withContext(Dispatchers.IO) { checkSession(this@MainActivity) } }
            .onFailure { error ->
                // Only the server's refusal ends the login; an unreachable server leaves it as is.
                if (error is IllegalStateException) {
                    clearLoginStateOnly()
                    updateLoginButton()
                    // Falls back to a fixed message when the server's message is null or blank.
                    toast(error.message?.ifBlank { null } ?: "登录已失效，请重新登录")
                }
            }
    }

    /**
     * The check runs in this activity's lifecycle scope, so it is cancelled if the activity is
     * destroyed; the returned task replaces the stored one.
     */
    private fun checkNow(task: MonitorTask) {
        toast("正在检测：${task.name}")
        lifecycleScope.launch {
            taskStore.updateTask(checkTask(this@MainActivity, task))
            refreshUi()
        }
    }

    private fun confirmDelete(task: MonitorTask) {
        AlertDialog.Builder(this)
            .setTitle("删除任务")
            .setMessage("确定删除「${task.name}」吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                taskStore.saveTasks(taskStore.loadTasks().filterNot { it.id == task.id })
                // Runs after the local removal and before the server delete is attempted, so
                // monitoring of the task stops regardless of the network.
                MonitorService.syncServiceState(this, reason = "删除任务")
                refreshUi()
                lifecycleScope.launch { deleteTaskFromServerSafely(task) }
            }
            .show()
    }

    private fun showTaskDialog(existing: MonitorTask?) {
        val form = DialogTaskBinding.inflate(layoutInflater)
        if (existing != null) {
            form.nameInput.setText(existing.name)
            form.urlInput.setText(existing.url)
            form.keywordsInput.setText(existing.keywords.joinToString("\n"))
            form.excludeKeywordsInput.setText(existing.excludeKeywords.joinToString("\n"))
            form.scopeInput.setText(existing.scopeKeyword)
            form.scopeLevelInput.setText(existing.scopeLevel.toString())
            form.intervalInput.setText(existing.intervalMinutes.toString())
            form.enabledCheck.isChecked = existing.enabled
            form.repeatAlertCheck.isChecked = existing.repeatAlert
            form.websiteLoginSwitch.isChecked = existing.requiresWebsiteLogin
        }
        // The buttons get null listeners here and the save button's listener is replaced after
        // show(), so a tap with invalid input leaves the dialog open instead of dismissing it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) "添加监测任务" else "编辑监测任务")
            .setView(form.root)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .show()

        val refreshRow = {
            refreshWebsiteLoginRow(
                form.websiteLoginRow, form.websiteLoginSwitch, this, form.websiteLoginStatusText,
                form.websiteLoginButton, form.urlInput
            )
        }
        form.websiteLoginSwitch.setOnCheckedChangeListener { _, _ -> refreshRow() }
        form.urlInput.addTextChangedListener(
            WebsiteLoginWatcher(
                form.websiteLoginSwitch, form.websiteLoginRow, this, form.websiteLoginStatusText,
                form.websiteLoginButton, form.urlInput
            )
        )
        form.websiteLoginButton.setOnClickListener {
            // Stored at tap time so the result callback refreshes this dialog's row rather than
            // one from an earlier dialog.
            websiteLoginRowRefresh = refreshRow
            websiteLoginLauncher.launch(
                Intent(this, WebsiteLoginActivity::class.java)
                    .putExtra(WebsiteLoginActivity.EXTRA_URL, form.urlInput.text.toString().trim())
            )
        }
        // Runs once up front so an edited task with the switch already on shows its row and
        // session status immediately.
        refreshRow()

        val saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        saveButton.setOnClickListener(
            SaveClickListener(
                form.urlPrefix, form.keywordsInput, form.urlInput, this, form.websiteLoginSwitch,
                form.scopeErrorText, saveButton, form.intervalInput, form.nameInput,
                form.scopeLevelInput, form.scopeInput, form.excludeKeywordsInput, dialog,
                existing ?: MonitorTask(name = "", url = "", keywords = emptyList()),
                form.enabledCheck, form.repeatAlertCheck
            )
        )
    }

    private fun showLoginDialog() {
        // 20 dp converted to pixels for the dialog padding.
        val padding = (20 * resources.displayMetrics.density).toInt()
        val usernameInput = EditText(this).apply { hint = "账户名" }
        val passwordInput = EditText(this).apply {
            hint = "密码"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val secondaryInput = EditText(this).apply {
            hint = "二级密码（注册时填写，6位数字）"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val forgotButton = Button(this).apply {
            text = "忘记密码"
            isAllCaps = false
            setOnClickListener { startActivity(Intent(this@MainActivity, ResetPasswordActivity::class.java)) }
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, 0)
            addView(usernameInput)
            addView(passwordInput)
            addView(secondaryInput)
            addView(forgotButton)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("账户登录")
            .setView(content)
            .setPositiveButton("登录", null)
            .setNeutralButton("注册", null)
            .setNegativeButton("取消", null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString()
            // Login only requires non-blank fields; the second password field is read only by
            // registration.
            if (username.isBlank() || password.isBlank()) {
                toast("请输入账户名和密码")
                return@setOnClickListener
            }
            login(username, password, false, dialog)
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString()
            val secondaryPassword = secondaryInput.text.toString().trim()
            // Registration is stricter: a password of at least 4 characters and a second password
            // of exactly 6 digits, so "12345" or "12a456" is refused.
            if (username.isBlank() || password.length < 4) {
                toast("请输入账户名和至少4个字符的密码")
                return@setOnClickListener
            }
            if (secondaryPassword.length != 6 || !secondaryPassword.all { it.isDigit() }) {
                toast("二级密码必须为6位数字")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        ServerApi.register(this@MainActivity, username, password, secondaryPassword)
                    }
                }.onSuccess { result ->
                    dialog.dismiss()
                    // Registration logs in directly with the returned token and runs the same sync
                    // as a normal login.
                    onLoggedIn(result.userId, result.username, result.token)
                    toast("注册成功，已登录")
                }.onFailure { toast(it.message?.ifBlank { null } ?: "注册失败") }
            }
        }
    }

    private fun login(username: String, password: String, force: Boolean, dialog: AlertDialog) {
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    if (force) {
                        ServerApi.loginForce(this@MainActivity, username, password)
                    } else {
                        ServerApi.login(this@MainActivity, username, password)
                    }
                }
            }.onSuccess { result ->
                dialog.dismiss()
                if (result.replacedPreviousDevice) toast("已登录，之前登录的设备已下线")
                onLoggedIn(result.userId, result.username, result.token)
            }.onFailure { error ->
                val message = error.message.orEmpty()
                // Only a non-forced attempt whose error text contains this phrase offers to
                // continue; the retry passes force=true, so it cannot lead back into this dialog,
                // and the same login dialog is handed along to be dismissed on success.
                if (!force && message.contains("继续登录会退出之前设备")) {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("账户已在其他设备登录")
                        .setMessage(message)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("继续登录") { _, _ -> login(username, password, true, dialog) }
                        .show()
                } else {
                    toast(message.ifBlank { "登录失败" })
                }
            }
        }
    }

    private suspend fun onLoggedIn(userId: Long, username: String, token: String) {
        prefs().edit()
            .putBoolean("logged_in", true)
            .putString("auth_token", token)
            .putLong("user_id", userId)
            .putString("username", username)
            .apply()
        updateLoginButton()
        syncAfterLogin()
    }

    /**
     * Fields whose difference makes a conflict; name and url form the match key, and fields not
     * listed, such as id, serverTaskId or lastStatus, never cause a conflict.
     */
    private fun MonitorTask.content(): List<Any> =
        listOf(keywords, excludeKeywords, scopeKeyword, scopeLevel, checkMode, intervalMinutes, enabled, repeatAlert)

    /** Compares the server's tasks with the local ones by name::url and merges or asks. */
    private suspend fun syncAfterLogin() {
        // A fetch failure shows a toast and skips the sync entirely, leaving local tasks as they
        // are while the login stays.
        val remote = runCatching { withContext(Dispatchers.IO) { fetchRemoteTasks(this@MainActivity) } }
            .getOrElse {
                toast("获取云端任务失败：${it.message}")
                return
            }
        val local = taskStore.loadTasks()
        val keyOf = { task: MonitorTask -> "${task.name}::${task.url}" }
        val remoteByKey = remote.associateBy(keyOf)
        val localKeys = local.map(keyOf).toSet()
        // For example, local holds A and B and the server A' and C, with A and A' sharing name and
        // URL: if their content differs, A becomes a conflict, otherwise the local A is kept with
        // the server task's serverTaskId; B and C are kept as they are. remoteByKey keeps the last
        // server task per key, and distinct lists each key once.
        val conflicts = local.filter { task -> remoteByKey[keyOf(task)]?.let { it.content() != task.content() } == true }
            .map(keyOf).distinct()
        // Tasks on one side only are kept; equal tasks keep the local copy under the server's id.
        val settled = local.filter { keyOf(it) !in conflicts }
            .map { task -> remoteByKey[keyOf(task)]?.let { task.copy(serverTaskId = it.serverTaskId) } ?: task } +
            remote.filter { keyOf(it) !in localKeys }
        // Without conflicts the merged list is applied straight away.
        if (conflicts.isEmpty()) {
            ApplySyncCallback(this, true)(settled)
        } else {
            showConflictDialog(local, remote, conflicts, settled)
        }
    }

    private fun showConflictDialog(
        local: List<MonitorTask>, remote: List<MonitorTask>, conflicts: List<String>, settled: List<MonitorTask>
    ) {
        val view = DialogConflictResolutionBinding.inflate(layoutInflater)
        view.conflictTitle.text = "发现 ${conflicts.size} 个冲突任务"
        view.conflictInstruction.text = "以下任务名称和网址相同，但本机与云端内容不同，请逐个选择保留方式"
        // Holds one entry per key the user has chosen for; a missing entry blocks btnFinish.
        val choiceMap = mutableMapOf<String, MutableMap<String, MutableList<String>>>()
        val items = listOf(CHOICE_LOCAL, CHOICE_REMOTE, CHOICE_BOTH)
        conflicts.forEach { key ->
            val localTask = local.first(BuildFromPerChoicesMatcher(key))
            // The first local and the first server task with this key represent it in the row text
            // and in every choice below.
            val remoteTask = remote.first(BuildFromPerChoicesMatcher(key))
            view.conflictListContainer.addView(TextView(this).apply {
                text = "${localTask.name}\n本机：${localTask.keywords.joinToString("、")}（${localTask.intervalMinutes}分钟）\n" +
                    "云端：${remoteTask.keywords.joinToString("、")}（${remoteTask.intervalMinutes}分钟）"
            })
            val buttons = listOf("保留本机", "使用云端", "两者都保留").map { label -> Button(this).apply { text = label } }
            val listener = ChoiceClickListener(choiceMap, key, buttons[0], buttons[1], buttons[2], items)
            view.conflictListContainer.addView(LinearLayout(this).apply {
                buttons.forEach { button ->
                    button.setOnClickListener(listener)
                    addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }
        // Not cancelable, so the dialog closes only through all-local, all-remote, finish or
        // abort.
        val dialog = AlertDialog.Builder(this).setView(view.root).setCancelable(false).show()
        val apply = { finalList: List<MonitorTask> ->
            dialog.dismiss()
            ApplySyncCallback(this, true)(finalList)
        }
        val remoteFor = { key: String -> remote.first(BuildFromPerChoicesMatcher(key)) }
        // Every conflict keeps the local version but carries the matching server task's
        // serverTaskId.
        view.btnAllLocal.setOnClickListener {
            apply(settled + conflicts.map { key ->
                local.first(BuildAllLocalFinalMatcher(key)).copy(serverTaskId = remoteFor(key).serverTaskId)
            })
        }
        view.btnAllRemote.setOnClickListener { apply(settled + conflicts.map(remoteFor)) }
        view.btnFinish.setOnClickListener {
            if (conflicts.any { choiceMap[it] == null }) {
                toast("请为每个冲突任务选择保留方式")
                return@setOnClickListener
            }
            // Choosing both keeps the local copy with serverTaskId cleared next to the server's
            // task, so two tasks with the same name and URL end up in the list.
            apply(settled + conflicts.flatMap { key ->
                val localTask = local.first(BuildFromPerChoicesMatcher(key))
                when (choiceMap.getValue(key).getValue(KEY_CHOICE).first()) {
                    CHOICE_LOCAL -> listOf(localTask.copy(serverTaskId = remoteFor(key).serverTaskId))
                    CHOICE_REMOTE -> listOf(remoteFor(key))
                    else -> listOf(localTask.copy(serverTaskId = null), remoteFor(key))
                }
            })
        }
        // Abort dismisses the dialog without applying anything and runs logoutAndClearLogin.
        view.btnAbort.setOnClickListener {
            dialog.dismiss()
            lifecycleScope.launch { logoutAndClearLogin() }
        }
    }
}
