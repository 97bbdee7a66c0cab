/*
 * Shows the intent's URL in a WebView with JavaScript, DOM storage and cookies (third-party ones
 * included) turned on, so the user can sign into that site, and mirrors load progress in a
 * progress bar. The done button saves cookies, records the host with the WebView's user agent
 * through WebsiteSessionStore.markLoggedIn, and finishes with RESULT_OK. The toolbar's back arrow
 * finishes without a result.
 */
package com.belsatra.keywordwatcher

import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.belsatra.keywordwatcher.databinding.ActivityWebsiteLoginBinding

/**
 * Opens a task's page so the user can log into the site; the done button keeps the session.
 */
class WebsiteLoginActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_URL = "url"
    }

    private lateinit var binding: ActivityWebsiteLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebsiteLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.domainText.text = "网站：${WebsiteSessionStore.siteOf(url)}"
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.pageProgress.progress = newProgress
            }
        }
        binding.loginDoneButton.setOnClickListener {
            // Flushed first so the cookies set during login are written to storage before the
            // session is recorded.
            CookieManager.getInstance().flush()
            WebsiteSessionStore.markLoggedIn(this, url, binding.webView.settings.userAgentString)
            Toast.makeText(this, "已记录网站登录状态", Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)
            finish()
        }
        binding.webView.loadUrl(url)
    }

    override fun onDestroy() {
        binding.webView.destroy()
        super.onDestroy()
    }
}
