/*
 * Builds and shows a dialog for creating or editing a price alert. The exchange, condition and
 * repeat toggle groups are filled at runtime, and each button's generated id is mapped back to its
 * enum value. Local variables such as selExchange, nowPrice and selectedName are shared by the
 * nested functions and listeners. Typing a symbol starts a debounced stock search that fills the
 * dropdown, plus a current-price lookup whose late replies are dropped. The save button checks the
 * input, requires a received current price, then calls create or update and closes only on
 * success.
 */
package com.torrolix.alarm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import java.util.Locale

/**
 * 가격 알람 추가/수정 다이얼로그.
 *
 * - 거래소 선택 → 종목 자동완성(서버 DataApi.portSearch) → 설정가 입력 (± 버튼으로 0.1%씩 조정)
 * - 현재가는 거래소 시세(PriceAlertApi.price)
 */
object PriceAlertDialog {

    /**
     * Passing existing switches the dialog to edit mode and prefills every field. presetExchange
     * and presetCoin apply only to new alerts, and onSaved runs after the server accepts the save.
     */
    fun show(ctx: Context, existing: PriceAlert? = null,
             presetExchange: Exchange? = null, presetCoin: String? = null,
             onSaved: () -> Unit) {
        val inflater = LayoutInflater.from(ctx)
        val root = inflater.inflate(R.layout.dialog_price_alert, null)

        val exGroup = root.findViewById<MaterialButtonToggleGroup>(R.id.exchangeGroup)
        val etCoin = root.findViewById<AutoCompleteTextView>(R.id.etCoin)
        val tvNow = root.findViewById<TextView>(R.id.tvNow)
        val etPrice = root.findViewById<TextInputEditText>(R.id.etPrice)
        NumberInput.attach(etPrice)
        val condGroup = root.findViewById<MaterialButtonToggleGroup>(R.id.condGroup)
        val repeatGroup = root.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)

        // ── 거래소 토글 ──
        fun addBtn(group: MaterialButtonToggleGroup, label: String, big: Boolean = false): MaterialButton {
            // Inflated with attachToRoot false so the button gets the group's LinearLayout params,
            // and addView below attaches it.
            val b = inflater.inflate(R.layout.item_mode_button, group, false) as MaterialButton
            // A generated id keeps each dynamic button unique; that id is the key in the
            // button-to-value maps.
            b.id = View.generateViewId(); b.text = label
            if (big) b.textSize = 13f
            group.addView(b)
            return b
        }
        val exBtnIds = LinkedHashMap<Int, Exchange>()
        Exchange.pickable.forEach { ex ->
            val b = addBtn(exGroup, ex.shortLabel, big = true)
            // Wrap content with zero weight keeps each exchange button at its natural width, so
            // the row can scroll instead of squeezing.
            b.layoutParams = (b.layoutParams as LinearLayout.LayoutParams).apply {
                width = LinearLayout.LayoutParams.WRAP_CONTENT; weight = 0f
            }
            exBtnIds[b.id] = ex
        }
        var selExchange = (existing?.exchange ?: presetExchange ?: Exchange.UPBIT).current
        // first throws if the selected exchange has no button among Exchange.pickable.
        exGroup.check(exBtnIds.entries.first { it.value == selExchange }.key)
        // 선택된 거래소 버튼이 보이도록 스크롤
        exGroup.post {
            // Posting waits for layout so left is measured. With left = 10 the target is 10 - 24,
            // clamped to 0.
            val checked = exGroup.findViewById<View>(exGroup.checkedButtonId) ?: return@post
            (exGroup.parent as? HorizontalScrollView)?.smoothScrollTo((checked.left - 24).coerceAtLeast(0), 0)
        }
        // Passing false avoids filtering. The text watcher is added later, so this prefill
        // triggers no search and no price lookup.
        etCoin.setText(existing?.coin ?: presetCoin.orEmpty(), false)

        // ── 조건 토글 ──
        val condBtnIds = LinkedHashMap<Int, Condition>()
        Condition.entries.forEach { c ->
            val b = addBtn(condGroup, c.label, big = true); condBtnIds[b.id] = c
        }
        var selCond = existing?.condition ?: Condition.ABOVE
        condGroup.check(condBtnIds.entries.first { it.value == selCond }.key)

        // ── 반복 토글 ──
        val repeatBtnIds = LinkedHashMap<Int, AlertRepeat>()
        AlertRepeat.entries.forEach { r ->
            val b = addBtn(repeatGroup, r.label, big = true); repeatBtnIds[b.id] = r
        }
        var selRepeat = existing?.repeat ?: AlertRepeat.ONCE
        repeatGroup.check(repeatBtnIds.entries.first { it.value == selRepeat }.key)

        // ── 알람 스타일 피커 ──
        val stylePicker = AlarmStyle.attach(ctx,
            root.findViewById(R.id.modeGroup), root.findViewById(R.id.tvModeName),
            existing?.style ?: "phone")
        root.findViewById<TextInputEditText>(R.id.etMemo).setText(existing?.memo ?: "")

