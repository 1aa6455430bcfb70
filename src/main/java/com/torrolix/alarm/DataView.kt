/*
 * Drives a market-data screen inside an activity by polling several DataApi endpoints and writing
 * the results straight into views found under root. It fills cards for liquidation clusters, open
 * interest and funding, dominance, ETF flows, the fear-greed index, top-trader ratios and Bitfinex
 * BTC shorts. start() posts tick, which calls refresh() and reposts itself every 30 seconds;
 * refresh() fans out to refreshLiq, refreshFut, refreshMacro and DataApi.data, and their callbacks
 * fill separate cards. Saved alerts of four kinds are listed as rows and edited in dialogs; each
 * save, toggle or delete ends in refresh() so the lists reload. renderLevels and renderLiqAlerts
 * share liqAlertList and lastLevels, so the per-level bells track alert changes without refetching
 * levels.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * act supplies resources, dialogs and toasts, and root is the inflated screen that every
 * findViewById here searches; nothing loads until start() is called.
 */
class DataView(private val act: Activity, private val root: View) {

    /**
     * Bound to the main looper, so tick and everything refresh() does directly run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards start() so a second call cannot post tick again; two posted ticks would each repost
     * themselves and double every request.
     */
    private var running = false
    private val inf: LayoutInflater = LayoutInflater.from(act)
    /**
     * Refreshes first and only then schedules the next run, so the first post triggers an
     * immediate load; stop() removing the pending callback is the only thing that ends the chain.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 30_000) }
    }
    /**
     * Formats times as 24-hour hours:minutes in the Korean locale; it is shared by the
     * liquidation, shorts, top-trader and futures signal time labels.
     */
    private val tf = SimpleDateFormat("HH:mm", Locale.KOREA)
    private var liqPct = 8

