/*
 * Shows the alarm screen over the lock screen and keeps the screen on, using the AlarmInfo carried
 * in the launching intent. onCreate fills the text views and wires the news link. It then starts
 * loadQuote's asynchronous market lookup and binds the stop and snooze buttons. Both buttons call
 * AlarmService.stop before finishing, so sound and vibration end with the screen. Snooze packs the
 * same info and the original mode into a broadcast scheduled five minutes ahead.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** 전체화면 알람 창: 내용 + 종목 시세/차트, 끄기·스누즈. 잠금화면 위에도 뜬다. */
class AlarmActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before loadQuote runs or any button can be pressed; snooze and
     * loadQuote read it and depend on that order.
     */
    private lateinit var info: AlarmInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the activity methods; older releases get the same effect from
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_alarm)

        info = AlarmInfo.from(intent)
        // Hides the view when the string is null or blank, shows an empty text for null, and
        // returns the TextView so a listener can be chained.
        fun show(id: Int, s: String?) = findViewById<TextView>(id).apply {
            text = s ?: ""; visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        show(R.id.tvTitle, info.signal)
        show(R.id.tvSubtitle, info.timeframe)
        show(R.id.tvTicker, info.ticker)
        show(R.id.tvPrice, info.price)
        show(R.id.tvMessage, info.message)
        // The prefix is added only when news is non-null. A click does nothing without newsUrl,
        // and any exception from startActivity, such as no app for the URL, is swallowed.
        show(R.id.tvNews, info.news?.let { "📰 $it" }).setOnClickListener {
            info.newsUrl?.let { u -> runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) } }
        }
        loadQuote()

        findViewById<Button>(R.id.btnStop).setOnClickListener {
            AlarmService.stop(this); finish()
        }
        findViewById<Button>(R.id.btnSnooze).setOnClickListener {
            AlarmService.stop(this)
            snooze()
            Toast.makeText(this, "5분 뒤에 다시 울려요", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /** 5분 뒤 SnoozeReceiver 가 같은 알람을 다시 울린다. */
    private fun snooze() {
        // The mode extra is copied from the launching intent, falling back to FOLLOW_PHONE, so the
        // snoozed alarm rings the same way.
        val i = info.put(Intent(this, SnoozeReceiver::class.java))
            .putExtra("mode", intent.getStringExtra("mode") ?: AlarmMode.FOLLOW_PHONE.name)
        // 요청 코드를 스누즈마다 달리해 먼저 걸린 스누즈를 덮어쓰지 않는다
        val pi = PendingIntent.getBroadcast(this, System.currentTimeMillis().toInt(), i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // RTC_WAKEUP uses wall-clock time and wakes the device. The delay is 5 × 60,000 = 300,000
        // ms.
        getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60_000L, pi)
    }

    /** 종목 시세(Quote) + 스파크라인: /market/mini 에서 티커에 맞는 항목. */
    private fun loadQuote() {
        val tq = findViewById<TextView>(R.id.tvQuote)
        val spark = findViewById<SparklineView>(R.id.spark)
        // Both views start hidden, so a blank ticker, a failed request or no match leaves them
        // hidden.
        tq.visibility = View.GONE; spark.visibility = View.GONE
        val ticker = info.ticker.uppercase()
        if (ticker.isBlank()) return
        // The isDestroyed check stops the callback from touching views after the activity is gone.
        DataApi.marketMini { res, _ ->
            if (isDestroyed) return@marketMini
            val arr = res?.optJSONArray("items") ?: return@marketMini
            // Keeps items whose sym is a prefix of the ticker, and the longest sym wins; with
            // items "BT" and "BTC" and ticker "BTCX", "BTC" is chosen. An empty sym is excluded
            // because it would prefix every ticker.
            val o = (0 until arr.length()).map { arr.getJSONObject(it) }
                .filter { it.optString("sym").isNotEmpty() && ticker.startsWith(it.optString("sym")) }
                .maxByOrNull { it.optString("sym").length } ?: return@marketMini
            val q = Quote(o.optDouble("price", 0.0), o.optDouble("open", 0.0))
            tq.text = "${q.priceText()}  ${q.changeText()}"
            // A change of exactly zero is colored as up.
            tq.setTextColor(getColor(if (q.changePct >= 0) R.color.up else R.color.down))
            tq.visibility = View.VISIBLE
            val s = o.optJSONArray("series")
            // A missing series gives an empty sparkline; entries that optDouble cannot read become
            // NaN.
            spark.values = if (s == null) emptyList() else (0 until s.length()).map { s.optDouble(it) }
            spark.visibility = View.VISIBLE
        }
    }
}
