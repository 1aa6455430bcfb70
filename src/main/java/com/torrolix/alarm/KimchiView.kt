/*
 * Shows, per coin, the premium between a KRW-market price and a USD-market price, as returned by
 * DataApi.kimchi for the selected pair of exchanges, and manages kimchi premium alarms. After
 * start, a main-thread Handler re-posts a tick every 5 seconds until stop, and each tick calls
 * refresh. Changing an exchange saves it in ChatPrefs and refreshes at once. refresh stores coins
 * and lastRows and then renders both lists, and the alarm dialog reads those two fields later.
 * Toggle groups map generated button ids back to string keys.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale
import org.json.JSONObject

/** Kimchi premium panel: exchange toggle groups for the KRW and USD markets,
 *  a live premium list per coin, and kimchi premium alarms. */
class KimchiView(private val act: Activity, private val root: View) {
    private val inf = LayoutInflater.from(act)

    /**
     * Read once at construction; the elvis fallback covers a null from getString.
     */
    private var krwEx = ChatPrefs.sp(act).getString("kimchi_krw", "upbit") ?: "upbit"
    private var usdEx = ChatPrefs.sp(act).getString("kimchi_usd", "bybit") ?: "bybit"
    /**
     * linkedMapOf keeps insertion order, so the buttons appear in this order. Keys are the
     * exchange ids sent to DataApi and stored in prefs, and values are the labels.
     */
    private val krwNames = linkedMapOf("upbit" to "업비트", "bithumb" to "빗썸")
    private val usdNames = linkedMapOf(
        "binance" to "바이낸스",
        "bybit" to "바이비트",
        "okx" to "OKX",
        "bitget" to "비트겟"
    )
    /**
     * Both stay empty until the first successful refresh, so an alarm dialog opened earlier has no
     * coin buttons, and its default coin falls through to "BTC".
     */
    private var coins: List<String> = emptyList()
    private var lastRows: List<JSONObject> = emptyList()

    // main views
    private val krwGroup: MaterialButtonToggleGroup = root.findViewById(R.id.krwGroup)
    private val usdGroup: MaterialButtonToggleGroup = root.findViewById(R.id.usdGroup)
    private val rows: LinearLayout = root.findViewById(R.id.kimchiRows)
    private val status: TextView = root.findViewById(R.id.tvKimchiStatus)
    /**
     * Takes the second id when the layout lacks tvKimchiUsdt, because findViewById returns null
     * for an absent id.
     */
    private val tvUsdt: TextView = root.findViewById<TextView>(R.id.tvKimchiUsdt) ?: root.findViewById(R.id.tvUsdtKrw)
    private val alertRows: LinearLayout = root.findViewById(R.id.kimchiAlertRows)
    private val noAlert: TextView = root.findViewById(R.id.tvNoKimchiAlert)

    /**
     * Bound to the main looper, so tick and its view updates run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var running = false
    /**
     * Refreshes and then schedules itself again 5000 ms later, repeating until stop removes it.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 5_000) }
    }

    init {
        // Each pick updates the field, persists it and refreshes immediately instead of waiting
        // for the next tick.
        buildGroup(krwGroup, krwNames, krwEx) { krwEx = it; ChatPrefs.sp(act).edit().putString("kimchi_krw", it).apply(); refresh() }
        buildGroup(usdGroup, usdNames, usdEx) { usdEx = it; ChatPrefs.sp(act).edit().putString("kimchi_usd", it).apply(); refresh() }
        root.findViewById<Button>(R.id.btnAddCoin).setOnClickListener { addCoinDialog() }
        root.findViewById<Button>(R.id.btnAddKimchiAlert).setOnClickListener { alertDialog(null, null) }
        // 더보기 영역 펼치기/접기 (상태 저장)
        val more: View? = root.findViewById(R.id.kimchiMore)
        val togBtn: Button? = root.findViewById(R.id.btnKimchiToggle)
        // Both views are optional; if either is missing, the section keeps whatever visibility the
        // layout gives it.
        if (more != null && togBtn != null) {
            fun apply(open: Boolean) { more.visibility = if (open) View.VISIBLE else View.GONE; togBtn.text = if (open) "접기 ▲" else "펼치기 ▼" }
            apply(ChatPrefs.sp(act).getBoolean("kimchi_open", false))
            togBtn.setOnClickListener {
                // The new state is the inverse of the current visibility, and it is saved before
                // being applied.
                val o = more.visibility != View.VISIBLE
                ChatPrefs.sp(act).edit().putBoolean("kimchi_open", o).apply()
                apply(o)
            }
        }
    }

    fun start() {
        // Without this guard a second start would post another tick chain and double the refresh
        // rate.
        if (running) return
        running = true
        handler.post(tick)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /** toggle group: one button per entry, button ids mapped back to keys */
    private fun buildGroup(g: MaterialButtonToggleGroup, names: Map<String, String>, selected: String, onPick: (String) -> Unit) {
        g.removeAllViews()
        val ids = mutableMapOf<Int, String>()
        names.forEach { (id, label) ->
            val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
            b.id = View.generateViewId()
            b.text = label
            b.textSize = 12f
            ids[b.id] = id
            g.addView(b)
        }
        // check runs before the listener is attached, so the initial selection does not call
        // onPick. If no key matches selected, no button is checked.
        ids.entries.firstOrNull { it.value == selected }?.let { g.check(it.key) }
        // Only check events pick a key; unchecking a button is ignored.
        g.addOnButtonCheckedListener { _, checkedId, isChecked -> if (isChecked) ids[checkedId]?.let(onPick) }
    }

