/*
 * Hosts the bottom-navigation tabs, each backed by a view object with start and stop callbacks,
 * plus a chart view, a button for the kimchi screen and a settings menu. onCreate builds every tab
 * view, maps the navigation item ids to Tab records and sends selections to show. show hides every
 * other root and starts only the chosen tab. onResume and onPause start and stop the current tab
 * and forward the call to the chart, so at most one tab runs and none runs while paused. The news
 * view's onPage flag turns on the back callback only while an article page is open.
 */
package com.torrolix.alarm

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// 앱 시작 화면: 아래 탭(내 종목 · 소식 · 알람 · 데이터 · 시장)마다 뷰 하나, 보이는 탭만 동작시킨다.
class MainActivity : AppCompatActivity() {
    lateinit var news: NewsView

    // 탭 하나: 루트 뷰, 보일 때 시작·숨을 때 멈춤, 튜토리얼 이벤트 이름
    private class Tab(val root: View, val start: () -> Unit, val stop: () -> Unit, val event: String? = null)

    private lateinit var tabs: Map<Int, Tab>
    private lateinit var chart: ChartView
    private var current = R.id.nav_portfolio
    private val back = NewsBackCallback(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val portfolio = PortfolioView(this, findViewById(R.id.portfolioTab))
        news = NewsView(this, findViewById(R.id.newsTab))
        news.onPage = { open -> back.isEnabled = open }
        val alarms = AlarmTabView(this, findViewById(R.id.alarmTab))
        val data = DataView(this, findViewById(R.id.dataTab))
        val stock = StockView(this, findViewById(R.id.stockTab))
        chart = ChartView(this, findViewById(R.id.chartWeb), findViewById(R.id.chartSymbols), findViewById(R.id.chartIntervals))
        chart.init()
        tabs = mapOf(
            R.id.nav_portfolio to Tab(findViewById(R.id.portfolioTab), portfolio::start, portfolio::stop, "tab_portfolio"),
            R.id.nav_news to Tab(findViewById(R.id.newsTab), news::start, news::stop, "tab_news"),
            R.id.nav_alarm to Tab(findViewById(R.id.alarmTab), alarms::start, alarms::stop, "tab_alarm"),
            R.id.nav_data to Tab(findViewById(R.id.dataTab), data::start, data::stop),
            R.id.nav_stock to Tab(findViewById(R.id.stockTab), stock::start, stock::stop),
        )
        findViewById<View>(R.id.btnKimchi).setOnClickListener { startActivity(Intent(this, KimchiActivity::class.java)) }
        findViewById<View>(R.id.btnSettings).setOnClickListener { settings() }
        // Registered with the activity as lifecycle owner. Its enabled state is driven by
        // news.onPage.
        onBackPressedDispatcher.addCallback(this, back)
        findViewById<BottomNavigationView>(R.id.nav).setOnItemSelectedListener { show(it.itemId); true }
        show(current)

        // On API 33 and later, posting notifications needs this runtime permission.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        Device.register(this, Prefs.token(this))
        Legal.showFirstRunNotice(this) { Tutorial.maybeStart(this) }
    }

    private fun show(id: Int) {
        // Stops the previous tab only when switching. Reselecting the same tab starts it again
        // without stopping it first.
        if (id != current) tabs[current]?.stop?.invoke()
        current = id
        tabs.forEach { (k, t) -> t.root.visibility = if (k == id) View.VISIBLE else View.GONE }
        val t = tabs[id] ?: return
        // During onCreate the activity is not yet resumed, so the first show only sets visibility
        // and onResume starts the tab.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) t.start()
        t.event?.let { Tutorial.event(it) }
    }

    // ⚙ 설정
    private fun settings() {
        MaterialAlertDialogBuilder(this)
            .setTitle("설정")
            .setItems(arrayOf("👆 튜토리얼 다시 보기", "이용 안내", "내 정보 삭제")) { _, which ->
                when (which) {
                    0 -> Tutorial.start(this)
                    1 -> Legal.open(this)
                    else -> Legal.confirmForget(this)
                }
            }.show()
    }

    override fun onResume() {
        super.onResume()
        tabs[current]?.start?.invoke()
        chart.onResume()
    }

    override fun onPause() {
        tabs[current]?.stop?.invoke()
        chart.onPause()
        super.onPause()
    }
}
