/*
 * Builds the alarm tab from three lists and adds shortcuts to settings screens. Price alerts come
 * from PriceAlertApi, device reminders from ReminderStore, and signal tickers from Tickers and
 * Prefs. Each section has a load function that clears its container and inflates one row per item.
 * Edits made through dialogs, switches or delete buttons write to the store or server and then
 * call that load again to redraw. start() loads all three sections; stop() does nothing.
 */
package com.torrolix.alarm

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/** 알람 탭 — 가격 알람(서버), 예약 알람(기기), 시그널 종목, 설정 바로가기. */
class AlarmTabView(private val act: Activity, private val root: View) {

    private val inf: LayoutInflater = LayoutInflater.from(act)

    init {
        // The dialog's callback reloads the list after a save.
        root.findViewById<Button>(R.id.btnAddPrice).setOnClickListener { PriceAlertDialog.show(act) { loadPrice() } }
        root.findViewById<Button>(R.id.btnAddReminder).setOnClickListener { reminderDialog() }
        root.findViewById<Button>(R.id.btnAddTicker).setOnClickListener { tickerDialog() }
        root.findViewById<Button>(R.id.btnForecast).setOnClickListener {
            // The two buttons open the same settings screen with opposite boolean arguments.
            act.startActivity(SignalSettingsActivity.intent(act, true))
        }
        root.findViewById<Button>(R.id.btnStormcast).setOnClickListener {
            act.startActivity(SignalSettingsActivity.intent(act, false))
        }
        root.findViewById<Button>(R.id.btnLite).setOnClickListener {
            act.startActivity(Intent(act, LiteSettingsActivity::class.java))
        }
    }

    fun start() { loadPrice(); loadReminders(); loadTickers() }
    fun stop() {}

    /* ---------- 가격 알람 ---------- */