    private fun refresh() {
        // On failure the error is shown in status and the previous rows, alerts and labels are
        // left as they were.
        DataApi.kimchi(krwEx, usdEx) { obj, err ->
            if (obj == null) {
                status.visibility = View.VISIBLE
                status.text = "서버 연결 실패 — $err"
                return@kimchi
            }
            // usdt_krw is optional; when it is absent, the rate label keeps its old text.
            obj.doubleOrNull("usdt_krw")?.let {
                tvUsdt.text = "테더 ₩${String.format(Locale.US, "%,.0f", it)}"
            }
            root.findViewById<TextView>(R.id.tvKimchiExLine)?.let {
                it.text = "${krwNames[krwEx] ?: krwEx} ↔ ${usdNames[usdEx] ?: usdEx} 기준 · 펼치면 거래소 변경"
            }
            // The response must carry coins, rows and alerts arrays, because org.json's
            // getJSONArray throws JSONException when one is absent.
            coins = obj.getJSONArray("coins").let { a -> (0 until a.length()).map { a.getString(it) } }
            lastRows = obj.getJSONArray("rows").objects()
            renderRows()
            renderAlerts(obj.getJSONArray("alerts").objects())
        }
    }

    /**
     * At 100 or more it prints a grouped integer (95,123,456.7 → "95,123,457"); below 100 it
     * prints two decimals (0.456 → "0.46").
     */
    private fun fmtKrw(v: Double) = if (v >= 100) String.format(Locale.US, "%,.0f", v) else String.format(Locale.US, "%,.2f", v)
    /**
     * Three tiers: a grouped integer from 1000 up (67,890.5 → "67,891"), two decimals from 1 up,
     * and four decimals below 1 (0.08771 → "0.0877").
     */
    private fun fmtUsd(v: Double) = when {
        v >= 1000 -> String.format(Locale.US, "%,.0f", v)
        v >= 1 -> String.format(Locale.US, "%.2f", v)
        else -> String.format(Locale.US, "%.4f", v)
    }

    private fun renderRows() {
        rows.removeAllViews()
        // status doubles as the empty-list notice and keeps whatever text it last had.
        status.visibility = if (lastRows.isEmpty()) View.VISIBLE else View.GONE
        lastRows.forEach { o ->
            val row = inf.inflate(R.layout.item_kimchi_row, rows, false)
            val coin = o.getString("coin")
            row.findViewById<TextView>(R.id.tvCoin).text = coin
            row.findViewById<TextView>(R.id.tvKrw).text = o.doubleOrNull("krw")?.let { "₩${fmtKrw(it)}" } ?: "—"
            row.findViewById<TextView>(R.id.tvUsd).text = o.doubleOrNull("usd")?.let { "$${fmtUsd(it)}" } ?: "—"
            val prem = o.doubleOrNull("premium")
            row.findViewById<TextView>(R.id.tvPrem).apply {
                // Signed with two decimals, for example 3.456 → "+3.46%" and -0.5 → "-0.50%". Zero
                // counts as non-negative for the colour.
                text = prem?.let { String.format(Locale.US, "%+.2f%%", it) } ?: "—"
                setTextColor(ContextCompat.getColor(act, if (prem == null) R.color.muted else if (prem >= 0) R.color.down else R.color.up))
            }
            // A tap opens a new-alarm dialog preset to this coin.
            row.setOnClickListener { alertDialog(null, coin) }
            // long-press → menu: add an alarm or remove the coin from the list
            row.setOnLongClickListener {
                MaterialAlertDialogBuilder(act)
                    .setTitle(coin)
                    .setItems(arrayOf("김프 알람 추가", "목록에서 삭제")) { _, which ->
                        if (which == 0) alertDialog(null, coin)
                        else DataApi.removeCoin(coin) { _, e -> if (e != null) toast("실패: $e") else refresh() }
                    }.show()
                // Returning true consumes the long press, so the tap listener does not also fire.
                true
            }
            rows.addView(row)
        }
    }