    init {
        // 청산맵 색 범례
        root.findViewById<TextView>(R.id.tvLiqLegend)?.run {
            // Builds one colored ■ per tier with that tier's multiplier text after it; the color
            // span covers only the square, so the labels keep the default color.
            val txt = SpannableStringBuilder()
            for ((x, c) in LiqMapView.TIER) {
                val s = txt.length
                txt.append("■"); txt.setSpan(ForegroundColorSpan(c), s, txt.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                txt.append(" ${x}배   ")
            }
            txt.append("\n금액 = 청산 대기량 × 현재가 (추정)")
            text = txt
        }
        // Passing null opens each dialog in add mode; row taps pass the saved JSONObject to edit
        // it instead.
        root.findViewById<Button>(R.id.btnAddShortsAlert).setOnClickListener { alertDialog(null) }
        root.findViewById<Button>(R.id.btnAddFngAlert).setOnClickListener { fngDialog(null) }
        root.findViewById<Button>(R.id.btnAddLiqAlert).setOnClickListener { liqDialog(null) }
        root.findViewById<Button>(R.id.btnLiqHeat).setOnClickListener {
            act.startActivity(Intent(act, LiqHeatActivity::class.java))
        }
        // ±x% 범위 토글
        run {
            // Buttons are created in code so each gets a generated id that maps back to its
            // percent in idToPct.
            val grp = root.findViewById<MaterialButtonToggleGroup>(R.id.liqRange)
            val pcts = listOf(3, 5, 8, 15)
            val idToPct = mutableMapOf<Int, Int>()
            pcts.forEach { pct ->
                val b = inf.inflate(R.layout.item_mode_button, grp, false) as MaterialButton
                // generateViewId gives ids unique within the window, which the toggle group needs
                // to check a button and idToPct needs as keys.
                b.id = View.generateViewId()
                b.text = "±$pct%"; b.textSize = 12f
                b.insetTop = 0; b.insetBottom = 0; b.minHeight = 0; b.minimumHeight = 0
                b.setPadding(0, 0, 0, 0)
                // Converts 30dp to pixels, e.g. a density of 2.0 gives a height of 60px.
                b.layoutParams = b.layoutParams.apply { height = (30 * act.resources.displayMetrics.density).toInt() }
                idToPct[b.id] = pct
                grp.addView(b)
            }
            // The initial check happens before the listener below is added, so it does not call
            // refreshLiq; the first map load comes from tick.
            grp.check(idToPct.entries.first { it.value == liqPct }.key)
            // Only the newly checked button is acted on; the uncheck event for the previous button
            // is ignored, so one tap causes one reload.
            grp.addOnButtonCheckedListener { _, id, checked ->
                if (checked) idToPct[id]?.let { liqPct = it; refreshLiq() }
            }
        }
        // 고액 트레이더 알람 추가 버튼, OI·도미넌스 상태 알람 벨
        root.findViewById<Button>(R.id.btnAddTopAlert).setOnClickListener { topDialog(null) }
        // Each bell stores its on/off state under its own key through Prefs, and label is used
        // only in the toast text.
        bindBell(R.id.btnFutBell, "st_oi", "OI · 펀딩비")
        bindBell(R.id.btnDomBell, "st_dom", "도미넌스 · 알트 시즌")
        // The lambda hands GuideSheet the state and body text views of the card as a pair.
        GuideSheet.attach(act, root, "미결제약정(OI) · 펀딩비", "oi") {
            root.findViewById<TextView>(R.id.tvFutState) to root.findViewById<TextView>(R.id.tvFutText)
        }
        GuideSheet.attach(act, root, "비트코인 도미넌스 · 알트 시즌", "dom") {
            root.findViewById<TextView>(R.id.tvDomState) to root.findViewById<TextView>(R.id.tvDomText)
        }
        GuideSheet.attach(act, root, "암호화폐 ETF 순유입", "etf")
        GuideSheet.attach(act, root, "공포·탐욕 지수", "fng")
        GuideSheet.attach(act, root, "고액 트레이더 롱/숏 (바이낸스 BTC)", "top")
        GuideSheet.attach(act, root, "비트파이넥스 BTC 숏 잔량", "shorts")
    }

    /** 벨 하나의 그림·동작 — 켜 있으면 종모양, 끄면 🔕, 누를 때마다 즉시 바뀐다 */
    private fun bindBell(id: Int, key: String, label: String) {
        // Returns quietly when the layout has no such view, so a missing bell leaves the rest of
        // init running.
        val v = root.findViewById<TextView>(id) ?: return
        // paint reads the stored value every time, so the icon always shows what Prefs holds, not
        // a local copy.
        fun paint() { v.text = if (Prefs.isStateAlarmOn(act, key)) "🔔" else "🔕"; BellIcon.apply(v) }
        paint()
        v.setOnClickListener {
            // Flips the stored value first and then repaints from Prefs, so the icon and toast
            // follow the saved state.
            val on = !Prefs.isStateAlarmOn(act, key)
            Prefs.setStateAlarmOn(act, key, on)
            paint()
            toast(label + if (on) " 시그널이 바뀔 때마다 알람을 보내 드려요" else " 시그널 변화 알람을 껐어요")
        }
    }

    /**
     * handler.post runs tick right away, which refreshes now and then every 30 seconds.
     */
    fun start() { if (!running) { running = true; handler.post(tick) } }
    /**
     * Clearing running lets a later start() post tick again.
     */
    fun stop() { running = false; handler.removeCallbacks(tick) }

    /**
     * Writes a signed percent with one decimal, e.g. 2.345 becomes "+2.3%"; null shows a muted
     * dash, and zero counts as non-negative for the color.
     */
    private fun pctText(tv: TextView, v: Double?) {
        if (v == null) {
            tv.text = "—"; tv.setTextColor(ContextCompat.getColor(act, R.color.muted)); return
        }
        tv.text = String.format(Locale.US, "%+.1f%%", v)
        tv.setTextColor(ContextCompat.getColor(act, if (v >= 0) R.color.down else R.color.up))
    }

    /* ---------- 청산 집중 구간 — 가격대 × 롱/숏 2열 ---------- */
    private val prevLbl = mutableMapOf<String, String?>()
    /**
     * Current label and tone per card key, written by the futstat and macro callbacks; paintState
     * draws nothing for a key until it is present here.
     */
    private val stLbl = mutableMapOf<String, Pair<String, String>>()  // key → label, tone

    /**
     * Latest liquidation alerts from DataApi.data; renderLevels reads it to decide which level
     * bells are lit.
     */
    private var liqAlertList = listOf<org.json.JSONObject>()
    /**
     * Last level ranking received, kept so renderLiqAlerts can redraw the bells without a new
     * request; null until the first liqLevels response.
     */
    private var lastLevels: org.json.JSONObject? = null

    /**
     * Picks a unit by magnitude, e.g. 2,345,000 becomes "$2.3M" and 950 becomes "$950"; negative
     * values fall through to the plain branch.
     */
    private fun fmtUsd(v: Double): String = when {
        v >= 1e9 -> String.format(Locale.US, "$%.2fB", v / 1e9)
        v >= 1e6 -> String.format(Locale.US, "$%.1fM", v / 1e6)
        v >= 1e3 -> String.format(Locale.US, "$%.0fK", v / 1e3)
        else -> String.format(Locale.US, "$%.0f", v)
    }

    /**
     * Sends two independent requests, the map grid and the level ranking, whose callbacks may
     * arrive in either order.
     */
    private fun refreshLiq() {
        DataApi.liqmap(liqPct) { g, err ->
            val tv = root.findViewById<TextView>(R.id.tvLiqTime)
            // On failure only the time label changes, so the map keeps showing the previous data.
            if (g == null) { tv.text = err ?: "연결 실패"; return@liqmap }
            val map = root.findViewById<LiqMapView>(R.id.liqMap)
            map.setData(g)
            // asof is used directly as milliseconds, unlike the shorts and top timestamps, which
            // are multiplied by 1000.
            tv.text = "갱신 ${tf.format(java.util.Date(g.optLong("asof")))}"

            // 가격이 ±3% 내에 닿을 때 청산되는 롱/숏 총 규모 (USD)
            val price = g.optDouble("price")
            // The grid holds n price buckets; "long" and "short" are each indexed by leverage
            // tier, then by bucket.
            val n = g.optInt("n")
            val levs = g.getJSONArray("levs").length()
            // Sums one bucket across all leverage tiers; a missing cell counts as 0.
            fun sumCol(long: Boolean, b: Int): Double {
                val arr = if (long) g.getJSONArray("long") else g.getJSONArray("short")
                var s = 0.0
                for (l in 0 until levs) s += arr.getJSONArray(l).optDouble(b, 0.0)
                return s
            }
            val longs = DoubleArray(n) { sumCol(true, it) }
            val shorts = DoubleArray(n) { sumCol(false, it) }
            var down3 = 0.0
            var up3 = 0.0
            for (b in 0 until n) {
                // bucketPrice depends on the grid passed to setData above, so setData must run
                // before this loop.
                val mid = map.bucketPrice(b)
                // Relative distance from the current price, e.g. a mid of 58,500 at a price of
                // 60,000 gives -0.025, which falls in the 3% band for longs.
                val pctAway = mid / price - 1.0
                // A bucket exactly at the current price (pctAway 0) is counted on neither side.
                if (pctAway < 0 && pctAway >= -0.03) down3 += longs[b]   // 가격이 내려오며 청산될 롱
                if (pctAway > 0 && pctAway <= 0.03) up3 += shorts[b]      // 가격이 올라가며 청산될 숏
            }
            // The sums are multiplied by the current price to get USD, e.g. 12.5 at a price of
            // 60,000 shows "$750K".
            root.findViewById<TextView>(R.id.tvLiq3).text =
                "3% 하락 시 롱 청산 ${fmtUsd(down3 * price)}" +
                "  ·  3% 상승 시 숏 청산 ${fmtUsd(up3 * price)}"
        }
        // 가격대별 청산 규모 순위
        DataApi.liqLevels { lv, _ -> lv?.let { renderLevels(it) } }
    }

    /** 가격대(구간) × 롱/숏 규모 순위 */
    private fun renderLevels(lv: org.json.JSONObject) {
        // Cached first so a later renderLiqAlerts can redraw these rows with new bell states.
        lastLevels = lv
        for (side in listOf("long", "short")) {
            val isLong = side == "long"
            val rowsId = if (isLong) R.id.liqLongRows else R.id.liqShortRows
            val rows = root.findViewById<LinearLayout>(rowsId)
            rows.removeAllViews()
            // A missing or empty side shows a single muted dash and skips the row building.
            val arr = lv.optJSONArray(side)?.objects() ?: emptyList()
            if (arr.isEmpty()) {
                rows.addView(TextView(act).apply { text = "—"; setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 12f })
                continue
            }
            for (i in arr.indices) {
                val o = arr[i]
                // Rank is the 1-based position in the server array; alerts are matched by side and
                // rank, so the array order defines which level a saved alert points at.
                val rank = i + 1
                // 순위·가격 + 🔔 (알람이 걸린 단계는 진하게)
                val row = LinearLayout(act).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }
                val head = TextView(act).apply {
                    text = "${rank}차  ${String.format(Locale.US, "%,.0f", o.optDouble("price"))}"
                    setTextColor(ContextCompat.getColor(act,
                        if (isLong) R.color.down else R.color.up))
                    // Sets monospace first and then re-applies it with bold, so the price digits
                    // stay aligned in bold.
                    textSize = 15f; typeface = Typeface.MONOSPACE; setTypeface(typeface, Typeface.BOLD)
                }
                // Only alerts whose side is exactly this side and whose rank is this rank match;
                // "both"-side alerts and alerts without a rank leave every bell dim.
                val rankAlert = liqAlertList.firstOrNull {
                    it.optString("side") == side && it.optInt("rank") == rank }
                val bell = TextView(act).apply {
                    text = "🔔"; textSize = 15f; setPadding(18, 0, 6, 0)
                    // Full opacity marks a level that already has an alert; 0.35 marks one that
                    // can be added with a tap.
                    alpha = if (rankAlert != null) 1f else 0.35f
                    BellIcon.apply(this)
                    // The click captures rankAlert as it was at render time; after a change,
                    // refresh rebuilds the rows with the new state.
                    setOnClickListener { onLevelBellClick(rankAlert, side, rank) }
                }
                row.addView(head); row.addView(bell)
                val sub = TextView(act).apply {
                    text = "${fmtUsd(o.optDouble("usd"))} · ${String.format(Locale.US, "%+.2f%%", o.optDouble("pct"))}"
                    setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 11f
                }
                rows.addView(row); rows.addView(sub)
            }
        }
    }