        // A lambda so the quote currency follows later exchange toggles rather than the initial
        // one.
        val quote: () -> String = { selExchange.quote }

        // Stays null until a lookup for the current coin and exchange succeeds; saving is blocked
        // while it is null.
        var nowPrice: Double? = null
        var selectedName: String? = existing?.name   // 자동완성에서 고른 종목명

        // Checks the symbol, clears the shown price, then queries asynchronously. The coin and
        // exchange are captured so the callback can detect a stale reply.
        fun refreshNow() {
            val coin = etCoin.text.toString().trim().uppercase()
            if (coin.isEmpty()) { tvNow.text = "현재가 : —"; nowPrice = null; return }
            // 한국은 6자리 숫자 코드만 허용 (자동완성에서 종목 선택 권장)
            if (selExchange == Exchange.KR && (coin.length != 6 || !coin.all { it.isDigit() })) {
                tvNow.text = "아래 목록에서 종목을 고르세요"; nowPrice = null; return
            }
            tvNow.text = "현재가 : 조회 중…"; nowPrice = null
            val ex = selExchange
            PriceAlertApi.price(ex, coin) { res, _ ->
                if (etCoin.text.toString().trim().uppercase() != coin || selExchange != ex) return@price  // 코인·거래소 바뀜
                nowPrice = res?.first
                // A name returned by the server replaces the one picked from the dropdown and
                // prefixes the price line.
                if (res?.second != null) selectedName = res.second   // 서버가 매칭한 종목명
                tvNow.text = if (res != null) {
                    val nm = selectedName?.let { "$it · " } ?: ""
                    "${nm}현재가 : ${PriceAlert.formatPrice(res.first, quote())} ${quote()} (${selExchange.marketLabel})"
                } else "현재가 : 없는 종목이거나 조회 실패"
            }
        }

        // Decimals depend on size and quote. KRW 50123.4 gives "50123", 1234.567 gives "1234.6",
        // 12.3456 gives "12.35" and 0.012345 gives "0.0123". Locale.US keeps a dot decimal that
        // priceValue can parse.
        fun setPrice(v: Double) {
            val s = when {
                quote() == "KRW" && v >= 100 -> "%.0f".format(Locale.US, v)
                v >= 1000 -> "%.1f".format(Locale.US, v)
                v >= 1   -> "%.2f".format(Locale.US, v)
                else     -> "%.4f".format(Locale.US, v)
            }
            etPrice.setText(s); etPrice.setSelection(s.length)
        }
        // Returns null for empty or non-numeric text. Commas are removed first so "1,234" parses
        // as 1234.
        fun priceValue() = etPrice.text?.toString()?.replace(",", "")?.toDoubleOrNull()

        // ── 종목 자동완성: 입력하면 서버(DataApi.portSearch)에서 거래소별 종목 검색 ──
        var searchJob: Runnable? = null
        // Set while a dropdown pick rewrites the field, so the text watcher neither clears
        // selectedName nor searches again.
        var suppressSearch = false
        // The error argument is not used. Empty results and replies for a query that no longer
        // matches the field are both ignored.
        fun applySearch(query: String, res: JSONObject?, error: String?) {
            val results = res?.optJSONArray("results")?.objects() ?: emptyList()
            if (results.isEmpty() || etCoin.text.toString().trim() != query) return
            // KR labels read "name  (symbol)"; other exchanges show the symbol and up to 24
            // characters of the name.
            val labels = results.map {
                if (selExchange == Exchange.KR) "${it.optString("name")}  (${it.optString("symbol")})"
                else "${it.optString("symbol")}  ${it.optString("name").take(24)}"
            }
            val symbols = results.map { it.optString("symbol") }
            val names   = results.map { it.optString("name") }
            etCoin.setAdapter(NoFilterAdapter(ctx, labels))
            etCoin.setOnItemClickListener { _, _, pos, _ ->
                suppressSearch = true          // 선택 시 재검색 방지
                // Only KR keeps the picked name; elsewhere the name comes from the price reply.
                selectedName = if (selExchange == Exchange.KR) names[pos] else null
                etCoin.setText(symbols[pos], false); etCoin.setSelection(symbols[pos].length)
                // The watcher was skipped, so the price lookup is started here explicitly.
                suppressSearch = false
                refreshNow()
            }
            // The dropdown opens only if the field still has focus when results arrive.
            if (etCoin.hasFocus()) etCoin.showDropDown()
        }

        // 주식 거래소만 검색 (한국은 1글자부터, 그 외는 2글자부터)
        val searchRunnable = Runnable {
            val cur = etCoin.text.toString().trim()
            // Only stock exchanges search: KR from one character, others from two.
            if (selExchange.isStock && cur.length >= (if (selExchange == Exchange.KR) 1 else 2))
                DataApi.portSearch(cur, selExchange.id) { r, e -> applySearch(cur, r, e) }
        }

