/*
 * Displays the privacy policy page in a WebView.
 */
package com.github.shadowsocks.ui

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import proxy.vpn.network.safe.R

class PrivacyActivity : AppCompatActivity() {
    private var mWeb: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_privacy)
        mWeb = findViewById(R.id.privacy_web)
        mWeb?.setWebViewClient(object : WebViewClient() {
            // Returning false lets the WebView load each clicked link itself, so navigation stays
            // on this screen.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        })
        mWeb?.loadUrl("https://docs.example/privacy-policy")
    }
}
