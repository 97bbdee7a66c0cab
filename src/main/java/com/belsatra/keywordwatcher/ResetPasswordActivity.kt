/*
 * Lets a user reset their password from an account name, a six-digit secondary password and a new
 * password. Inputs are checked on the main thread, stopping at the first failure with a toast.
 * Valid input goes to ServerApi.resetPassword on the IO dispatcher inside lifecycleScope. The
 * button stays disabled until either outcome, and success closes the screen.
 */
package com.belsatra.keywordwatcher

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belsatra.keywordwatcher.databinding.ActivityResetPasswordBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ResetPasswordActivity : AppCompatActivity() {
    lateinit var binding: ActivityResetPasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.resetButton.setOnClickListener {
            val username = binding.usernameInput.text.toString().trim()
            val secondaryPassword = binding.secondaryPasswordInput.text.toString().trim()
            // Not trimmed, unlike the other fields, so surrounding spaces count toward the
            // four-character minimum.
            val newPassword = binding.newPasswordInput.text.toString()
            if (username.isBlank()) {
                toast("请输入账户名")
                return@setOnClickListener
            }
            // Requires exactly six digit characters; for example "12345" (too short) and "12a456"
            // (contains a letter) are both rejected.
            if (secondaryPassword.length != 6 || !secondaryPassword.all { it.isDigit() }) {
                toast("二级密码必须为6位数字")
                return@setOnClickListener
            }
            if (newPassword.length < 4) {
                toast("新密码至少4个字符")
                return@setOnClickListener
            }

            // Disabled so repeated taps cannot send duplicate reset requests while one is pending.
            binding.resetButton.isEnabled = false
            lifecycleScope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        ServerApi.resetPassword(username, secondaryPassword, newPassword)
                    }
                }.onSuccess {
                    binding.resetButton.isEnabled = true
                    toast("密码重置成功，请用新密码登录")
                    finish()
                }.onFailure {
                    binding.resetButton.isEnabled = true
                    // Shows the exception's own message, or a generic failure text when it has
                    // none.
                    toast(it.message ?: "重置失败")
                }
            }
        }

        binding.backToLoginButton.setOnClickListener { finish() }
    }

    fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