    /** 단계 🔔 — 설정·편집 창이 없다. 꺼져 있으면 "그 단계에 닿을 때" 알람, 켜져 있으면 지운다. */
    private fun onLevelBellClick(existing: org.json.JSONObject?, side: String, rank: Int) {
        // A lit bell deletes its alert; refresh then reloads the alert list, and renderLiqAlerts
        // redraws the bells.
        if (existing != null) {
            val id = existing.optString("id")
            DataApi.alertDelete("liq", id) { _, e ->
                if (e != null) toast("실패: $e")
                else { toast("청산 구간 접근 알람에서 삭제되었습니다"); refresh() }
            }
            return
        }
        // 새 규칙: 이 단계만, 가격이 해당 구간에 닿을 때(±0.5% 안), 한 번만 알린다
        val alert = org.json.JSONObject()
            .put("side", side).put("ranks", rank).put("rank", rank)
            .put("within", 0.5).put("repeat", "once")
            .put("mode", "vibrate").put("enabled", true)
        // A null id makes this a new alert; success refreshes so the bell lights up.
        DataApi.alertSave("liq", null, alert) { _, e ->
            if (e != null) toast("실패: $e")
            else { toast("청산 구간 접근 알람에 등록되었습니다"); refresh() }
        }
    }

    /**
     * Each call updates its own card independently, so one failing endpoint does not blank the
     * others.
     */
    private fun refresh() {
        refreshLiq()
        refreshFut()
        refreshMacro()
        val st = root.findViewById<TextView>(R.id.tvDataStatus)
        DataApi.data { d, err ->
            if (d == null) { st.text = "서버 연결 실패 — $err"; return@data }
            st.text = ""

            d.optJSONObject("shorts")?.let { s ->
                root.findViewById<TextView>(R.id.tvShortsValue).text =
                    String.format(Locale.US, "%,.0f BTC", s.optDouble("value"))
                root.findViewById<TextView>(R.id.tvShortsTime).text =
                    "갱신 ${tf.format(java.util.Date(s.optLong("ts") * 1000))}"
                pctText(root.findViewById(R.id.tvChg1h), s.doubleOrNull("chg_1h"))
                pctText(root.findViewById(R.id.tvChg4h), s.doubleOrNull("chg_4h"))
                pctText(root.findViewById(R.id.tvChg1d), s.doubleOrNull("chg_1d"))
                val series = s.optJSONArray("series")
                // A missing series clears the sparkline to an empty list; a non-numeric entry
                // makes getDouble throw.
                root.findViewById<SparklineView>(R.id.sparkShorts).values =
                    series?.let { a -> (0 until a.length()).map { a.getDouble(it) } } ?: emptyList()
            }

            // A missing array becomes an empty list, which shows the "no alerts" text for that
            // section.
            val alerts = d.optJSONArray("shorts_alerts")
            renderAlerts(alerts?.objects() ?: emptyList())

            val fngAlerts = d.optJSONArray("fng_alerts")
            renderFngAlerts(fngAlerts?.objects() ?: emptyList())

            val topAlerts = d.optJSONArray("top_alerts")
            renderTopAlerts(topAlerts?.objects() ?: emptyList())

            // This also re-renders the level bells, because renderLiqAlerts redraws from
            // lastLevels.
            val liqAlerts = d.optJSONArray("liq_alerts")
            renderLiqAlerts(liqAlerts?.objects() ?: emptyList())

            // The card changes only when a value is present; otherwise it keeps its last reading.
            d.optJSONObject("fng")?.takeIf { it.has("value") }?.let { f ->
                val v = f.optInt("value")
                val tvF = root.findViewById<TextView>(R.id.tvFng)
                tvF.text = v.toString()
                tvF.setTextColor(ContextCompat.getColor(act,
                    when { v < 45 -> R.color.down; v > 55 -> R.color.up; else -> R.color.text }))
                root.findViewById<TextView>(R.id.tvFngLabel).text = fngKo(f.optString("label"))
                val hist = f.optJSONArray("history")?.objects() ?: emptyList()
                // Index 1 is labeled as yesterday and index 7 as a week ago; entries the history
                // lacks are dropped, so a short history shows fewer parts or an empty line.
                root.findViewById<TextView>(R.id.tvFngHist).text = listOfNotNull(
                    hist.getOrNull(1)?.let { "어제 ${it.optInt("value")}" },
                    hist.getOrNull(7)?.let { "일주일 전 ${it.optInt("value")}" },
                ).joinToString(" · ")
            }

            // 고액 트레이더 롱/숏
            d.optJSONObject("top")?.takeIf { it.has("position") }?.let { tb ->
                val p = tb.getJSONObject("position")
                // The block only requires "position"; a missing "account" makes getJSONObject
                // throw.
                val acc = tb.getJSONObject("account")
                root.findViewById<RatioBarView>(R.id.barPosition).longPct = p.optDouble("long")
                root.findViewById<RatioBarView>(R.id.barAccount).longPct = acc.optDouble("long")
                root.findViewById<TextView>(R.id.tvPosition).text =
                    "롱/숏 비율 ${String.format(Locale.US, "%.2f", p.optDouble("ratio"))}"
                root.findViewById<TextView>(R.id.tvAccount).text =
                    "롱/숏 비율 ${String.format(Locale.US, "%.2f", acc.optDouble("ratio"))}"
                root.findViewById<TextView>(R.id.tvTopTime).text =
                    "갱신 ${tf.format(java.util.Date(p.optLong("ts") * 1000))}"
            }
        }
    }

