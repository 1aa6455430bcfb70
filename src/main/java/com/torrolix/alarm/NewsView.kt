/*
 * Drives the news tab: a list of news and schedule items for either watched symbols or everything,
 * a breaking-news list, and an in-tab WebView. The WebView replaces the list when an item with an
 * http link is opened. start fetches both lists from DataApi, and each load clears its container
 * and redraws it in full. Dialogs add a watched symbol by market search, manage starred symbols
 * and post a manual item. Each reloads the news list on success, or, for the manage dialog, on
 * dismiss. The chosen list mode is kept in shared preferences, and openPage and closePage report
 * page state through onPage.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 소식 탭 — 관심 종목/전체 소식·일정, 속보, 기사 페이지(탭 안 WebView),
 * 관심 종목 추가·관리, 일정 알람(🔔), 직접 추가한 항목.
 */
class NewsView(private val act: Activity, private val root: View) {

    /** 기사 페이지가 열리면 true, 닫히면 false (MainActivity가 뒤로가기 콜백을 켜고 끈다) */
    var onPage: ((Boolean) -> Unit)? = null

    private val inf: LayoutInflater = LayoutInflater.from(act)
    /**
     * The same preferences file that ReminderStore uses. The key news_mode holds "watch" or "all".
     */
    private val sp = act.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)
    private var mode = sp.getString("news_mode", "all") ?: "all"
    /**
     * Shows month/day and 24-hour time in the device's default time zone.
     */
    private val tf = SimpleDateFormat("M/d HH:mm", Locale.KOREA)
    private val list: View = root.findViewById(R.id.newsList)
    private val web: WebView = root.findViewById(R.id.newsWeb)
    private val rows: LinearLayout = root.findViewById(R.id.newsRows)
    private val brkRows: LinearLayout = root.findViewById(R.id.brkRows)
    // 펼쳐진 속보 id — 탭이 살아 있는 동안 유지
    private val openSet = mutableSetOf<String>()

    init {
        // 관심 종목만 / 전체 토글 (첫 버튼 = 관심 종목만)
        val grp = root.findViewById<MaterialButtonToggleGroup>(R.id.newsMode)
        val ids = mutableMapOf<Int, String>()
        listOf("watch" to "관심 종목만", "all" to "전체").forEach { (m, label) ->
            val b = inf.inflate(R.layout.item_mode_button, grp, false) as MaterialButton
            b.id = View.generateViewId(); b.text = label
            ids[b.id] = m
            grp.addView(b)
        }
        // The stored mode must be one of the two button values, or first finds no match. Only
        // these values are ever written back.
        grp.check(ids.entries.first { it.value == mode }.key)
        // Only the checked event acts, so the previous button's uncheck is ignored. The new mode
        // is saved before the reload.
        grp.addOnButtonCheckedListener { _, id, checked ->
            if (checked) ids[id]?.let { mode = it; sp.edit().putString("news_mode", it).apply(); loadNews() }
        }
        root.findViewById<Button>(R.id.btnNewsAdd).setOnClickListener { addDialog() }
        root.findViewById<TextView>(R.id.tvWatch).setOnClickListener { manageDialog() }
        root.findViewById<Button>(R.id.btnNewsManual).setOnClickListener { manualDialog() }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = WebViewClient()
    }

    /**
     * Runs on every tab show and resume, so both lists are fetched fresh each time.
     */
    fun start() { loadNews(); loadBreaking() }
    fun stop() {}   // 주기 갱신 없음

    /** 기사 페이지 닫기 — 목록으로 돌아간다 */
    fun closePage() {
        // Stops any load still running so the hidden page does not keep loading.
        web.stopLoading()
        web.visibility = View.GONE
        list.visibility = View.VISIBLE
        onPage?.invoke(false)
    }

    private fun openPage(url: String) {
        list.visibility = View.GONE
        web.visibility = View.VISIBLE
        web.loadUrl(url)
        onPage?.invoke(true)
    }

    /* ---------- 소식·일정 목록 ---------- */
    private fun loadNews() {
        // The mode is captured so that a reply for an earlier mode, arriving after the user
        // switched, is dropped by the check below.
        val m = mode
        DataApi.news(m) { d, err ->
            if (m != mode) return@news   // 그새 모드가 바뀜
            rows.removeAllViews()
            if (d == null) { rows.addView(note("서버 연결 실패 — $err")); return@news }
            // Sorted newest first by ts. Items without ts count as 0 and sink to the end.
            val items = d.optJSONArray("items")?.objects().orEmpty().sortedByDescending { it.optLong("ts") }
            if (items.isEmpty()) rows.addView(note(if (m == "watch") "관심 종목 소식이 없어요" else "소식이 없어요"))
            items.forEach { rows.addView(row(it)) }
        }
    }

    /**
     * Builds one row with time, title (bold when important) and source, or "직접 추가" for manual
     * items. http links open in the WebView, manual items offer deletion on long press, and event
     * items get a bell that toggles a local reminder.
     */
    private fun row(x: JSONObject): View {
        val v = inf.inflate(R.layout.item_news_row, rows, false)
        val type = x.optString("type")
        val id = x.optString("id")
        val title = x.optString("title")
        val ts = x.optLong("ts")
        // ts is in seconds, so it is converted to milliseconds for Date.
        v.findViewById<TextView>(R.id.tvTime).text = tf.format(Date(ts * 1000))
        v.findViewById<TextView>(R.id.tvTitle).apply {
            text = title
            if (x.optBoolean("important")) setTypeface(null, Typeface.BOLD)
        }
        v.findViewById<TextView>(R.id.tvSrc).text = if (type == "manual") "직접 추가" else x.optString("src")
        val url = x.optString("url")
        // Only URLs starting with "http" make the row clickable.
        if (url.startsWith("http")) v.setOnClickListener { openPage(url) }
        if (type == "manual") v.setOnLongClickListener {
            MaterialAlertDialogBuilder(act)
                .setTitle("직접 추가한 항목 삭제")
                .setMessage(title)
                .setNegativeButton("취소", null)
                .setPositiveButton("삭제") { _, _ ->
                    DataApi.newsDelete(id) { _, e -> if (e != null) toast("실패: $e") else loadNews() }
                }.show()
            // Returning true consumes the long press, so no click follows it.
            true
        }
        // 일정 — 🔔로 예약 알람 등록/해제
        if (type == "event") {
            val bell = v.findViewById<TextView>(R.id.tvBell)
            // The "news:" prefix keeps these reminder ids apart from other ids in the same store.
            val rid = "news:$id"
            // has() rereads the stored list on every call, so the bell reflects the latest saved
            // state.
            fun has() = ReminderStore.all(act).any { it.id == rid }
            fun paint() { bell.text = if (has()) "🔔" else "🔕"; BellIcon.apply(bell) }
            bell.visibility = View.VISIBLE
            paint()
            bell.setOnClickListener {
                if (has()) {
                    ReminderStore.remove(act, rid); toast("일정 알람을 지웠어요")
                } else {
                    // The reminder's first time is the event's ts in milliseconds.
                    // ReminderStore.save stores it, then schedules or cancels it according to its
                    // enabled flag.
                    ReminderStore.save(act, Reminder(id = rid, title = title, firstAt = ts * 1000))
                    toast("일정 알람을 등록했어요")
                }
                paint()
            }
        }
        return v
    }

    /* ---------- 속보 ---------- */
    private fun loadBreaking() {
        // openSet is handed to each row, so the same set of expanded ids is shared across reloads.
        DataApi.newsBreaking { d, err ->
            brkRows.removeAllViews()
            if (d == null) { brkRows.addView(note("속보를 불러오지 못했어요 — $err")); return@newsBreaking }
            val items = d.optJSONArray("items")?.objects().orEmpty()
            if (items.isEmpty()) brkRows.addView(note("속보가 없어요"))
            items.forEach { brkRows.addView(BreakingRow.make(act, brkRows, it, openSet)) }
        }
    }

    /* ---------- + 관심추가: 시장 선택 + 검색 ---------- */
    private fun addDialog() {
        // Dialog content: a market toggle, a search field and a results list in a scroll area
        // 280dp tall.
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        val grp = MaterialButtonToggleGroup(act).apply { isSingleSelection = true; isSelectionRequired = true }
        val input = EditText(act).apply { hint = "종목 이름 또는 코드"; maxLines = 1; isSingleLine = true }
        val results = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        box.addView(grp); box.addView(input)
        box.addView(ScrollView(act).apply { addView(results) }, LinearLayout.LayoutParams(-1, dp(280)))
        // The nested search() and the listeners below capture these two values. added tells the
        // dismiss listener whether a symbol was saved.
        var market = "coin"
        var added = false
        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle("관심 종목 추가")
            .setView(box)
            .setNegativeButton("닫기", null)
            .create()

        fun search() {
            val q = input.text.toString().trim()
            val m = market
            results.removeAllViews()
            // An empty query only clears the results, and no request is sent.
            if (q.isEmpty()) return
            // The query and market are captured and compared again when the reply arrives. A
            // slower reply for earlier input is discarded instead of overwriting newer results.
            DataApi.newsSearch(m, q) { d, err ->
                if (q != input.text.toString().trim() || m != market) return@newsSearch  // 이전 검색 결과
                results.removeAllViews()
                if (d == null) { results.addView(note("검색 실패 — $err")); return@newsSearch }
                val found = d.optJSONArray("results")?.objects().orEmpty()
                if (found.isEmpty()) results.addView(note("검색 결과가 없어요"))
                found.forEach { r ->
                    val sym = r.optString("sym"); val name = r.optString("name")
                    results.addView(TextView(act).apply {
                        text = "$name  $sym"; textSize = 15f; setPadding(dp(4), dp(10), dp(4), dp(10))
                        setOnClickListener {
                            // The result's own market is used when present. Otherwise the selected
                            // market is used.
                            DataApi.watchStar(r.optString("market", m), sym, true, name) { _, e ->
                                if (e != null) { toast("실패: $e"); return@watchStar }
                                added = true
                                Tutorial.event("watch_added")
                                toast("$name 관심 종목에 추가했어요")
                                // Dismissing here runs the dismiss listener, but added is already
                                // true, so no close event is sent.
                                dlg.dismiss()
                                loadNews()
                            }
                        }
                    })
                }
            }
        }

        val ids = mutableMapOf<Int, String>()
        listOf("coin" to "코인", "us" to "미국", "kr" to "국내").forEach { (m, label) ->
            val b = inf.inflate(R.layout.item_mode_button, grp, false) as MaterialButton
            b.id = View.generateViewId(); b.text = label
            ids[b.id] = m
            grp.addView(b)
        }
        // Coin is checked first to match the initial value of market. This happens before the
        // listener is attached, so it does not start a search.
        grp.check(ids.keys.first())
        grp.addOnButtonCheckedListener { _, id, checked -> if (checked) ids[id]?.let { market = it; search() } }
        // Every text change runs a new search, and stale replies are filtered inside search().
        input.doAfterTextChanged { search() }
        dlg.setOnDismissListener { if (!added) Tutorial.event("watch_add_closed") }
        dlg.show()
    }

    /* ---------- ⭐ 관심 종목 관리 ---------- */
    private fun manageDialog() {
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }

        // fill() redraws the whole box from the server. It runs again after each un-star, so the
        // list follows the server state.
        fun fill() {
            DataApi.watchGet { d, err ->
                box.removeAllViews()
                if (d == null) { box.addView(note("불러오지 못했어요 — $err")); return@watchGet }
                val stars = d.optJSONArray("stars")?.objects().orEmpty()
                val holds = d.optJSONArray("holdings")?.objects().orEmpty()
                if (stars.isEmpty() && holds.isEmpty()) box.addView(note("관심 종목이 없어요. [+ 관심추가]로 넣어 보세요"))
                stars.forEach { s ->
                    val market = s.optString("market"); val sym = s.optString("sym"); val name = s.optString("name")
                    val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(6), 0, dp(6)) }
                    row.addView(TextView(act).apply { text = "$name  $sym"; textSize = 15f },
                        LinearLayout.LayoutParams(0, -2, 1f))
                    row.addView(TextView(act).apply {
                        text = "☆"; textSize = 18f; setPadding(dp(10), 0, dp(10), 0)
                        setOnClickListener {
                            DataApi.watchStar(market, sym, false, name) { _, e -> if (e != null) toast("실패: $e") else fill() }
                        }
                    })
                    row.addView(TextView(act).apply {
                        text = "🔔"; textSize = 18f; setPadding(dp(10), 0, dp(4), 0)
                        BellIcon.apply(this)
                        setOnClickListener {
                            // The bell opens the price alert dialog preset to the US exchange for
                            // "us" symbols and to UPBIT for every other market.
                            PriceAlertDialog.show(act, presetExchange = if (market == "us") Exchange.US else Exchange.UPBIT,
                                presetCoin = sym) {}
                        }
                    })
                    box.addView(row)
                }
                // Held symbols appear as plain text with no star or bell.
                holds.forEach { h ->
                    box.addView(TextView(act).apply {
                        text = "${h.optString("name")}  ${h.optString("sym")}  · 보유"; textSize = 15f
                        setPadding(0, dp(6), 0, dp(6))
                    })
                }
            }
        }
        fill()
        // Closing sends a tutorial event and reloads the news, since the stars may have changed.
        MaterialAlertDialogBuilder(act)
            .setTitle("⭐ 관심 종목 관리")
            .setView(ScrollView(act).apply { addView(box) })
            .setNegativeButton("닫기", null)
            .setOnDismissListener { Tutorial.event("watch_manage_closed"); loadNews() }
            .show()
    }

    /* ---------- 직접 추가 ---------- */
    private fun manualDialog() {
        val box = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        val etTitle = EditText(act).apply { hint = "제목"; isSingleLine = true }
        val etUrl = EditText(act).apply { hint = "링크 (선택)"; isSingleLine = true }
        box.addView(etTitle); box.addView(etUrl)
        MaterialAlertDialogBuilder(act)
            .setTitle("직접 추가")
            .setView(box)
            .setNegativeButton("취소", null)
            .setPositiveButton("추가") { _, _ ->
                val t = etTitle.text.toString().trim()
                // A blank title only shows a toast and sends nothing. The dialog still closes,
                // because the positive button dismisses it.
                if (t.isEmpty()) { toast("제목을 입력해 주세요"); return@setPositiveButton }
                // ts is in seconds like the server items. The link may be an empty string.
                val body = JSONObject().put("title", t).put("ts", System.currentTimeMillis() / 1000)
                    .put("url", etUrl.text.toString().trim())
                DataApi.newsAdd(body) { _, e -> if (e != null) toast("실패: $e") else loadNews() }
            }.show()
    }

    private fun note(s: String) = TextView(act).apply {
        text = s; textSize = 12f; setPadding(0, dp(6), 0, dp(6))
        setTextColor(ContextCompat.getColor(act, R.color.muted))
    }

    /**
     * Converts dp to pixels by the screen density, truncating the fraction.
     */
    private fun dp(v: Int) = (v * act.resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
}
