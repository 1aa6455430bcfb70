/*
 * Drives the portfolio tab: holdings from HoldingStore shown with live quotes, dialogs to add or
 * edit a holding and its alerts, and the server's "port" alert list. While started, tick runs
 * refresh every 30 seconds on the main looper. refresh fills quotes and fetches alerts, then
 * render and renderAlerts redraw. Saving or deleting a holding goes through changed(), which sends
 * the deduplicated watch list to the server and refreshes. The Ref boxes and the public
 * holdingPreview, watchAlertSync and handler are shared with watcher classes that receive this
 * view.
 */
package com.torrolix.alarm

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** 내 종목 탭 — 보유 종목(시세·손익), 종목 추가/수정, 📡 실시간감지, 종목 알람 */
class PortfolioView(private val act: Activity, private val root: View) {

    /**
     * Main-looper handler used to post tick and the dialog's suggest runnable.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Guards start so tick is not posted twice and the refresh loop does not double up.
     */
    private var running = false
    private val inf: LayoutInflater = LayoutInflater.from(act)
    /**
     * Each run refreshes and then reschedules itself 30,000 ms later; only stop's removeCallbacks
     * ends the loop.
     */
    private val tick = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 30_000) }
    }
    /**
     * Keys are built as "ex:coin" from the response, so they must match Holding.key. Entries are
     * only added or overwritten, so a quote missing from a later response keeps its earlier value.
     */
    private val quotes = mutableMapOf<String, JSONObject>()   // Holding.key → 시세
    /**
     * Filled by search picks and price lookups; changed() sends these names to the server.
     */
    private val names = mutableMapOf<String, String>()        // 종목 코드 → 이름 (검색·시세 응답에서)

    init {
        root.findViewById<Button>(R.id.btnAddHolding).setOnClickListener { holdingDialog(null) }
        // The first render runs before any quote arrives, so rows show "현재가 —".
        render()
    }

    /**
     * Loads the LiveSel selection and redraws when it arrives, then starts the refresh loop at
     * once.
     */
    fun start() { if (!running) { running = true; LiteSel.load { render() }; handler.post(tick) } }
    fun stop() { running = false; handler.removeCallbacks(tick) }

    /** 시세 한 번에 조회 + 종목 알람 목록 */
    private fun refresh() {
        val list = HoldingStore.all(act)
        // An empty portfolio only redraws, with no quote request; the alert list below is
        // requested either way.
        if (list.isEmpty()) render()
        else DataApi.portQuotes(list.map { it.ex to it.coin }, withChange = true) { j, _ ->
            j?.optJSONArray("quotes")?.objects()?.forEach { quotes["${it.optString("ex")}:${it.optString("coin")}"] = it }
            render()
        }
        // If the request fails, j is null and the alert rows are left as they were.
        DataApi.alerts("port") { j, _ -> j?.let { renderAlerts(it.optJSONArray("alerts")?.objects() ?: emptyList()) } }
    }

    /**
     * Formats the absolute value and puts the sign in front; -1234.5 gives "-" +
     * formatPrice(1234.5, q) + " " + q.
     */
    private fun fmt(v: Double, q: String) = (if (v < 0) "-" else "") + PriceAlert.formatPrice(abs(v), q) + " $q"
    /**
     * Zero and positive values get "+"; fmt adds "-" for negatives.
     */
    private fun signed(v: Double, q: String) = (if (v >= 0) "+" else "") + fmt(v, q)
    /**
     * Locale.US keeps a dot as the decimal mark; 3.456 gives "+3.46%".
     */
    private fun pct(v: Double) = String.format(Locale.US, "%+.2f%%", v)
    /**
     * Drops trailing zeros without scientific notation: 0.50 gives "0.5".
     */
    private fun plain(v: Double) = v.toBigDecimal().stripTrailingZeros().toPlainString()
    private fun color(v: Double) = ContextCompat.getColor(act, if (v >= 0) R.color.up else R.color.down)

    /* ---------- 보유 종목 행 ---------- */

    private fun render() {
        val box = root.findViewById<LinearLayout>(R.id.holdingRows)
        box.removeAllViews()
        for (h in HoldingStore.all(act)) {
            val row = inf.inflate(R.layout.item_holding_row, box, false)
            // q is the holding's quote currency, used for every amount in the row.
            val q = h.quote
            val qt = quotes[h.key]
            val p = qt?.doubleOrNull("price")
            row.findViewById<TextView>(R.id.tvName).text = "${h.coin}  ·  ${PortEx.label(h.ex)}"
            row.findViewById<TextView>(R.id.tvBuy).text = "매입가 ${fmt(h.buy, q)} · 수량 ${plain(h.qty)}"
            val tvPrice = row.findViewById<TextView>(R.id.tvPrice)
            val tvValue = row.findViewById<TextView>(R.id.tvValue)
            val tvPnl = row.findViewById<TextView>(R.id.tvPnl)
            // Without a cached price, the row shows a dash and leaves value and profit empty.
            if (p == null) {
                tvPrice.text = "현재가 —"; tvValue.text = ""; tvPnl.text = ""
            } else {
                tvPrice.text = "현재가 ${fmt(p, q)}" + (qt?.doubleOrNull("chg_pct")?.let { "  (오늘 ${pct(it)})" } ?: "")
                tvValue.text = fmt(p * h.qty, q)
                // Buy 100, quantity 2, price 110 gives a profit of +20 q and (110/100 − 1)·100 =
                // +10.00%.
                tvPnl.text = "${signed((p - h.buy) * h.qty, q)}  ${pct((p / h.buy - 1) * 100)}"
                // Colored by the price difference, so a break-even price shows as up.
                tvPnl.setTextColor(color(p - h.buy))
            }
            row.findViewById<TextView>(R.id.btnBell).run {
                text = "🔔"; BellIcon.apply(this)
                setOnClickListener { portAlertDialog(h, null) }
            }
            row.findViewById<TextView>(R.id.btnLive).run {
                // Live detection is on when the uppercased coin is in LiteSel.on; when off, the
                // button is dimmed to 0.35 alpha.
                val on = h.coin.uppercase() in LiteSel.on
                // Hidden for stock markets, so only coins get the live button.
                visibility = if (PortEx.isStock(h.ex)) View.GONE else View.VISIBLE
                alpha = if (on) 1f else 0.35f
                // Requests the opposite state, then toasts the reply and redraws.
                setOnClickListener { LiteSel.toggle(h.coin, !on) { msg -> toast(msg); render() } }
            }
            row.setOnClickListener { holdingDialog(h) }
            box.addView(row)
        }
    }

    /** 보유 종목이 바뀌면 서버 관심목록(뉴스·📡 코인)에 반영하고 시세를 다시 받는다 */
    private fun changed() {
        val items = JSONArray()
        // Deduplicates by mode and coin. Holdings of one coin on two coin exchanges become one
        // item, since both share the mode "coin". The name falls back to the coin code.
        HoldingStore.all(act).distinctBy { PortEx.modeOf(it.ex) + ":" + it.coin }.forEach {
            items.put(JSONObject().put("market", PortEx.modeOf(it.ex)).put("sym", it.coin).put("name", names[it.coin] ?: it.coin))
        }
        // LiteSel reloads once the server answers, whether or not it failed; refresh below runs
        // without waiting.
        DataApi.watchHold(JSONObject().put("items", items)) { _, _ -> LiteSel.load { render() } }
        refresh()
    }

    /* ---------- 종목 추가·수정 창 ---------- */

    /** @param existing 있으면 수정 모드 */
    private fun holdingDialog(existing: Holding?) {
        val v = inf.inflate(R.layout.dialog_holding, null)
        val gMode = v.findViewById<MaterialButtonToggleGroup>(R.id.marketGroup)
        val gEx = v.findViewById<MaterialButtonToggleGroup>(R.id.exGroup)
        val tilCoin = v.findViewById<TextInputLayout>(R.id.tilCoin)
        val etCoin = v.findViewById<AutoCompleteTextView>(R.id.etCoin)
        val etBuy = v.findViewById<TextInputEditText>(R.id.etBuy)
        val etQty = v.findViewById<TextInputEditText>(R.id.etQty)
        val tvPreview = v.findViewById<TextView>(R.id.tvPreview)
        NumberInput.attach(etBuy); NumberInput.attach(etQty)

        // A new holding starts on "upbit".
        val ex0 = existing?.ex ?: "upbit"
        // Ref boxes act as mutable cells that the local functions and the watcher classes read and
        // write together.
        val coinEx = Ref.ObjectRef<String>().apply { element = PortEx.modeOf(ex0) }   // "coin" 또는 주식 시장 id
        val lastPrice = Ref.ObjectRef<Double?>()
        // Set around programmatic setText calls, so the suggest watcher can tell them apart from
        // typing.
        val picking = Ref.BooleanRef()
        val modeIds = buildToggles(gMode, PortEx.MODES, coinEx.element)
        // The exchange row lists only non-stock entries; when editing a stock holding, "upbit" is
        // preselected there.
        val exIds = buildToggles(gEx, PortEx.ALL.filter { !PortEx.isStock(it.first) },
            if (PortEx.isStock(ex0)) "upbit" else ex0)
        // In coin mode the checked exchange is used, falling back to "upbit"; otherwise the market
        // id itself is the exchange.
        fun ex() = if (coinEx.element == "coin") exIds[gEx.checkedButtonId] ?: "upbit" else coinEx.element
        fun preview() = holdingPreview(etBuy, etQty, lastPrice, tvPreview, coinEx, exIds, gEx)

        fun refreshPrice() {
            val sym = etCoin.text.toString().trim().uppercase(); val e = ex()
            // The price is cleared first, so the preview shows a dash while the lookup is pending.
            lastPrice.element = null; preview()
            // A response is dropped if the symbol text or exchange changed after the request, so a
            // late reply cannot overwrite a newer one.
            if (sym.isNotEmpty()) DataApi.portPrice(e, sym) { j, _ ->
                if (etCoin.text.toString().trim().uppercase() != sym || ex() != e) return@portPrice
                lastPrice.element = j?.doubleOrNull("price")
                // Caches the name under the symbol for changed() to send.
                j?.optString("name")?.takeIf { it.isNotBlank() }?.let { names[sym] = it }
                preview()
            }
        }

        // 자동완성: 코인은 거래소별 검색(이름이면 코드로 풀어서 다시), 미장은 전종목 검색
        val suggest = object : Runnable {
            override fun run() {
                val q = etCoin.text.toString().trim()
                // The price refreshes even for an empty query; empty just clears it.
                refreshPrice()
                if (q.isEmpty()) return
                // Stock markets use a single search and skip the name-resolving step.
                if (coinEx.element != "coin") { DataApi.portSearch(q, coinEx.element) { j, _ -> show(q, j) }; return }
                val e = ex()
                // If coin search finds nothing and the query is not purely ASCII letters and
                // digits, such as a Korean name, the name is resolved to a symbol and searched
                // again. Results are still shown under the typed q.
                DataApi.coinSearch(q, e) { j, _ ->
                    if (results(j).isNotEmpty() || Regex("[A-Za-z0-9]+").matches(q)) show(q, j)
                    else DataApi.coinResolve(q) { r, _ ->
                        r?.optString("symbol")?.takeIf { it.isNotBlank() }?.let { s -> DataApi.coinSearch(s, e) { j2, _ -> show(q, j2) } }
                    }
                }
            }
            fun results(j: JSONObject?) = j?.optJSONArray("results")?.objects() ?: emptyList()
            fun show(q: String, j: JSONObject?) {
                val res = results(j)
                // Dropped when empty or when the field no longer holds the query that produced
                // them.
                if (res.isEmpty() || etCoin.text.toString().trim() != q) return
                // NoFilterAdapter shows the server's list as is; names are cut to 24 characters.
                etCoin.setAdapter(NoFilterAdapter(act, res.map { "${it.optString("symbol")}  ${it.optString("name").take(24)}" }))
                etCoin.setOnItemClickListener { _, _, pos, _ ->
                    val sym = res[pos].optString("symbol")
                    names[sym.uppercase()] = res[pos].optString("name")
                    picking.element = true
                    // The false argument suppresses filtering, and picking makes the text watcher
                    // skip this change.
                    etCoin.setText(sym, false); etCoin.setSelection(sym.length)
                    picking.element = false
                    handler.removeCallbacks(this)   // 목록 선택이 넣은 글자로 다시 검색하지 않게
                    refreshPrice()
                }
                // The dropdown opens only while the field has focus, so a late result does not pop
                // up elsewhere.
                if (etCoin.hasFocus()) etCoin.showDropDown()
            }
        }

        fun syncMarket() {
            (gEx.parent as View).visibility = if (coinEx.element == "coin") View.VISIBLE else View.GONE
            // The hint changes with the mode; the exchange row above is shown only for coins.
            tilCoin.hint = if (coinEx.element == "coin") "코인 (예: BTC, 비트코인)" else "종목 (예: AAPL, 애플)"
        }
        syncMarket()
        gMode.addOnButtonCheckedListener { _, id, checked ->
            if (checked) { coinEx.element = modeIds[id] ?: "coin"; syncMarket(); etCoin.setAdapter(null); refreshPrice() }
        }
        // Changing exchange does the same, since prices and search results depend on it.
        gEx.addOnButtonCheckedListener { _, _, checked -> if (checked) { etCoin.setAdapter(null); refreshPrice() } }

        if (existing != null) {
            // Prefilled with picking set, so no search is triggered.
            picking.element = true; etCoin.setText(existing.coin, false); picking.element = false
            etBuy.setText(plain(existing.buy)); etQty.setText(plain(existing.qty))
        }
        etCoin.addTextChangedListener(HoldingSuggestWatcher(picking, this, suggest))
        val pw = HoldingPreviewWatcher(etBuy, etQty, lastPrice, tvPreview, this, coinEx, exIds, gEx)
        etBuy.addTextChangedListener(pw); etQty.addTextChangedListener(pw)
        // Fetches the price for the prefilled symbol, or clears the preview for a new holding.
        refreshPrice()

        // Lets the dismiss listener tell a save from a cancel for the tutorial event.
        var saved = false
        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle(if (existing == null) "보유 종목 추가" else "보유 종목 수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null)
            .apply {
                // Deleting lets the builder's button close the dialog, then syncs the server
                // through changed().
                if (existing != null) setNeutralButton("삭제") { _, _ -> HoldingStore.remove(act, existing.id); changed() }
            }.create()
        dlg.setOnDismissListener {
            // Removes a pending suggest run so it does not fire after the dialog is gone.
            handler.removeCallbacks(suggest)
            if (!saved) Tutorial.event("holding_closed")
        }
        dlg.show()
        // Replaced after show(), so invalid input keeps the dialog open with a toast.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val coin = etCoin.text.toString().trim().uppercase()
            val buy = etBuy.numberValue(); val qty = etQty.numberValue()
            when {
                coin.isEmpty() -> toast("종목을 입력하세요")
                // A buy price above zero is required, which also keeps the profit percentage from
                // dividing by zero.
                buy == null || buy <= 0 -> toast("매입가를 입력하세요")
                qty == null || qty <= 0 -> toast("수량을 입력하세요")
                else -> {
                    // Editing keeps the id and since time; a new holding gets a random UUID and
                    // the current time.
                    HoldingStore.upsert(act, Holding(existing?.id ?: UUID.randomUUID().toString(), ex(), coin, buy, qty,
                        existing?.since ?: System.currentTimeMillis()))
                    saved = true
                    dlg.dismiss()
                    Tutorial.event("holding_saved")
                    changed()
                }
            }
        }
    }

    /** 추가 창 미리보기 — 마지막 현재가로 평가금액·손익 */
    fun holdingPreview(etBuy: TextInputEditText, etQty: TextInputEditText, lastPrice: Ref.ObjectRef<Double?>,
                       tvPreview: TextView, coinEx: Ref.ObjectRef<String>, exIds: Map<Int, String>,
                       gEx: MaterialButtonToggleGroup) {
        // The currency comes from the exchange currently selected in the dialog, not from a saved
        // holding.
        val q = PortEx.quote(if (coinEx.element == "coin") exIds[gEx.checkedButtonId] ?: "upbit" else coinEx.element)
        val p = lastPrice.element
        val buy = etBuy.numberValue(); val qty = etQty.numberValue()
        tvPreview.text = when {
            p == null -> "현재가 —"
            // Only the price is shown until both fields parse and buy is positive; a zero quantity
            // still gives a full preview.
            buy == null || qty == null || buy <= 0 -> "현재가 ${fmt(p, q)}"
            else -> "현재가 ${fmt(p, q)}\n평가금액 ${fmt(p * qty, q)}\n손익 ${signed((p - buy) * qty, q)}  ${pct((p / buy - 1) * 100)}"
        }
    }

    /* ---------- 종목 알람 창 ---------- */

    private fun portAlertDialog(h: Holding, existing: JSONObject?) {
        val v = inf.inflate(R.layout.dialog_port_alert, null)
        val gKind = v.findViewById<MaterialButtonToggleGroup>(R.id.kindGroup)
        val gRep = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val til = v.findViewById<TextInputLayout>(R.id.til)
        val etValue = v.findViewById<TextInputEditText>(R.id.etValue)
        NumberInput.attach(etValue)

        // The current kind and repeat are preselected; a new alert starts as "price" and once.
        val kindIds = buildToggles(gKind, listOf("price" to "가격", "pct" to "수익률 %"), existing?.optString("kind") ?: "price")
        val repIds = buildToggles(gRep, AlertRepeat.entries.map { it.id to it.label }, existing?.optString("repeat") ?: AlertRepeat.ONCE.id)
        val picker = AlarmStyle.attach(act, v.findViewById(R.id.modeGroup), v.findViewById(R.id.tvModeName),
            existing?.optString("mode") ?: "phone")
        // Existing values are shown without trailing zeros.
        existing?.doubleOrNull("value")?.let { etValue.setText(plain(it)) }

        // The current price comes from the cached quote and may be null, in which case a dash is
        // shown.
        val watcher = AlertValueWatcher(v.findViewById(R.id.tvInfo), h.buy, quotes[h.key]?.doubleOrNull("price"),
            kindIds, gKind, til, h.quote, etValue, v.findViewById(R.id.tvTarget), this)
        etValue.addTextChangedListener(watcher)
        // Switching kind reruns the watcher, so the hint and the derived target follow the new
        // kind.
        gKind.addOnButtonCheckedListener { _, _, checked -> if (checked) watcher.afterTextChanged(null) }
        watcher.afterTextChanged(null)

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle("${h.coin} 알람 " + if (existing == null) "추가" else "수정")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.setOnDismissListener { Tutorial.event("port_alert_closed") }
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val kind = kindIds[gKind.checkedButtonId] ?: "price"
            val value = etValue.numberValue()
            // A price target must be above zero, while a percentage may be zero or negative.
            if (value == null || (kind == "price" && value <= 0)) {
                toast(if (kind == "price") "목표가를 입력하세요" else "수익률 %를 입력하세요"); return@setOnClickListener
            }
            // For pct the absolute target is stored too; buy 50,000 at 10 gives 50,000 × 1.1 =
            // 55,000. For price, the target is the value itself.
            val body = JSONObject()
                .put("holding", h.id).put("ex", h.ex).put("coin", h.coin)
                .put("kind", kind).put("value", value)
                .put("target", if (kind == "pct") h.buy * (1 + value / 100) else value)
                .put("repeat", repIds[gRep.checkedButtonId] ?: "once")
                .put("mode", picker.value())
                .put("enabled", true)
            // Passes the existing id, or null for a new alert. On success the dialog closes and
            // refresh reloads the list.
            DataApi.alertSave("port", existing?.optString("id"), body) { _, e ->
                if (e != null) toast("저장 실패: $e") else { dlg.dismiss(); refresh() }
            }
        }
    }

    /** 알람 창 표시 — 매입가·현재가, 입력값의 반대편(수익률이면 목표가, 가격이면 수익률) */
    fun watchAlertSync(tvInfo: TextView, base: Double?, cur: Double?, kindIds: Map<Int, String>,
                       gKind: MaterialButtonToggleGroup, til: TextInputLayout, q: String,
                       etValue: TextInputEditText, tvTarget: TextView) {
        // Hint and derived line follow the checked kind.
        val isPct = kindIds[gKind.checkedButtonId] == "pct"
        til.hint = if (isPct) "수익률 %" else "목표가 ($q)"
        tvInfo.text = "매입가 ${base?.let { fmt(it, q) } ?: "—"} · 현재가 ${cur?.let { fmt(it, q) } ?: "—"}"
        val v = etValue.numberValue()
        tvTarget.text = when {
            // Nothing is derived without a value or a positive base.
            v == null || base == null || base <= 0 -> ""
            // Base 200 at −25 gives a target of 200 × 0.75 = 150.
            isPct -> "목표가 ≈ ${fmt(base * (1 + v / 100), q)}"
            else -> "수익률 ≈ ${pct((v / base - 1) * 100)}"
        }
    }

    /* ---------- [내 종목 알람] 목록 ---------- */

    private fun renderAlerts(list: List<JSONObject>) {
        val box = root.findViewById<LinearLayout>(R.id.portAlertRows)
        box.removeAllViews()
        root.findViewById<TextView>(R.id.tvNoPortAlert).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (a in list) {
            val q = PortEx.quote(a.optString("ex"))
            val head = "${a.optString("coin")} · ${PortEx.label(a.optString("ex"))}  "
            // pct alerts show both the percentage and the stored target, since the target depends
            // on the buy price at save time.
            val cond = if (a.optString("kind") == "pct")
                "수익률 ${pct(a.optDouble("value"))} (≈ ${fmt(a.optDouble("target"), q)})"
            else "가격 ${fmt(a.optDouble("value"), q)}"
            alertRow(box, a, head + cond) {
                // Finds the holding by the stored id; if it was deleted, a toast is shown instead
                // of the dialog.
                HoldingStore.all(act).firstOrNull { it.id == a.optString("holding") }?.let { portAlertDialog(it, a) }
                    ?: toast("보유 종목에서 지운 종목이에요")
            }
        }
    }

    /** 알람 행 — 스위치/본문/삭제 (DataView 와 같은 모양) */
    private fun alertRow(rows: LinearLayout, a: JSONObject, cond: String, onEdit: () -> Unit) {
        val row = inf.inflate(R.layout.item_price_alert_row, rows, false)
        val id = a.getString("id")
        row.findViewById<MaterialSwitch>(R.id.swEnabled).run {
            // Treated as enabled when the field is missing.
            isChecked = a.optBoolean("enabled", true)
            // Guards the revert in the same way as the price alert rows; a successful toggle
            // reloads the list.
            var reverting = false   // 실패해서 되돌릴 때는 다시 보내지 않는다
            setOnCheckedChangeListener { _, on ->
                if (reverting) return@setOnCheckedChangeListener
                DataApi.alertSave("port", id, JSONObject().put("enabled", on)) { _, e ->
                    if (e != null) { toast("실패: $e"); reverting = true; isChecked = !on; reverting = false } else refresh()
                }
            }
        }
        row.findViewById<TextView>(R.id.tvCond).text = cond
        row.findViewById<TextView>(R.id.tvSub).text = listOf(
            if (a.optString("repeat") == "once") "한번만" else "매번",
            AlarmStyle.label(a.optString("mode"))).joinToString(" · ")
        row.findViewById<View>(R.id.body).setOnClickListener { onEdit() }
        row.findViewById<Button>(R.id.btnDelete).setOnClickListener {
            DataApi.alertDelete("port", id) { _, e -> if (e != null) toast("실패: $e") else refresh() }
        }
        rows.addView(row)
    }

    /** 토글 버튼들을 만들고 현재값을 체크, id→key 맵을 돌려준다 */
    private fun buildToggles(g: MaterialButtonToggleGroup, labels: List<Pair<String, String>>, sel: String): Map<Int, String> {
        val ids = mutableMapOf<Int, String>()
        for ((k, label) in labels) {
            val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
            b.id = View.generateViewId(); b.text = label; b.textSize = 13f
            // mutableMapOf keeps insertion order, so the map lists buttons in label order.
            ids[b.id] = k; g.addView(b)
        }
        // If no key matches sel, no button is checked, and callers fall back to their defaults.
        ids.entries.firstOrNull { it.value == sel }?.let { g.check(it.key) }
        return ids
    }

    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
}