        // Each edit cancels the pending search and reposts it 200 ms later, so only the last edit
        // in a burst searches. The price lookup still runs on every edit.
        etCoin.doAfterTextChanged {
            if (suppressSearch) return@doAfterTextChanged
            selectedName = null
            searchJob?.let { etCoin.removeCallbacks(it) }
            searchJob = searchRunnable
            etCoin.postDelayed(searchRunnable, 200)
            refreshNow()
        }

        // 거래소 토글 변경 → 종목 드롭다운 초기화 + 현재가 갱신
        exGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                // An unmapped id falls back to UPBIT.
                selExchange = exBtnIds[checkedId] ?: Exchange.UPBIT
                etCoin.setAdapter(null)     // 거래소가 바뀌었으니 이전 거래소 후보는 지운다
                refreshNow()
            }
        }

        // 기존 값으로 채우기
        if (existing != null) {
            // Reuses the stored current price so an edit can be saved without a new lookup. A
            // fresh query runs only when none is stored.
            nowPrice = existing.priceNow
            tvNow.text = if (existing.priceNow != null)
                "현재가 : ${PriceAlert.formatPrice(existing.priceNow, quote())} ${quote()} (${selExchange.marketLabel})"
            else "현재가 : —"
            if (existing.priceNow == null) refreshNow()
        } else if (!presetCoin.isNullOrEmpty()) refreshNow()   // 신규인데 종목이 미리 정해져 있으면 바로 현재가 조회
        if (existing != null) {
            // Commas are removed so the field holds a plain number that priceValue accepts.
            etPrice.setText(PriceAlert.formatPrice(existing.price, quote()).replace(",", ""))
        }

        root.findViewById<MaterialButton>(R.id.btnPlus).setOnClickListener {
            // Raises by 0.1% from the typed price, or from the current price if the field is
            // empty. 50000 becomes 50050 and shows "50050" in KRW.
            priceValue()?.let { setPrice(it * 1.001) } ?: nowPrice?.let { setPrice(it * 1.001) }
        }
        root.findViewById<MaterialButton>(R.id.btnMinus).setOnClickListener {
            // Lowers by 0.1% the same way. 50000 becomes 49950.
            priceValue()?.let { setPrice(it * 0.999) } ?: nowPrice?.let { setPrice(it * 0.999) }
        }

        MaterialAlertDialogBuilder(ctx)
            .setTitle(if (existing == null) "가격 알람 추가" else "가격 알람 수정")
            .setView(root)
            .setNegativeButton("취소", null)
            .setPositiveButton(if (existing == null) "저장" else "수정", null)
            .create()
            .also { dialog ->
                dialog.show()
                // The click listener is replaced after show so that failed checks keep the dialog
                // open; getButton returns the button only once the dialog is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    val coin = etCoin.text.toString().trim().uppercase()
                    val targetPrice = priceValue()
                    // Checks run in order, and only the first failing one shows its toast.
                    when {
                        coin.isEmpty() -> Toast
                            .makeText(ctx, "종목을 입력하세요", Toast.LENGTH_SHORT).show()
                        targetPrice == null || targetPrice <= 0 -> Toast
                            .makeText(ctx, "설정가를 입력하세요", Toast.LENGTH_SHORT).show()
                        selExchange == Exchange.KR &&
                            (coin.length != 6 || !coin.all { c -> c.isDigit() }) -> Toast
                            .makeText(ctx, "아래 목록에서 종목을 골라 주세요", Toast.LENGTH_SHORT).show()
                        // Saving is refused without a current price, and a new lookup starts so
                        // the user can retry.
                        nowPrice == null -> {
                            // 종목이 거래소에 없거나 현재가 조회 실패 — 저장하지 않고 다시 조회
                            Toast.makeText(ctx, "${selExchange.label}에 $coin 이(가) 없어요 (현재가를 못 받았어요)",
                                Toast.LENGTH_SHORT).show()
                            refreshNow()
                        }
                        else -> {
                            // Condition and repeat are read from the checked buttons at save time,
                            // falling back to ABOVE and ONCE when the id maps to nothing.
                            val dto = JSONObject()
                                .put("exchange", selExchange.id)
                                .put("coin", coin)
                                .put("price", targetPrice)
                                .put("condition", (condBtnIds[condGroup.checkedButtonId] ?: Condition.ABOVE).id)
                                .put("repeat", (repeatBtnIds[repeatGroup.checkedButtonId] ?: AlertRepeat.ONCE).id)
                                .put("mode", stylePicker.value())
                                .put("memo", root.findViewById<TextInputEditText>(R.id.etMemo)
                                    .text?.toString()?.trim().orEmpty())
                                .put("enabled", true)
                            // On error the dialog stays open with the message; on success it
                            // closes, then onSaved runs.
                            val done = { _: PriceAlert?, err: String? ->
                                if (err != null) Toast.makeText(ctx, "저장 실패: $err", Toast.LENGTH_LONG).show()
                                else { dialog.dismiss(); onSaved() }
                            }
                            // A new alert is created; an existing one is updated by its id.
                            if (existing == null) PriceAlertApi.create(dto, done)
                            else PriceAlertApi.update(existing.id, dto, done)
                        }
                    }
                }
            }
    }
}