    /** 상태 라벨 — 직전 상태가 있으면 「(종료)직전 - 」를 앞에 작고 옅게 붙인다 */
    private fun paintState(key: String) {
        // Any key other than "oi" draws into the dominance state view.
        val tv = root.findViewById<TextView>(
            if (key == "oi") R.id.tvFutState else R.id.tvDomState)
        // Returns until the current label has arrived, so a previous label from futsig alone draws
        // nothing yet.
        val (label, tone) = stLbl[key] ?: return
        val col = ContextCompat.getColor(act,
            when (tone) { "up" -> R.color.up; "down" -> R.color.down; else -> R.color.text })
        // Resets the view-level style, since bold now comes only from the span on the new label.
        tv.setTypeface(null, Typeface.NORMAL)
        val b = SpannableStringBuilder()
        // 직전 상태 「(종료)중립 - 」 — 새 상태보다 작고 옅게, 종료 표지가 붙는다
        prevLbl[key]?.let { old ->
            b.append("(종료)$old - ")
            // The previous-state prefix gets a fixed gray and 0.62 size so it reads as secondary
            // to the current label.
            b.setSpan(ForegroundColorSpan(0xFF6B7280.toInt()), 0, b.length, 0)
            b.setSpan(RelativeSizeSpan(0.62f), 0, b.length, 0)
        }
        // Start offset of the current label, so the tone color and bold cover only the label, not
        // the prefix.
        val s = b.length
        b.append(label)
        b.setSpan(ForegroundColorSpan(col), s, b.length, 0)
        b.setSpan(android.text.style.StyleSpan(Typeface.BOLD), s, b.length, 0)
        tv.text = b
    }

    /**
     * futsig supplies the previous states and recent signals; futstat supplies the current OI
     * state and funding; the two callbacks do not depend on each other.
     */
    private fun refreshFut() {
        DataApi.futsig { d, _ ->
            // 직전 레짐 — "방금 전 상태" 비교의 기준
            fun prev(d: org.json.JSONObject?, key: String, tvId: Int) {
                val arr = d?.optJSONArray(key)?.objects() ?: emptyList()
                val p = arr.getOrNull(1)
                // The separate previous-state views are hidden, because paintState now draws the
                // previous label inline.
                root.findViewById<TextView>(tvId).visibility = android.view.View.GONE
                prevLbl[if (key == "oi_hist") "oi" else "dom"] = p?.optString("label")?.ifBlank { null }
                paintState(if (key == "oi_hist") "oi" else "dom")
            }
            prev(d, "oi_hist", R.id.tvFutPrev)
            prev(d, "dom_hist", R.id.tvDomPrev)
            // 카드 최신 시그널 — 본문 줄임 없이 원문 그대로
            val tvSig = root.findViewById<TextView>(R.id.tvFutSig)
            val items = d?.optJSONArray("items")?.objects() ?: emptyList()
            // Keeps items whose second-based ts is under 86,400 seconds old, then the first two in
            // server order.
            val rec = items.filter {
                System.currentTimeMillis() / 1000 - it.optLong("ts") < 86400 } // 최근 1일 시그널만
                .take(2)
            if (rec.isEmpty()) tvSig.visibility = View.GONE else {
                tvSig.visibility = View.VISIBLE
                tvSig.text = SpannableStringBuilder().apply {
                    rec.forEachIndexed { i, o ->
                        if (i > 0) append("\n")
                        val lv = o.optInt("level")
                        // Level 3 maps to warning, 2 to caution and any other value to info.
                        val mk = when (lv) { 3 -> "경고"; 2 -> "주의"; else -> "정보" }
                        val hdr = "${tf.format(java.util.Date(o.optLong("ts") * 1000))} · $mk · ${o.optString("name")}"
                        val hs = length
                        append(hdr)
                        val dir = o.optString("dir")
                        val hc = ContextCompat.getColor(act,
                            when (dir) { "up" -> R.color.up; "down" -> R.color.down; else -> R.color.text })
                        setSpan(ForegroundColorSpan(hc), hs, length, 0)
                        setSpan(android.text.style.StyleSpan(Typeface.BOLD), hs, length, 0)
                        // The body goes on its own indented line in the muted color, below the
                        // colored bold header.
                        val ms = length; append("\n  " + o.optString("text"))
                        setSpan(ForegroundColorSpan(ContextCompat.getColor(act, R.color.muted)), ms, length, 0)
                    }
                }
            }
        }
        DataApi.futstat { d, _ ->
            if (d == null) return@futstat
            // A null response or a missing "state" leaves the whole futures card unchanged.
            val s = d.optJSONObject("state") ?: return@futstat
            stLbl["oi"] = s.optString("label", "—") to s.optString("tone")
            paintState("oi")
            root.findViewById<TextView>(R.id.tvFutText).text = s.optString("text")
            // An OI of zero or missing shows a dash; the 24-hour change tail appears only when the
            // value is present.
            val oi = d.optDouble("oi", 0.0); val chg = d.doubleOrNull("oi_chg24")
            // e.g. a change of 1.234 appends "  +1.23%" in the up color; zero also uses the up
            // color.
            root.findViewById<TextView>(R.id.tvFutOi).text = colored(if (oi > 0) String.format(Locale.US, "%,.0f BTC", oi) else "—",
                if (chg != null) String.format(Locale.US, "  %+.2f%%", chg) else null,
                if (chg != null) (if (chg >= 0) R.color.up else R.color.down) else null)
            // next_ts is in seconds; zero or missing leaves out the next-settlement text.
            val fr = d.doubleOrNull("funding"); val ntTs = d.optLong("next_ts")
            val ntStr = if (ntTs > 0) "  · 다음 정산 " + java.text.SimpleDateFormat("HH:mm", java.util.Locale.KOREA).format(java.util.Date(ntTs * 1000)) else ""
            // Funding is a fraction shown as a percent, e.g. 0.0001 becomes "+0.0100%"; negative
            // uses the down color, 0.0003 and above the accent color, otherwise plain text.
            root.findViewById<TextView>(R.id.tvFutFunding).text = colored(
                fr?.let { String.format(Locale.US, "%+.4f%%", it * 100) } ?: "—", ntStr, R.color.muted,
                fr?.let { if (it < 0) R.color.down else if (it >= 0.0003) R.color.accent else R.color.text })
            // 펀딩비 부호로 어느 쪽이 펀딩을 받는지 덧붙인다 (강조색·굵게)
            val bias = when { fr == null || fr == 0.0 -> null; fr > 0 -> "  · 숏이 받아요"; else -> "  · 롱이 받아요" }
            if (bias != null) {
                val tvf = root.findViewById<TextView>(R.id.tvFutFunding)
                // Wraps the current spanned text so the colors set by colored() survive the
                // append.
                val b = SpannableStringBuilder(tvf.text)        // 기존 색 보존
                val s = b.length; b.append(bias)
                b.setSpan(ForegroundColorSpan(ContextCompat.getColor(act, R.color.accent)), s, b.length, 0)
                b.setSpan(android.text.style.StyleSpan(Typeface.BOLD), s, b.length, 0)
                b.setSpan(android.text.style.RelativeSizeSpan(0.9f), s, b.length, 0)
                tvf.text = b
            }
        }
    }

