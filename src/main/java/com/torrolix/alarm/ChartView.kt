/*
 * Hosts the chart tab in a WebView and switches between an embedded TradingView widget and a
 * separate data page. init configures the WebView, builds the interval buttons and then the mode
 * buttons, and loads once. Each later button change or show call updates mode, override or
 * interval and calls load again. load picks the page from that shared state: an override wins, and
 * otherwise mode chooses between the data page and the default symbol. The interval choice is
 * saved through ChatPrefs, while mode and override live only in this instance.
 */
package com.torrolix.alarm

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

// ─────────────────────────────────────────────────────────────────────
// '차트' 탭 — TradingView 위젯을 WebView에 임베드 + 종목 전환.
// ─────────────────────────────────────────────────────────────────────
//  · 종목 버튼: [트뷰] BYBIT:BTCUSDT.P / [스코3.2] 전용 데이터 차트 화면.
//  · 시간대 버튼: 1D(D) / 4H(240, 기본) / 1H(60) / 15m(15). 고른 값은 저장해 유지.
// ─────────────────────────────────────────────────────────────────────
class ChartView(
    private val act: Activity,
    private val web: WebView,
    private val symbols: MaterialButtonToggleGroup,
    private val intervals: MaterialButtonToggleGroup,
) {
    /**
     * Pairs of button label and widget interval value; the second element is what load writes into
     * the page and what gets saved.
     */
    private val INTERVALS = listOf("1D" to "D", "4H" to "240", "1H" to "60", "15m" to "15")
    private var mode = "tv"            // tv | bit
    private var override: String? = null  // show()로 지정한 종목
    private var built = false
    /**
     * The 5 to 15 mapping matters because no INTERVALS entry holds "5"; without it, no interval
     * button would be checked on start.
     */
    private var interval = (ChatPrefs.sp(act).getString("chart_interval", "240") ?: "240")
        .let { if (it == "5") "15" else it }   // 저장된 5분 선택은 15분으로

    fun init() {
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.loadWithOverviewMode = true
        web.settings.useWideViewPort = true
        web.setBackgroundColor(0xFF0E0B16.toInt())
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.webViewClient = WebViewClient()
        // 터치 시작 시 부모의 터치 가로채기를 막고, 손 떼거나 취소되면 다시 허용.
        web.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> v.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false leaves the event to the WebView itself, so the chart still receives
            // pans and zooms while the parent is kept from intercepting them.
            false
        }
        buildIntervalButtons()
        rebuildButtons()
        load()
    }

    // 종목(모드) 버튼 — 한 번만 빌드, 이후 호출은 no-op.
    fun rebuildButtons() {
        // The guard makes repeat calls no-ops, so the buttons and the checked listener are never
        // added twice.
        if (built) return
        built = true
        symbols.clearOnButtonCheckedListeners()
        symbols.removeAllViews()
        val density = act.resources.displayMetrics.density
        val modes = LinkedHashMap<Int, String>()

        fun add(label: String, m: String) {
            val b = act.layoutInflater.inflate(
                R.layout.item_mode_button, symbols, false,
            ) as MaterialButton
            b.id = View.generateViewId()
            b.text = label
            b.textSize = 12f
            b.minHeight = 0; b.minimumHeight = 0
            b.insetTop = 0; b.insetBottom = 0
            // 좌우 여백
            val pad = (14 * density).toInt()
            b.setPadding(pad, 0, pad, 0)
            val lp = b.layoutParams as LinearLayout.LayoutParams
            lp.width = 0; lp.weight = 1f
            lp.height = (26 * density).toInt()        // 26dp를 픽셀로
            b.layoutParams = lp
            modes[b.id] = m
            symbols.addView(b)
        }

        add("트뷰", "tv")
        add("스코3.2", "bit")
        // 초기 체크 — 지금 모드와 맞는 버튼만 on
        modes.entries.find { it.value == mode }?.let { symbols.check(it.key) }
        symbols.addOnButtonCheckedListener { _, id, on ->
            if (!on) return@addOnButtonCheckedListener
            val m = modes[id] ?: return@addOnButtonCheckedListener
            // After show has set an override, tapping the already-current mode button still
            // reloads because override is non-null; with no override, re-checking the current mode
            // is ignored.
            if (m == mode && override == null) return@addOnButtonCheckedListener
            mode = m; override = null   // 직접 전환 시 show()로 지정한 종목은 해제
            load()
        }
    }

    // 시간대 버튼 — 선택값은 저장해 유지.
    private fun buildIntervalButtons() {
        val map = LinkedHashMap<Int, String>()
        for ((label, iv) in INTERVALS) {
            val b = act.layoutInflater.inflate(
                R.layout.item_mode_button, intervals, false,
            ) as MaterialButton
            b.id = View.generateViewId()
            b.text = label; b.textSize = 12f
            b.minWidth = 0; b.minimumWidth = 0
            b.setPadding(0, 0, 0, 0)
            b.minHeight = 0; b.minimumHeight = 0; b.insetTop = 0; b.insetBottom = 0
            val lp = b.layoutParams as LinearLayout.LayoutParams
            lp.height = (26 * act.resources.displayMetrics.density).toInt()
            b.layoutParams = lp
            map[b.id] = iv
            intervals.addView(b)
        }
        // As with the symbol buttons, the saved interval is checked before the listener exists, so
        // startup neither saves nor reloads.
        map.entries.find { it.value == interval }?.let { intervals.check(it.key) }
        intervals.addOnButtonCheckedListener { _, id, on ->
            if (!on) return@addOnButtonCheckedListener
            val iv = map[id] ?: return@addOnButtonCheckedListener
            // Re-selecting the current value skips both the preference write and the reload.
            if (iv == interval) return@addOnButtonCheckedListener
            interval = iv
            ChatPrefs.sp(act).edit().putString("chart_interval", iv).apply()
            load()
        }
    }

    private fun load() {
        // The data page is used only when no override is set; an override is shown in the widget
        // even in bit mode.
        if (override == null && mode == "bit") {
            // 스코3.2는 전용 데이터 화면
            web.loadUrl("https://data.example/data?emb=chart&i=$interval")
            return
        }
        // override가 있으면 그 종목, 없으면 기본 종목.
        val sym = override ?: "BYBIT:BTCUSDT.P"
        // For example, with no override and interval "240", the page shows BYBIT:BTCUSDT.P on the
        // 4H chart.
        val html = """
            <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
            <style>html,body{margin:0;padding:0;height:100%;background:#1A1D24;overflow:hidden}
            .tradingview-widget-container,#tv{height:100%;width:100%}</style></head>
            <body><div class="tradingview-widget-container"><div id="tv"></div></div>
            <script src="https://s3.tradingview.com/tv.js"></script>
            <script>new TradingView.widget({
              "autosize": true, "symbol": "$sym", "interval": "$interval", "timezone": "Asia/Seoul",
              "theme": "dark", "style": "1", "locale": "kr", "toolbar_bg": "#1A1D24",
              "enable_publishing": false, "hide_side_toolbar": true, "hide_top_toolbar": true, "allow_symbol_change": true,
              "save_image": false, "container_id": "tv"});</script></body></html>
        """.trimIndent()
        // The inline page is given the TradingView site as its base URL, so it loads as if served
        // from that origin.
        web.loadDataWithBaseURL("https://www.tradingview.com/", html, "text/html", "utf-8", null)
    }

    // 지정한 종목을 이 차트로 보여줄 때.
    fun show(tvSymbol: String) {
        override = tvSymbol
        // Clearing the check fires the listener with on false, which returns early, so only the
        // load below runs and no mode button stays highlighted while an override is shown.
        symbols.clearChecked()   // 선택 종목 버튼 해제
        load()
    }

    /**
     * These pass pause and resume to the WebView and must be called from the host's matching
     * lifecycle callbacks.
     */
    fun onPause() = web.onPause()
    fun onResume() = web.onResume()
}
