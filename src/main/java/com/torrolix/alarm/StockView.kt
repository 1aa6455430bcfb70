/*
 * Runs the stock screen: while started, StockView fetches DataApi.movers every 30 seconds, passes
 * each response to the two MoversView panels, and redraws a ranked list from the kimp_hi or
 * kimp_lo array, chosen by two pill buttons. Each bell button opens a dialog that edits one movers
 * alert per exchange. DataApi.mvAlerts loads the saved alerts into a map keyed by "ex". That map
 * sets the bell icons and fills in the dialog's starting values. alertDialogSync rebuilds the
 * dialog's hint sentence from the current window, direction and percent.
 */
package com.torrolix.alarm

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

// ── 주식 화면 (업비트/바이비트 급등락 · 김프 목록) ──
class StockView(private val act: Activity, private val root: View) {
    /**
     * Uses the main looper, so tick and every re-post of it run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both panels get the same movers response through setData in refresh.
     */
    private val up = MoversView(act, root.findViewById(R.id.stockUpbit), "upbit")
    private val by = MoversView(act, root.findViewById(R.id.stockBybit), "bybit")
    private val rows = root.findViewById<LinearLayout>(R.id.kimpRows)
    private val dp = act.resources.displayMetrics.density
    /**
     * Is either "hi" or "lo", and render reads kimp_hi or kimp_lo to match.
     */
    private var side = "hi"
    /**
     * Stays null until the first successful refresh, and render shows a loading line until then.
     */
    private var data: JSONObject? = null
    /**
     * Stops a second start() from posting tick again, which would run two 30-second loops at once.
     */
    private var running = false
    private val pills = mutableMapOf<String, TextView>()
    /**
     * Refreshes, then schedules itself again; stop() removes the pending post, which ends the
     * loop.
     */
    private val tick = object : Runnable { override fun run() { refresh(); handler.postDelayed(this, 30_000) } }

    private fun resolveColor(i: Int) = ContextCompat.getColor(act, i)

    init {
        val sel = root.findViewById<LinearLayout>(R.id.kimpSel)
        listOf("hi" to "높은 순", "lo" to "역프 순").forEach { (key, label) ->
            val pill = TextView(act).apply {
                text = label; textSize = 11f; gravity = Gravity.CENTER
                // Turns dp into pixels with the screen density: at density 2.0 each pill is 192×48
                // px.
                layoutParams = LinearLayout.LayoutParams((96 * dp).toInt(), (24 * dp).toInt()).apply {
                    marginStart = (3 * dp).toInt(); marginEnd = (3 * dp).toInt()
                }
                // Switching side only redraws from cached data and does not start a new fetch.
                setOnClickListener { side = key; render() }
            }
            pills[key] = pill; sel.addView(pill)
        }
        // This first render colors the pills and shows the loading placeholder, because data is
        // still null.
        render()
        // 🔔 = 거래소별 급등락 알람
        bell(R.id.btnUpBell, "upbit"); bell(R.id.btnByBell, "bybit")
        loadAlerts()
    }

    /**
     * Holds one alert per exchange key; if the server list has two entries with the same "ex", the
     * later one wins.
     */
    private var mvAlerts: Map<String, JSONObject> = emptyMap()

    /**
     * A null response or a missing "alerts" array leaves the previous map and bell icons
     * unchanged.
     */
    private fun loadAlerts() = DataApi.mvAlerts { res, _ ->
        val list = res?.optJSONArray("alerts") ?: return@mvAlerts
        val map = mutableMapOf<String, JSONObject>()
        for (i in 0 until list.length()) { val o = list.getJSONObject(i); map[o.optString("ex")] = o }
        mvAlerts = map
        paintBells()
    }

    private fun paintBells() {
        listOf(R.id.btnUpBell to "upbit", R.id.btnByBell to "bybit").forEach { (id, ex) ->
            val onAlert = mvAlerts[ex]?.optBoolean("enabled") == true
            root.findViewById<TextView>(id).apply { text = if (onAlert) "🔔" else "🔕"; BellIcon.apply(this) }
        }
    }

    private fun bell(id: Int, ex: String) {
        root.findViewById<TextView>(id).setOnClickListener { alertDialog(ex) }
    }