    /** main 뒤에 0.9배 크기의 tail을 붙이고, 주어진 색을 각각 입힌다 */
    private fun colored(main: String, tail: String?, tailColorRes: Int?, mainColorRes: Int? = null): CharSequence {
        val b = SpannableStringBuilder()
        b.append(main)
        mainColorRes?.let { b.setSpan(ForegroundColorSpan(ContextCompat.getColor(act, it)), 0, b.length, 0) }
        tail?.let {
            val s = b.length; b.append(it)
            tailColorRes?.let { c -> b.setSpan(ForegroundColorSpan(ContextCompat.getColor(act, c)), s, b.length, 0) }
            b.setSpan(android.text.style.RelativeSizeSpan(0.9f), s, b.length, 0)
        }
        return b
    }

    /** 도미넌스 · 알트 시즌 · ETF 순유입 */
    private fun refreshMacro() {
        // A null response leaves all macro cards unchanged.
        DataApi.macro { m, _ ->
            if (m == null) return@macro
            // 비트코인 도미넌스 + 24시간 변화
            val domSt = m.optJSONObject("domstate")
            m.optJSONObject("dom")?.let {
                // Without "domstate" there is no tail at all; with it but without "dchg", a
                // still-recording note is shown instead of a number.
                val chg24 = domSt?.doubleOrNull("dchg")   // null이면 기록 중 안내
                val t = root.findViewById<TextView>(R.id.tvDom)
                // e.g. btc 54.321 and dchg -0.153 show "54.3%  24시간 ▼0.15%p", with the arrow
                // carrying the sign.
                t.text = colored(
                    String.format(Locale.US, "%.1f%%", it.optDouble("btc")),
                    if (domSt == null) null else if (chg24 == null) "  24시간 변화 기록 중"
                    else String.format(Locale.US, "  24시간 %s%.2f%%p", if (chg24 >= 0) "▲" else "▼", kotlin.math.abs(chg24)),
                    R.color.muted)
            }
            // 시장 상태 + 문구 + 알트 시즌 레벨
            if (domSt != null) {
                // Stores the dominance state for paintState, which also draws any previous label
                // from futsig.
                stLbl["dom"] = domSt.optString("label", "—") to domSt.optString("tone")
                paintState("dom")
                root.findViewById<TextView>(R.id.tvDomText).text =
                    domSt.optString("text") + domSt.optString("extra").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                // 알트 시즌 5단계
                domSt.optJSONObject("alt5")?.let { a ->
                    val lv = a.optInt("level").coerceIn(1, 5)
                    val col = ContextCompat.getColor(act,
                        when (a.optString("tone")) { "up" -> R.color.up; "down" -> R.color.down; else -> R.color.text })
                    root.findViewById<TextView>(R.id.tvAlt).text =
                        SpannableStringBuilder("●".repeat(lv) + "○".repeat(5 - lv) + " " + a.optString("label")).apply {
                            setSpan(ForegroundColorSpan(col), 0, length, 0)
                        }
                }
            }
            m.optJSONObject("alt")?.let {
                // The index goes straight into the progress value, so its range must suit the
                // bar's maximum.
                val pct = it.optInt("index")
                root.findViewById<ProgressBar>(R.id.pbAlt).progress = pct
                root.findViewById<TextView>(R.id.tvAltSub).text =
                    "상위 ${it.optInt("n")}개 알트 중 ${pct}%가 90일간 비트코인보다 수익률이 좋았다는 뜻"
            }
            // 암호화폐 ETF 순유입 (비트코인+이더리움)
            // 단위가 M$면 백만 달러 단위
            m.optJSONObject("etf")?.let { e ->
                val unit = if (e.optString("unit") == "M\$") 1_000_000.0 else 1.0
                val btcUsd = e.optDouble("btc", 0.0) * unit
                // A missing eth value shows a not-ready note and is left out of the total.
                val ethUsd = e.doubleOrNull("eth")?.let { it * unit }
                val totUsd = btcUsd + (ethUsd ?: 0.0)
                root.findViewById<TextView>(R.id.tvEtf).run {
                    text = musd(totUsd)
                    // A zero total uses the up color.
                    setTextColor(ContextCompat.getColor(act, if (totUsd >= 0) R.color.up else R.color.down))
                }
                root.findViewById<TextView>(R.id.tvEtfSub).text =
                    "비트코인 ETF ${musd(btcUsd)} · 이더리움 ETF ${ethUsd?.let { musd(it) } ?: "준비 중"}"
                // The date is parsed in English month-name form and reformatted for Korean; any
                // parse failure leaves the label empty.
                root.findViewById<TextView>(R.id.tvEtfDate).text = try {
                    val d = java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.US).parse(e.optString("date"))
                    java.text.SimpleDateFormat("M. d.", java.util.Locale.KOREA).format(d!!) + " 기준"
                } catch (_: Exception) { "" }
            }
        }
    }

    /**
     * Always prefixes a sign, "+" for zero, e.g. -2,400,000 becomes "-$2.4M"; anything under a
     * million is shown in thousands.
     */
    private fun musd(v: Double): String {
        val a = kotlin.math.abs(v); val sgn = if (v < 0) "-" else "+"
        val body = when {
            a >= 1e9 -> String.format(Locale.US, "$%.2fB", a / 1e9)
            a >= 1e6 -> String.format(Locale.US, "$%.1fM", a / 1e6)
            else -> String.format(Locale.US, "$%.0fK", a / 1e3)
        }
        return sgn + body
    }

    /**
     * Matches case-insensitively; unknown labels are shown as received.
     */
    private fun fngKo(label: String): String = when (label.lowercase()) {
        "extreme fear" -> "극단적 공포"
        "fear" -> "공포"
        "neutral" -> "중립"
        "greed" -> "탐욕"
        "extreme greed" -> "극단적 탐욕"
        else -> label
    }

    /* ---------- 저장된 숏 급증 알람 — 행별 스위치·수정·삭제 ---------- */

    private val windowNames = linkedMapOf("1h" to "1시간", "4h" to "4시간", "1d" to "1일")

    /**
     * Shorts alerts use their own shortsAlert endpoints, unlike the other three kinds, which go
     * through alertRow and alertSave with a type.
     */
    private fun renderAlerts(list: List<org.json.JSONObject>) {
        val box = root.findViewById<LinearLayout>(R.id.shortsAlertRows)
        box.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoShortsAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val row = inf.inflate(R.layout.item_price_alert_row, box, false)
            // getString throws when an alert has no id, which aborts the rest of the list.
            val id = a.getString("id")
            // 스위치: 켜기/끄기를 바로 저장, 실패하면 되돌린다
            row.findViewById<MaterialSwitch>(R.id.swEnabled).run {
                // The stored state is set before the listener is attached, so filling the row does
                // not send a save.
                isChecked = a.optBoolean("enabled", true)
                setOnCheckedChangeListener { _, on -> onShortsToggle(id, this, on) }
            }
            row.findViewById<TextView>(R.id.tvCond).text =
                "${windowNames[a.optString("window")]} 증가율 ${String.format(Locale.US, "%.1f", a.optDouble("pct"))}% 이상"
            row.findViewById<TextView>(R.id.tvSub).text = listOf(
                if (a.optString("repeat") == "once") "한번만" else "매번",
                AlarmStyle.label(a.optString("mode"))).joinToString(" · ")
            row.findViewById<View>(R.id.body).setOnClickListener { alertDialog(a) }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                // After a delete, refresh reloads the list and this row disappears.
                DataApi.shortsAlertDelete(id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
            }
            box.addView(row)
        }
    }

    /**
     * Sends only the enabled flag; on success refresh rebuilds the rows, and on failure the switch
     * goes back to its previous state.
     */
    private fun onShortsToggle(id: String, sw: MaterialSwitch, on: Boolean) {
        DataApi.shortsAlertSave(id, org.json.JSONObject().put("enabled", on)) { _, e ->
            if (e != null) {   // 되돌릴 때는 리스너를 잠시 떼어 다시 저장하지 않는다
                toast("실패: $e"); sw.setOnCheckedChangeListener(null); sw.isChecked = !on
                // Reattaches the same handler so later taps save again.
                sw.setOnCheckedChangeListener { _, o -> onShortsToggle(id, sw, o) }
            } else refresh()
        }
    }

    /** @param existing 있으면 수정 모드 */
    private fun alertDialog(existing: org.json.JSONObject?) {
        // Inflated without a parent, because the dialog takes the view through setView.
        val v = inf.inflate(R.layout.dialog_shorts_alert, null)
        val winGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.windowGroup)
        val etPct = v.findViewById<TextInputEditText>(R.id.etPct)
        NumberInput.attach(etPct)
        val repGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val modeGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup); val tvModeName = v.findViewById<TextView>(R.id.tvModeName)

        // Defaults for a new alert are 1h, once and phone mode.
        val winIds = buildToggles(winGroup, windowNames.map { it.key to it.value }, existing?.optString("window") ?: "1h")
        val repIds = buildToggles(repGroup, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "once")
        val modePicker = AlarmStyle.attach(act, modeGroup, tvModeName, existing?.optString("mode") ?: "phone")
        // Shown with one decimal, e.g. 12.5.
        if (existing != null) etPct.setText(String.format(Locale.US, "%.1f", existing.optDouble("pct")))

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "숏 급증 알람 추가" else "숏 급증 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        // getButton returns the button only after show(), hence this order.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            saveShortsAlert(etPct, winIds, winGroup, repIds, repGroup, modePicker, existing, dlg)
        }
    }

    private fun saveShortsAlert(
        etPct: TextInputEditText, winIds: Map<Int, String>, winGroup: MaterialButtonToggleGroup,
        repIds: Map<Int, String>, repGroup: MaterialButtonToggleGroup,
        modePicker: AlarmStyle.Picker, existing: org.json.JSONObject?, dlg: AlertDialog,
    ) {
        val pct = etPct.numberValue()
        // Zero, negative or unreadable input shows a toast and keeps the dialog open.
        if (pct == null || pct <= 0) { toast("증가율 %를 입력하세요"); return }
        val body = org.json.JSONObject()
            .put("window", winIds[winGroup.checkedButtonId] ?: "1h")
            .put("pct", pct)
            .put("repeat", repIds[repGroup.checkedButtonId] ?: "once")
            .put("mode", modePicker.value())
            .put("enabled", true)
        // A null id creates a new alert; the dialog closes only after a successful save.
        DataApi.shortsAlertSave(existing?.optString("id"), body) { _, e ->
            if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
        }
    }

    /** 토글 버튼들을 만들고 현재값을 체크, id→key 맵을 돌려준다. emoji=true면 글씨 크기를 바꾸지 않는다. */
    private fun buildToggles(g: MaterialButtonToggleGroup, labels: List<Pair<String, String>>, sel: String, emoji: Boolean = false): Map<Int, String> {
        val ids = mutableMapOf<Int, String>()
        for ((k, label) in labels) {
            val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
            b.id = View.generateViewId(); b.text = label; if (!emoji) b.textSize = 13f
            ids[b.id] = k; g.addView(b)
        }
        ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
        return ids
    }

    /** 알람 행 공통 생성부 — 스위치/본문/삭제 */
    private fun alertRow(rows: LinearLayout, type: String, a: org.json.JSONObject, cond: String, onEdit: () -> Unit) {
        val row = inf.inflate(R.layout.item_price_alert_row, rows, false)
        val id = a.getString("id")
        row.findViewById<MaterialSwitch>(R.id.swEnabled).run {
            isChecked = a.optBoolean("enabled", true)
            // As in renderAlerts, the switch is set before the listener so rendering does not
            // save.
            setOnCheckedChangeListener { _, on -> alertRowToggle(type, id, this, on) }
        }
        row.findViewById<TextView>(R.id.tvCond).text = cond
        row.findViewById<TextView>(R.id.tvSub).text = listOf(
            if (a.optString("repeat") == "once") "한번만" else "매번",
            AlarmStyle.label(a.optString("mode"))).joinToString(" · ")
        row.findViewById<View>(R.id.body).setOnClickListener { onEdit() }
        row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
            DataApi.alertDelete(type, id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
        }
        rows.addView(row)
    }

    /**
     * Same revert pattern as onShortsToggle, with type routing it to the generic alertSave.
     */
    private fun alertRowToggle(type: String, id: String, sw: MaterialSwitch, on: Boolean) {
        DataApi.alertSave(type, id, org.json.JSONObject().put("enabled", on)) { _, e ->
            if (e != null) {   // 되돌릴 때는 리스너를 잠시 떼어 다시 저장하지 않는다
                toast("실패: $e"); sw.setOnCheckedChangeListener(null); sw.isChecked = !on
                sw.setOnCheckedChangeListener { _, o -> alertRowToggle(type, id, sw, o) }
            } else refresh()
        }
    }

    /** 모드 토글 + 이름 표시를 한 번에 연결 */
    private fun bindMode(v: View, existing: org.json.JSONObject?): AlarmStyle.Picker {
        val group = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val text = v.findViewById<TextView>(R.id.tvModeName)
        return AlarmStyle.attach(act, group, text, existing?.optString("mode") ?: "phone")
    }

    /* ---------- 공포탐욕 지수 ---------- */

    private fun fngZone(v: Int): String = when {
        v <= 24 -> "극단적 공포"; v <= 44 -> "공포"; v <= 55 -> "중립"
        v <= 74 -> "탐욕"; else -> "극단적 탐욕"
    }

    private fun renderFngAlerts(list: List<org.json.JSONObject>) {
        val box = root.findViewById<LinearLayout>(R.id.fngAlertRows)
        box.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoFngAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            // Any cond other than "zone" or "below" is shown as "above".
            val cond = when (a.optString("cond")) {
                "zone" -> "구간이 바뀔 때 (공포↔중립↔탐욕)"
                "below" -> "지수 ${a.optInt("value")} 이하 (${fngZone(a.optInt("value"))})"
                else -> "지수 ${a.optInt("value")} 이상 (${fngZone(a.optInt("value"))})"
            }
            alertRow(box, "fng", a, cond) { fngDialog(a) }
        }
    }

    /** 공포탐욕 지수 알람 추가·수정 창 */
    private fun fngDialog(existing: org.json.JSONObject?) {
        val v = inf.inflate(R.layout.dialog_fng_alert, null)
        val condGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val tvCondHelp = v.findViewById<TextView>(R.id.tvCondHelp)
        val valueBox = v.findViewById<View>(R.id.valueBox)
        val tvValue = v.findViewById<TextView>(R.id.tvValue)
        val slider = v.findViewById<Slider>(R.id.slider)
        val repGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)

        val condIds = buildToggles(condGroup, listOf("zone" to "구간 바뀔 때", "below" to "이하", "above" to "이상"),
            existing?.optString("cond") ?: "zone")
        val repIds = buildToggles(repGroup, listOf("once" to "한번만 알림", "every" to "매번 알림"),
            existing?.optString("repeat") ?: "every")
        val modePicker = bindMode(v, existing)

        // Defaults to 50; an existing alert without a value gives 0.
        slider.value = (existing?.optInt("value") ?: 50).toFloat()

        // Hides the value box in zone mode and keeps the help text and value label in step with
        // the current choices.
        fun syncUi() {
            val cond = condIds[condGroup.checkedButtonId]
            valueBox.visibility = if (cond == "zone") View.GONE else View.VISIBLE
            tvCondHelp.text = when (cond) {
                "zone" -> "극단적 공포 ↔ 공포 ↔ 중립 ↔ 탐욕 ↔ 극단적 탐욕 구간을 넘어갈 때마다"
                else -> "지수가 설정값에 닿으면 (하루 1회 갱신)"
            }
            tvValue.text = "${slider.value.toInt()}  ${fngZone(slider.value.toInt())}"
        }
        syncUi()
        // Only newly checked buttons resync; the uncheck event of the old button is ignored.
        condGroup.addOnButtonCheckedListener { _, _, checked -> if (checked) syncUi() }
        slider.addOnChangeListener { _, _, _ -> syncUi() }

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "탐욕지수 알람 추가" else "탐욕지수 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val body = org.json.JSONObject()
                .put("cond", condIds[condGroup.checkedButtonId] ?: "zone")
                .put("value", slider.value.toInt())
                .put("repeat", repIds[repGroup.checkedButtonId] ?: "every")
                .put("mode", modePicker.value())
                .put("enabled", true)
            DataApi.alertSave("fng", existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
            }
        }
    }

    /* ---------- 고액 트레이더 롱/숏 ---------- */

    private fun renderTopAlerts(list: List<org.json.JSONObject>) {
        val box = root.findViewById<LinearLayout>(R.id.topAlertRows)
        box.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoTopAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            // Only "account" shows as account-based; every other value shows as position-based.
            val who = if (a.optString("basis") == "account") "계정" else "포지션"
            val cond = if (a.optString("cond") == "below") "이하" else "이상"
            // The percent is truncated to a whole number for display.
            alertRow(box, "top", a, "$who 기준 롱 ${a.optDouble("pct").toInt()}% $cond") { topDialog(a) }
        }
    }

    private fun topDialog(existing: org.json.JSONObject?) {
        val v = inf.inflate(R.layout.dialog_top_alert, null)
        val basisGrp = v.findViewById<MaterialButtonToggleGroup>(R.id.basisGroup); val condGrp = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val slider = v.findViewById<Slider>(R.id.slider); val tvVal = v.findViewById<TextView>(R.id.tvValue)
        val repGrp = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)

        val basisIds = buildToggles(basisGrp, listOf("position" to "포지션 (금액)", "account" to "계정 (사람 수)"), existing?.optString("basis") ?: "position")
        val condIds = buildToggles(condGrp, listOf("above" to "이상이면 알람", "below" to "이하면 알람"), existing?.optString("cond") ?: "above")
        val repIds = buildToggles(repGrp, listOf("once" to "한번만 알림", "every" to "매번 알림"), existing?.optString("repeat") ?: "once")
        val modePicker = bindMode(v, existing)
        // Defaults to 70 percent long.
        slider.value = (existing?.optDouble("pct")?.toInt() ?: 70).toFloat()
        // Short is shown as the complement, e.g. 70 gives "롱 70%  /  숏 30%".
        fun syncPct() { val l = slider.value.toInt(); tvVal.text = "롱 ${l}%  /  숏 ${100 - l}%" }
        syncPct()
        slider.addOnChangeListener { _, _, _ -> syncPct() }

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "고액 트레이더 알람 추가" else "고액 트레이더 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val body = org.json.JSONObject()
                .put("basis", basisIds[basisGrp.checkedButtonId] ?: "position")
                .put("cond", condIds[condGrp.checkedButtonId] ?: "above")
                .put("pct", slider.value.toInt())
                .put("repeat", repIds[repGrp.checkedButtonId] ?: "once")
                .put("mode", modePicker.value())
                .put("enabled", true)
            DataApi.alertSave("top", existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
            }
        }
    }

    /* ---------- 청산 집중 구간 알람 ---------- */

    private fun renderLiqAlerts(list: List<org.json.JSONObject>) {
        // Stored before the levels redraw so the bells use the new list.
        liqAlertList = list
        lastLevels?.let { renderLevels(it) }   // 등록 상태가 바뀌면 단계별 🔔 밝기도 즉시 갱신
        val box = root.findViewById<LinearLayout>(R.id.liqAlertRows)
        box.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoLiqAlert).visibility =
            if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val side = when (a.optString("side")) { "long" -> "롱 청산"; "short" -> "숏 청산"; else -> "롱·숏 청산" }
            // ranks defaults to 1 and rank to 0, so alerts from the dialog have no fixed rank and
            // alerts from a level bell do.
            val ranks = a.optInt("ranks", 1)
            val rank0 = a.optInt("rank", 0)                     // 단계 지정이 없으면 0
            // e.g. rank 2 gives "2차"; without a rank, ranks 1 gives "1차" and ranks 3 gives "1~3차".
            val rLbl = if (rank0 > 0) "${rank0}차" else if (ranks == 1) "1차" else "1~${ranks}차"
            // Always two decimals, e.g. 0.5 becomes "0.50".
            val within = String.format(Locale.US, "%.2f", a.optDouble("within"))
            alertRow(box, "liq", a, "$side $rLbl 구간에 ${within}% 이내 접근" +
                (if (rank0 > 0) " (구간 따라감)" else "")) { liqDialog(a) }
        }
    }

    /** 집중 구간 접근 알람 — 롱/숏 × 0.05~3.00% 이내, 한번만/매번 */
    private fun liqDialog(existing: org.json.JSONObject?) {
        val v = inf.inflate(R.layout.dialog_liq_alert, null)
        val sideGrp = v.findViewById<MaterialButtonToggleGroup>(R.id.sideGroup)
        val rankGrp = v.findViewById<MaterialButtonToggleGroup>(R.id.rankGroup)
        val tvVal = v.findViewById<TextView>(R.id.tvValue)
        val slider = v.findViewById<Slider>(R.id.slider)
        val repGrp = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)

        val sideIds = buildToggles(sideGrp, listOf("both" to "둘 다",
            "long" to "롱 청산 (아래)", "short" to "숏 청산 (위)"), existing?.optString("side") ?: "both")
        // Keys are "1" to "3"; a saved ranks value outside that range checks nothing, and saving
        // then falls back to 1.
        val rankIds = buildToggles(rankGrp, listOf("1" to "1차만", "2" to "1~2차", "3" to "1~3차"),
            existing?.optInt("ranks")?.toString() ?: "1")
        val repIds = buildToggles(repGrp, listOf("once" to "한번만 알림", "every" to "매번 알림"),
            existing?.optString("repeat") ?: "every")
        val modePicker = bindMode(v, existing)

        // An existing alert without "within" yields NaN, which rounds to 0 and is then clamped up
        // to 0.05.
        val init = existing?.optDouble("within") ?: 0.50
        // Snaps to the 0.05 step and clamps to 0.05–3.00, e.g. 0.53 rounds to 11 steps and becomes
        // 0.55, and 5.0 becomes 3.00.
        slider.value = ((Math.round(init / 0.05) * 0.05).toFloat()).coerceIn(0.05f, 3.00f)
        fun syncPct() { tvVal.text = String.format(Locale.US, "%.2f%% 이내", slider.value) }
        syncPct()
        slider.addOnChangeListener { _, _, _ -> syncPct() }

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "청산 구간 접근 알람 추가" else "청산 구간 접근 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            saveLiqAlert(sideIds, sideGrp, rankIds, rankGrp, slider, repIds, repGrp,
                modePicker, existing, dlg)
        }
    }

    private fun saveLiqAlert(
        sideIds: Map<Int, String>, sideGrp: MaterialButtonToggleGroup,
        rankIds: Map<Int, String>, rankGrp: MaterialButtonToggleGroup,
        slider: Slider,
        repIds: Map<Int, String>, repGrp: MaterialButtonToggleGroup,
        modePicker: AlarmStyle.Picker,
        existing: org.json.JSONObject?, dlg: AlertDialog,
    ) {
        // The body has no "rank", so it describes a range of levels rather than one fixed level.
        val body = org.json.JSONObject()
            .put("side", sideIds[sideGrp.checkedButtonId] ?: "both")
            .put("ranks", (rankIds[rankGrp.checkedButtonId] ?: "1").toInt())
            .put("within", Math.round(slider.value * 100) / 100.0)
            .put("repeat", repIds[repGrp.checkedButtonId] ?: "every")
            .put("mode", modePicker.value())
            .put("enabled", true)
        DataApi.alertSave("liq", existing?.optString("id"), body) { _, e ->
            if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
        }
    }

    /**
     * Short toast used for every success and failure message on this screen.
     */
    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
}