    private fun loadPrice() {
        // A null list means the request failed, and err goes into the empty-state text. An empty
        // list shows the "no alerts" text instead.
        PriceAlertApi.list { list, err ->
            val box = root.findViewById<LinearLayout>(R.id.priceRows)
            box.removeAllViews()
            root.findViewById<TextView>(R.id.tvNoPrice).run {
                text = if (list == null) "불러오기 실패 — $err" else "가격 알람이 없어요"
                // Visibility covers both cases: shown for a failure or an empty list, hidden when
                // rows exist.
                visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
            // Rows follow PriceAlertDescendingComparator's order, not the server's.
            for (a in list.orEmpty().sortedWith(PriceAlertDescendingComparator())) priceRow(box, a)
        }
    }

    private fun priceRow(box: LinearLayout, a: PriceAlert) {
        val row = inf.inflate(R.layout.item_price_alert_row, box, false)
        row.findViewById<TextView>(R.id.tvCond).text = "${a.displayCoin}  ${a.conditionText()}"
        // Blank parts, such as an empty memo, are dropped before joining.
        row.findViewById<TextView>(R.id.tvSub).text =
            listOf(a.exchange.label, a.repeat.label, AlarmStyle.label(a.style), a.memo)
                .filter { it.isNotBlank() }.joinToString(" · ")
        row.findViewById<MaterialSwitch>(R.id.swEnabled).run {
            isChecked = a.enabled
            // When an update fails, setting isChecked back fires this listener again. The flag
            // makes that pass return without sending a second request.
            var reverting = false   // 실패해서 되돌릴 때는 다시 보내지 않는다
            setOnCheckedChangeListener { _, on ->
                if (reverting) return@setOnCheckedChangeListener
                // Only the enabled field is sent. The row stays as toggled unless the update
                // fails.
                PriceAlertApi.update(a.id, JSONObject().put("enabled", on)) { _, e ->
                    if (e != null) { toast("실패: $e"); reverting = true; isChecked = !on; reverting = false }
                }
            }
        }
        // Opens the same dialog in edit mode and redraws after it saves.
        row.findViewById<View>(R.id.body).setOnClickListener { PriceAlertDialog.show(act, existing = a) { loadPrice() } }
        row.findViewById<View>(R.id.btnDelete).setOnClickListener {
            // On failure the row stays and a toast shows the error; on success the list reloads.
            PriceAlertApi.delete(a.id) { _, e -> if (e != null) toast("실패: $e") else loadPrice() }
        }
        box.addView(row)
    }

    /* ---------- 예약 알람 ---------- */

    private fun loadReminders() {
        val box = root.findViewById<LinearLayout>(R.id.reminderRows)
        box.removeAllViews()
        // Read synchronously from local storage, unlike the price alerts.
        val list = ReminderStore.all(act)
        root.findViewById<View>(R.id.tvNoReminder).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        for (r in list) {
            val row = inf.inflate(R.layout.item_reminder_row, box, false)
            row.findViewById<TextView>(R.id.tvTitle).text = r.title
            row.findViewById<TextView>(R.id.tvSub).text = r.scheduleText()
            row.findViewById<MaterialSwitch>(R.id.swEnabled).run {
                isChecked = r.enabled
                // Mutates the reminder in place and saves it without redrawing, since the switch
                // already shows the new state.
                setOnCheckedChangeListener { _, on -> r.enabled = on; ReminderStore.save(act, r) }
            }
            // Removes, then rebuilds the whole list.
            row.findViewById<View>(R.id.btnDelete).setOnClickListener { ReminderStore.remove(act, r.id); loadReminders() }
            box.addView(row)
        }
    }

    private fun reminderDialog() {
        val v = inf.inflate(R.layout.dialog_reminder, null)
        val etTitle = v.findViewById<TextInputEditText>(R.id.etTitle)
        val btnDate = v.findViewById<Button>(R.id.btnDate)
        val btnTime = v.findViewById<Button>(R.id.btnTime)
        val repGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.repeatGroup)
        val weekGroup = v.findViewById<MaterialButtonToggleGroup>(R.id.weekGroup)

        // 기본 시각: 지금 + 1시간 (분 단위)
        val cal = Calendar.getInstance().apply {
            // One hour ahead with seconds and milliseconds zeroed; 14:37:22 becomes 15:37:00.
            add(Calendar.HOUR_OF_DAY, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // The date label shows the weekday's short name in the Korean locale.
        val df = SimpleDateFormat("yyyy. M. d (E)", Locale.KOREA)
        val tf = SimpleDateFormat("HH:mm", Locale.KOREA)
        // Every picker change writes to cal and repaints both buttons, so the saved time is always
        // what the buttons show.
        fun paint() { btnDate.text = df.format(cal.time); btnTime.text = tf.format(cal.time) }
        paint()
        btnDate.setOnClickListener {
            // The picker's month is zero-based, like Calendar, so it is passed straight to
            // cal.set.
            DatePickerDialog(act, { _, y, m, d -> cal.set(y, m, d); paint() },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }
        btnTime.setOnClickListener {
            // Uses the 24-hour clock, matching the HH:mm label.
            TimePickerDialog(act, { _, h, mi -> cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, mi); paint() },
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }

        // Labels are matched to Repeat.entries by position, and zip stops at the shorter list.
        val repIds = toggles(repGroup, Repeat.entries.zip(listOf("한번", "매일", "매주", "매월")))
        // associate keeps insertion order, so the first Repeat entry is the default choice.
        repGroup.check(repIds.keys.first())
        // Calendar.SUNDAY..SATURDAY runs 1 to 7, matched to seven one-letter day labels.
        val dayIds = toggles(weekGroup, (Calendar.SUNDAY..Calendar.SATURDAY).zip("일월화수목금토".map { it.toString() }))
        // The weekday row is shown only while the checked repeat is WEEKLY.
        repGroup.addOnButtonCheckedListener { _, id, checked ->
            if (checked) weekGroup.visibility = if (repIds[id] == Repeat.WEEKLY) View.VISIBLE else View.GONE
        }
        // "phone" is the style preselected for a new reminder.
        val picker = AlarmStyle.attach(act, v.findViewById(R.id.modeGroup), v.findViewById(R.id.tvModeName), "phone")

        val dlg = MaterialAlertDialogBuilder(act)
            .setTitle("예약 알람 추가")
            .setView(v).setNegativeButton("취소", null).setPositiveButton("저장", null).create()
        dlg.show()
        // The listener is replaced after show(), so a validation failure keeps the dialog open.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val title = etTitle.text?.toString()?.trim().orEmpty()
            if (title.isEmpty()) { toast("제목을 입력하세요"); return@setOnClickListener }
            // If no repeat button is checked, ONCE is used.
            val repeat = repIds[repGroup.checkedButtonId] ?: Repeat.ONCE
            // 매주인데 요일을 안 고르면 고른 날짜의 요일
            val days: Set<Int> = if (repeat != Repeat.WEEKLY) emptySet()
                else weekGroup.checkedButtonIds.mapNotNull { dayIds[it] }.toSet()
                    .ifEmpty { setOf(cal.get(Calendar.DAY_OF_WEEK)) }
            val style = picker.value()
            // One chosen style is split into the stored mode and display; firstAt is cal's time in
            // milliseconds.
            ReminderStore.save(act, Reminder(title = title, firstAt = cal.timeInMillis, repeat = repeat,
                weekdays = days, mode = AlarmStyle.mode(style), display = AlarmStyle.display(style)))
            dlg.dismiss(); loadReminders()
        }
    }

    /** 토글 버튼들을 만들고 id→값 맵을 돌려준다 (순서 유지) */
    private fun <T> toggles(g: MaterialButtonToggleGroup, items: List<Pair<T, String>>): Map<Int, T> =
        items.associate { (k, label) ->
            val b = inf.inflate(R.layout.item_mode_button, g, false) as MaterialButton
            // generateViewId gives each button a unique id, which becomes the map key.
            b.id = View.generateViewId(); b.text = label; b.textSize = 13f
            g.addView(b)
            b.id to k
        }

    /* ---------- 시그널 종목 ---------- */

    private fun loadTickers() {
        val box = root.findViewById<LinearLayout>(R.id.tickerRows)
        box.removeAllViews()
        // Rows reuse the reminder layout with the subtitle and delete button hidden; deletion is
        // by long press instead.
        for (t in Tickers.all(act)) {
            val row = inf.inflate(R.layout.item_reminder_row, box, false)
            row.findViewById<TextView>(R.id.tvTitle).text = "${t.label} (${t.code})"
            row.findViewById<View>(R.id.tvSub).visibility = View.GONE
            row.findViewById<View>(R.id.btnDelete).visibility = View.GONE
            row.findViewById<MaterialSwitch>(R.id.swEnabled).run {
                isChecked = Prefs.isTickerEnabled(act, t.code)
                // The enabled state is written to Prefs as soon as the switch changes.
                setOnCheckedChangeListener { _, on -> Prefs.setTickerEnabled(act, t.code, on) }
            }
            row.setOnLongClickListener {
                MaterialAlertDialogBuilder(act)
                    .setMessage("${t.label} (${t.code}) 종목을 지울까요?")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("삭제") { _, _ -> Tickers.remove(act, t.code); loadTickers() }
                    .show()
                // Returning true consumes the long click.
                true
            }
            box.addView(row)
        }
    }

    private fun tickerDialog() {
        val et = EditText(act).apply { hint = "예: SOL"; setSingleLine() }
        // 20 dp converted to pixels for the dialog padding.
        val pad = (20 * act.resources.displayMetrics.density).toInt()
        MaterialAlertDialogBuilder(act)
            .setTitle("시그널 종목 추가")
            .setView(FrameLayout(act).apply { setPadding(pad, pad / 2, pad, 0); addView(et) })
            .setNegativeButton("취소", null)
            .setPositiveButton("추가") { _, _ -> Tickers.add(act, et.text.toString()); loadTickers() }
            .show()
    }

    private fun toast(s: String) = Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
}