    // 급등락 의견알람 입력 다이얼로그 (창=단위 시간, %=절대 크기, 방향, 모드)
    private fun alertDialog(ex: String) {
        val cur = mvAlerts[ex]
        val label = if (ex == "upbit") "업비트" else "바이비트 선물"
        val view = LayoutInflater.from(act).inflate(R.layout.dialog_mv_alert, null)
        val swOn = view.findViewById<MaterialSwitch>(R.id.swOn)
        // A new alert starts switched on, with defaults of 4h, up and 10%.
        swOn.isChecked = cur?.optBoolean("enabled") ?: true
        val winGroup = view.findViewById<MaterialButtonToggleGroup>(R.id.winGroup)
        val dirGroup = view.findViewById<MaterialButtonToggleGroup>(R.id.dirGroup)
        val winMap = addButtons(winGroup, listOf("5m" to "5분", "30m" to "30분", "4h" to "4시간"), cur?.optString("win") ?: "4h")
        val dirMap = addButtons(dirGroup, listOf("up" to "상승", "down" to "하락", "both" to "둘 다"), cur?.optString("dir") ?: "up")
        val etPct = view.findViewById<TextInputEditText>(R.id.etPct)
        // Whole numbers lose their ".0": 5.0 shows as "5" and 2.5 shows as "2.5"; with no saved
        // alert the field shows "10".
        etPct.setText(cur?.optDouble("pct")?.let { v ->
            if (v == Math.floor(v)) v.toLong().toString() else v.toString()
        } ?: "10")
        val tvHint = view.findViewById<TextView>(R.id.tvMvHint)
        fun syncHint() = alertDialogSync(winMap, winGroup, dirMap, dirGroup, tvHint, label, etPct)
        syncHint()
        // Reacts only to the newly checked button, so the uncheck event in a single-selection
        // group does not sync twice.
        winGroup.addOnButtonCheckedListener { _, _, checked -> if (checked) syncHint() }
        dirGroup.addOnButtonCheckedListener { _, _, checked -> if (checked) syncHint() }
        etPct.addTextChangedListener(StockViewAlertTextWatcher(winMap, winGroup, dirMap, dirGroup, tvHint, label, etPct))
        val modeCtl = AlarmStyle.attach(act, view.findViewById(R.id.modeGroup),
            view.findViewById(R.id.tvModeName), cur?.optString("mode") ?: "phone:banner")

        // The positive button gets a null listener here and a real one after show(), because
        // getButton returns the button only once the dialog is shown, and the custom listener can
        // keep the dialog open on bad input.
        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle("$label 급등락 알람")
            .setView(ScrollView(act).apply { addView(view) })
            .setNegativeButton("취소", null)
            .setPositiveButton("저장", null)
            .create()
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Strips thousands commas before parsing, so "1,000" becomes 1000.0.
            val pct = etPct.text?.toString()?.replace(",", "")?.toDoubleOrNull()
            // Rejects empty, unparseable, zero or negative input and leaves the dialog open.
            if (pct == null || pct <= 0.0) { Toast.makeText(act, "몇 %인지 입력하세요", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            val spec = JSONObject().put("ex", ex)
                .put("win", winMap[winGroup.checkedButtonId] ?: "4h")
                .put("dir", dirMap[dirGroup.checkedButtonId] ?: "up")
                .put("pct", pct).put("mode", modeCtl.value()).put("enabled", swOn.isChecked)
            // Passes the existing alert's id, or null when this exchange has none yet.
            DataApi.alertSave("movers", cur?.optString("id"), spec) { ok, err ->
                if (err != null) { Toast.makeText(act, "저장 실패: $err", Toast.LENGTH_SHORT).show(); return@alertSave }
                // Closes only on success; on an error the dialog stays open for another try.
                dlg.dismiss()
                Toast.makeText(act, "$label " + (if (swOn.isChecked) "급등락 알람을 켰어요" else "급등락 알람을 껐어요"), Toast.LENGTH_SHORT).show()
                // Reloads so the bell icon shows the enabled state just saved.
                loadAlerts()
            }
        }
    }

    // 보기(칩)용 버튼을 토글 그룹에 채우고 id→key 매핑을 돌려준다
    private fun addButtons(group: MaterialButtonToggleGroup, options: List<Pair<String, String>>, current: String): Map<Int, String> {
        val map = mutableMapOf<Int, String>()
        options.forEach { (key, label) ->
            val b = LayoutInflater.from(act).inflate(R.layout.item_mode_button, group, false) as MaterialButton
            // Generated ids are unique, so the id→key maps of the two groups never share keys.
            b.id = View.generateViewId(); b.text = label; b.textSize = 12f
            map[b.id] = key; group.addView(b)
        }
        // If current matches no key, no button is checked.
        map.entries.firstOrNull { it.value == current }?.let { group.check(it.key) }
        return map
    }

    fun start() { if (!running) { running = true; handler.post(tick) } }
    fun stop() { running = false; handler.removeCallbacks(tick) }

    private fun refresh() = DataApi.movers { d, _ ->
        if (d == null || act.isFinishing) return@movers
        data = d
        up.setData(d); by.setData(d)
        render()
    }

    private fun render() {
        pills.forEach { (key, p) ->
            val on = key == side
            p.setTextColor(if (on) Color.WHITE else resolveColor(R.color.muted))
            p.setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
            p.background = GradientDrawable().apply {
                cornerRadius = 999f
                setColor(if (on) resolveColor(R.color.accent) else 0xFF2A2E37.toInt())
            }
        }
        rows.removeAllViews()
        val d = data
        // "at" is in seconds, so it is multiplied by 1000 for Date; a value of 0 or a missing
        // value leaves the time label as it was.
        val at = d?.optLong("at")?.takeIf { it > 0 }
        if (at != null) root.findViewById<TextView>(R.id.tvKimpTime)
            .text = "갱신 ${SimpleDateFormat("HH:mm", Locale.KOREA).format(Date(at * 1000))}"
        val list = d?.optJSONArray(if (side == "hi") "kimp_hi" else "kimp_lo")
        if (list == null || list.length() == 0) {
            rows.addView(TextView(act).apply {
                // Tells apart "no response yet" and "a response whose chosen list is empty or
                // missing".
                text = if (d == null) "불러오는 중…" else "자료를 모으는 중이에요"
                textSize = 13f; setTextColor(resolveColor(R.color.muted))
                setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
            })
            return
        }
        // Shows at most ten entries, even if the server sends more.
        val n = minOf(list.length(), 10)
        for (i in 0 until n) {
            val o = list.getJSONObject(i)
            val kp = o.optDouble("pct")
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (4 * dp).toInt(), 0, (4 * dp).toInt())
            }
            row.addView(TextView(act).apply {  // 순위
                text = "${i + 1}"; textSize = 11f; setTextColor(resolveColor(R.color.muted))
                minWidth = (18 * dp).toInt()
            })
            val sym = o.optString("sym")
            // Uses the symbol when the name is empty, and then the symbol suffix is not added.
            val name = o.optString("name").ifEmpty { sym }
            row.addView(TextView(act).apply {  // 종목명 + 심볼
                text = SpannableStringBuilder(name).apply {
                    if (name != sym) {
                        // s marks where "  sym" begins, so both spans cover only the appended
                        // symbol.
                        val s = length; append("  $sym")
                        setSpan(ForegroundColorSpan(resolveColor(R.color.muted)), s, length, 0)
                        setSpan(RelativeSizeSpan(0.85f), s, length, 0)
                    }
                }
                textSize = 13f; setTextColor(resolveColor(R.color.text)); setTypeface(typeface, Typeface.BOLD)
                maxLines = 1; layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            row.addView(TextView(act).apply {  // 김프
                // Always shows the sign and two decimals with a dot: 1.234 becomes "+1.23%" and
                // -0.5 becomes "-0.50%".
                text = String.format(Locale.US, "%+.2f%%", kp); textSize = 13f
                typeface = Typeface.MONOSPACE
                setTextColor(resolveColor(
                    if (kp > 0) R.color.up else if (kp < 0) R.color.down else R.color.text))
            })
            rows.addView(row)
            // Puts dividers only between rows, never after the last one.
            if (i < n - 1) {
                rows.addView(View(act).apply {
                    // At least 1 px high, so at density 0.75 the line still shows.
                    layoutParams = LinearLayout.LayoutParams(-1, maxOf(1, dp.toInt()))
                    setBackgroundColor(resolveColor(R.color.muted)); alpha = 0.15f
                })
            }
        }
    }
}

// 급등락 알람 창의 안내 문구를 지금 고른 창·방향·%에 맞춘다.
internal fun alertDialogSync(
    winMap: Map<Int, String>, winGroup: MaterialButtonToggleGroup,
    dirMap: Map<Int, String>, dirGroup: MaterialButtonToggleGroup,
    tvHint: TextView, label: String, etPct: TextInputEditText,
) {
    // Falls back to the "4h" and "up" labels when no button is checked, like the save handler
    // does.
    val win = mapOf("5m" to "5분", "30m" to "30분", "4h" to "4시간")[winMap[winGroup.checkedButtonId] ?: "4h"]
    val dir = mapOf("up" to "오른", "down" to "내린", "both" to "오르거나 내린")[dirMap[dirGroup.checkedButtonId] ?: "up"]
    val v = etPct.text?.toString() ?: ""
    // Shows "?" while the percent field is empty; otherwise it shows the raw text as typed, commas
    // included.
    tvHint.text = "$label 에서 $win 동안 ${if (v.isEmpty()) "?" else v}% 이상 $dir " +
        "코인이 나오면 어떤 코인인지 알려 드려요 · 같은 코인은 $win 안에 다시 안 울려요"
}
