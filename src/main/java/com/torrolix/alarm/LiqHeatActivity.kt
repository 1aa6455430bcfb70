/*
 * Hosts a web page in a full-screen WebView with JavaScript and DOM storage enabled, running a
 * one-time script after the first load finishes.
 */
package com.torrolix.alarm

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * 앱 안에서 '청산 히트맵' 웹 페이지를 여는 액티비티.
 *
 * 첫 페이지 로드 후 localStorage 의 'liqmap_pw' 값을 비우고 한 번 새로고침한다.
 */
class LiqHeatActivity : AppCompatActivity() {
    /**
     * Set before the script runs and never reset, so the reload the script triggers and any later
     * page loads skip it; a recreated activity starts false again.
     */
    private var injected = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "청산 히트맵"
        val web = WebView(this).also { setContentView(it) }
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true          // localStorage 사용
            useWideViewPort = true; loadWithOverviewMode = true
            builtInZoomControls = true; displayZoomControls = false
        }
        web.setBackgroundColor(0xFF0E0B16.toInt())
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (injected) return
                injected = true
                // 저장된 'liqmap_pw' 값을 비우고 새로고침.
                view.evaluateJavascript(
                    "(function(){try{if(localStorage.getItem('liqmap_pw')!==''){localStorage.setItem('liqmap_pw','');location.reload();}}catch(e){}})()",
                    null,
                )
            }
        }
        // Loaded only after the client is attached, so the first page's onPageFinished reaches the
        // injection check.
        web.loadUrl("https://app.notice-host.example/liq/")
    }
}