    private fun addCoinDialog() {
        // Input is trimmed and upper-cased with Locale.ROOT (" doge " → "DOGE"), and the server's
        // error text is toasted as is.
        val input = EditText(act).apply { hint = "코인 (예: DOGE)"; maxLines = 1 }
        MaterialAlertDialogBuilder(act)
            .setTitle("코인 추가")
            .setMessage("업비트와 바이낸스 양쪽에 상장된 코인만 돼요")
            .setView(input)
            .setNegativeButton("취소", null)
            .setPositiveButton("추가") { _, _ ->
                val c = input.text.toString().trim().uppercase(Locale.ROOT)
                DataApi.addCoin(c) { _, e -> if (e != null) toast(e) else refresh() }
            }.show()
    }

    // ---- kimchi alerts -------------------------------------------------------

    private fun renderAlerts(list: List<JSONObject>) {
        alertRows.removeAllViews()
        noAlert.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        list.forEach { o ->
            val row = inf.inflate(R.layout.item_price_alert_row, alertRows, false)
            val id = o.getString("id")
            val sw = row.findViewById<MaterialSwitch>(R.id.swEnabled)
            // A missing enabled field counts as on.
            sw.isChecked = o.optBoolean("enabled", true)
            var reverting = false   // 실패해서 되돌릴 때는 다시 보내지 않는다
            // A successful toggle triggers a full refresh, which rebuilds every alert row.
            sw.setOnCheckedChangeListener { _, checked ->
                if (reverting) return@setOnCheckedChangeListener
                DataApi.kimchiAlertSave(id, JSONObject().put("enabled", checked)) { _, e ->
                    if (e != null) { toast("실패: $e"); reverting = true; sw.isChecked = !checked; reverting = false } else refresh()
                }
            }
            // Any condition other than "above" is shown as below.
            val cond = if (o.optString("condition") == "above") "이상" else "이하"
            row.findViewById<TextView>(R.id.tvCond).text =
                "${o.optString("coin")} 김프 ${String.format(Locale.US, "%+.1f%%", o.optDouble("premium"))} $cond"
            // Joins exchange pair, repeat mode, mode label and memo with " · ", dropping blank
            // parts such as an empty memo.
            row.findViewById<TextView>(R.id.tvSub).text = listOf(
                "${krwNames[o.optString("krw_ex")]}/${usdNames[o.optString("usd_ex")]}",
                if (o.optString("repeat") == "once") "한번만" else "매번",
                AlarmStyle.label(o.optString("mode")),
                o.optString("memo")
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // Tapping the body opens the dialog in edit mode with this alert's object.
            row.findViewById<View>(R.id.body).setOnClickListener { alertDialog(o, null) }
            row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                DataApi.kimchiAlertDelete(id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
            }
            alertRows.addView(row)
        }
    }

    private fun alertDialog(existing: JSONObject?, presetCoin: String?) {
        // Inflated without a parent because the dialog hosts the view.
        val v = inf.inflate(R.layout.dialog_kimchi_alert, null)
        val krwG = v.findViewById<MaterialButtonToggleGroup>(R.id.krwGroup)
        val usdG = v.findViewById<MaterialButtonToggleGroup>(R.id.usdGroup)
        val coinG = v.findViewById<MaterialButtonToggleGroup>(R.id.coinGroup)
        val tvNow = v.findViewById<TextView>(R.id.tvNow)
        val edPct = v.findViewById<TextInputEditText>(R.id.etPct)
        NumberInput.attach(edPct)
        val condG = v.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val repGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val modeG = v.findViewById<MaterialButtonToggleGroup>(R.id.modeGroup)
        val tvModeName = v.findViewById<TextView>(R.id.tvModeName)

        // For an existing alarm, optString returns an empty string for a missing key, so the panel
        // defaults only apply to new alarms.
        var sKrw = existing?.optString("krw_ex") ?: krwEx
        var sUsd = existing?.optString("usd_ex") ?: usdEx
        // Coin priority: the existing alarm's coin, then the preset, then the first listed coin,
        // then "BTC".
        var sCoin = existing?.optString("coin") ?: presetCoin ?: coins.firstOrNull() ?: "BTC"

        // Each symbol serves as both key and label for the coin buttons.
        val coinMap = coins.associateWith { it }
        fun updateNow() {
            // When the dialog's pair equals the panel's pair, the cached lastRows are used with no
            // request; otherwise a fresh fetch runs, and a failure or an unknown coin shows "—".
            if (sKrw == krwEx && sUsd == usdEx) {
                val p = lastRows.firstOrNull { it.optString("coin") == sCoin }?.doubleOrNull("premium")
                tvNow.text = "현재 김프 : " + (p?.let { String.format(Locale.US, "%+.2f%%", it) } ?: "—")
            } else {
                DataApi.kimchi(sKrw, sUsd) { o, _ ->
                    val p = o?.getJSONArray("rows")?.objects()?.firstOrNull { it.optString("coin") == sCoin }?.doubleOrNull("premium")
                    tvNow.text = "현재 김프 : " + (p?.let { String.format(Locale.US, "%+.2f%%", it) } ?: "—")
                }
            }
        }
        buildGroup(krwG, krwNames, sKrw) { sKrw = it; updateNow() }
        buildGroup(usdG, usdNames, sUsd) { sUsd = it; updateNow() }
        buildGroup(coinG, coinMap, sCoin) { sCoin = it; updateNow() }
        // Needed once here, because the initial checks in buildGroup do not fire the listeners.
        updateNow()

        // Preloads the stored threshold with one decimal, for example 2.0 → "2.0".
        existing?.let { edPct.setText(String.format(Locale.US, "%.1f", it.optDouble("premium"))) }
        val condOpts = listOf("above" to "이상 도달 시", "below" to "이하 도달 시")
        val cIds = buildPlainGroup(condG, condOpts, existing?.optString("condition") ?: "above")
        val rOpts = listOf("once" to "한번만 알림", "every" to "매번 알림")
        val rIds = buildPlainGroup(repGroup, rOpts, existing?.optString("repeat") ?: "once")
        val picker = AlarmStyle.attach(act, modeG, tvModeName, existing?.optString("mode") ?: "phone")

        // The positive button gets a null listener here and a real one after show, so the dialog
        // stays open on bad input or a failed save; getButton only returns the button once the
        // dialog is shown.
        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "김프 알람 추가" else "김프 알람 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val pct = edPct.numberValue()
            if (pct == null) { toast("김프 %를 입력하세요"); return@setOnClickListener }
            // If no button is checked, checkedButtonId is not in the map and the defaults apply.
            // enabled is always sent as true, so saving an edit re-enables a disabled alarm.
            val body = JSONObject()
                .put("krw_ex", sKrw).put("usd_ex", sUsd).put("coin", sCoin).put("premium", pct)
                .put("condition", cIds[condG.checkedButtonId] ?: "above")
                .put("repeat", rIds[repGroup.checkedButtonId] ?: "once")
                .put("mode", picker.value())
                .put("enabled", true)
            // A null id is sent for a new alarm. The dialog closes only when the save succeeds.
            DataApi.kimchiAlertSave(existing?.optString("id"), body) { _, err ->
                if (err != null) toast("저장 실패: $err")
                else { dlg.dismiss(); refresh() }
            }
        }
    }

    /**
     * Works like buildGroup but attaches no listener; the caller reads the checked id through the
     * returned map when saving. compact skips the 13sp text size.
     */
    private fun buildPlainGroup(g: MaterialButtonToggleGroup, opts: List<Pair<String, String>>, selected: String, compact: Boolean = false): Map<Int, String> {
        val ids = mutableMapOf<Int, String>()
        opts.forEach { (id, label) ->
            val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
            b.id = View.generateViewId()
            b.text = label
            if (!compact) b.textSize = 13f
            ids[b.id] = id
            g.addView(b)
        }
        ids.entries.firstOrNull { it.value == selected }?.let { g.check(it.key) }
        return ids
    }

    /**
     * Short toast on the activity.
     */
    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
}
