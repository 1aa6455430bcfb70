/*
 * Builds a settings screen that lists signal groups under their categories and shows only free
 * groups when it is opened with the free-only extra. Each group row has a switch that turns every
 * listed signal in the group on or off. Tapping a row's label expands a toggle-group picker for
 * that group's alarm style. Styles are stored in Prefs as a mode and a display value, which
 * AlarmStyle encodes into one value and splits back. A panel for each category applies one style
 * to the category key and to every listed group, then runs each row's refresh closure so the
 * labels and any open pickers show the change.
 */
package com.torrolix.alarm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch

// 시그널 그룹 단위 설정. 오른쪽 스위치=그 그룹의 모든 시그널 켬/끔,
// 그룹 이름을 누르면 그 그룹의 알람 방식을 고른다.
class SignalSettingsActivity : AppCompatActivity() {

    /**
     * The boolean extra picks free-only mode; onCreate reads it with a default of false, so an
     * intent without it shows all signals.
     */
    companion object {
        const val EXTRA_FREE = "free_only"
        fun intent(ctx: Context, freeOnly: Boolean) =
            Intent(ctx, SignalSettingsActivity::class.java).putExtra(EXTRA_FREE, freeOnly)
    }

    private fun c(id: Int) = ContextCompat.getColor(this, id)
    private fun styleOf(key: String) =
        AlarmStyle.encode(Prefs.mode(this, key), Prefs.display(this, key))

    /**
     * This is the inverse of styleOf: it splits the encoded value back into the mode and display
     * prefs stored under the same key.
     */
    private fun saveStyle(key: String, v: String) {
        Prefs.setMode(this, key, AlarmStyle.mode(v)); Prefs.setDisplay(this, key, AlarmStyle.display(v))
    }

    /**
     * A group with no stored style of its own falls back to its category's style key, so it shows
     * the category-wide choice until it is given its own.
     */
    private fun currentStyle(key: String, cat: Signals.Cat) =
        styleOf(if (Prefs.hasStyle(this, key)) key else Signals.styleKey(cat.id))

    /**
     * The arrow mirrors whether the detail panel is open, so this must run after every visibility
     * change, as the toggle does after it switches.
     */
    private fun paintMode(note: TextView, detail: LinearLayout, key: String, cat: Signals.Cat) {
        note.text = AlarmStyle.label(currentStyle(key, cat)) +
            if (detail.visibility == View.VISIBLE) "  ▲" else "  ▼"
    }

    private fun attachPicker(group: MaterialButtonToggleGroup, modeNote: TextView,
                             key: String, cat: Signals.Cat, note: TextView, detail: LinearLayout) {
        // Callbacks made while attach sets up the initial selection are ignored; only choices made
        // after attach returns are saved and repainted.
        var ready = false
        AlarmStyle.attach(this, group, modeNote, currentStyle(key, cat)) { v ->
            if (ready) { saveStyle(key, v); paintMode(note, detail, key, cat) }
        }
        ready = true
    }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_signal_settings)
        val freeOnly = intent.getBooleanExtra(EXTRA_FREE, false)
        title = if (freeOnly) "일기예보 설정" else "스톰캐스트 설정"
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView?>(R.id.tvHeader)?.text = (if (freeOnly)
            "일기예보(무료) 시그널이에요. (스톰캐스트 설정과 같은 설정을 함께 써요)\n"
        else
            "스톰캐스트 시그널 전체예요 (일기예보 포함).\n") +
            "오른쪽 스위치로 켜고 끄고, 시그널 이름을 누르면 그 시그널의 알람 방식을 정할 수 있어요."

        val container = findViewById<LinearLayout>(R.id.signalCards)
        val d = resources.displayMetrics.density

        for (cat in Signals.CATS) {
            // In free-only mode only free groups are kept, and a category left with no groups gets
            // no card at all.
            val groups = Signals.GROUPS.filter { it.cat == cat.id && (!freeOnly || it.free) }
            if (groups.isEmpty()) continue
            val catView = layoutInflater.inflate(R.layout.item_signal_cat, container, false)
            catView.findViewById<TextView>(R.id.tvCatName).text = cat.label
            catView.findViewById<TextView>(R.id.tvCatNote).text = cat.note
            val rows = catView.findViewById<LinearLayout>(R.id.sigRows)

            val rowActions = mutableListOf<() -> Unit>()

            groups.forEachIndexed { idx, g ->
                val sigs = if (freeOnly) g.sigs.filter { it.free } else g.sigs
                val gkey = Signals.sigKey(g)
                // A divider goes before every row except the first. Its height is at least one
                // pixel: at density 0.75, d.toInt() is 0 and maxOf raises it to 1.
                if (idx > 0) {
                    val div = View(this).apply {
                        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            maxOf(1, d.toInt()))
                        setBackgroundColor(c(R.color.muted)); alpha = 0.18f
                    }
                    rows.addView(div)
                }
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    // Sizes are in dp and are scaled by density: at density 2.0, the 52 dp minimum
                    // becomes 104 px and the 6 dp padding becomes 12 px.
                    minimumHeight = (52 * d).toInt(); setPadding(0, (6 * d).toInt(), 0, (6 * d).toInt())
                }
                val labels = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    background = ContextCompat.getDrawable(
                        this@SignalSettingsActivity, android.R.drawable.list_selector_background)
                    isClickable = true
                }
                val name = TextView(this).apply {
                    // The free marker appears only in the full list, because in free-only mode
                    // every row shown is free.
                    text = g.label + if (!freeOnly && g.free) "  · 일기예보" else ""
                    textSize = 15f; setTextColor(c(R.color.text))
                }
                val note = TextView(this).apply { textSize = 12f; setTextColor(c(R.color.muted)) }
                labels.addView(name); labels.addView(note)
                val sw = MaterialSwitch(this).apply {
                    // The switch shows on if any signal in the group is on, and a change writes
                    // the same value to all of them. A partly-on group therefore becomes fully on
                    // or fully off. The listener is set after isChecked, so the initial state is
                    // not written back.
                    isChecked = sigs.any { Prefs.isSignalOn(this@SignalSettingsActivity, it.id) }
                    setOnCheckedChangeListener { _, on ->
                        sigs.forEach { Prefs.setSignalOn(this@SignalSettingsActivity, it.id, on) }
                    }
                }
                row.addView(labels); row.addView(sw)
                rows.addView(row)

                // The detail panel starts hidden, and the picker is attached only when the row is
                // expanded.
                val detail = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; visibility = View.GONE
                    setPadding(0, 0, 0, (12 * d).toInt())
                }
                val group = MaterialButtonToggleGroup(this).apply {
                    isSingleSelection = true; isSelectionRequired = true
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                val modeNote = TextView(this).apply {
                    textSize = 12f; setTextColor(c(R.color.muted))
                    setPadding(0, (6 * d).toInt(), 0, 0)
                }
                detail.addView(group); detail.addView(modeNote)
                rows.addView(detail)

                paintMode(note, detail, gkey, cat)

                val toggle = View.OnClickListener {
                    if (detail.visibility == View.VISIBLE) {
                        detail.visibility = View.GONE
                    } else {
                        attachPicker(group, modeNote, gkey, cat, note, detail)
                        detail.visibility = View.VISIBLE
                    }
                    paintMode(note, detail, gkey, cat)
                }
                labels.setOnClickListener(toggle)

                // This refresh runs after a category-wide change: it repaints the note and, if the
                // picker is open, re-attaches it so it shows the new selection.
                rowActions += {
                    paintMode(note, detail, gkey, cat)
                    if (detail.visibility == View.VISIBLE) {
                        attachPicker(group, modeNote, gkey, cat, note, detail)
                    }
                }
            }

            // 이 섹션 전체 방식 일괄
            val btnAll = catView.findViewById<Button>(R.id.btnCatAll)
            val catPanel = catView.findViewById<LinearLayout>(R.id.catPanel)
            // Groups without a style of their own inherit the value stored under this key.
            val ckey = Signals.styleKey(cat.id)
            btnAll.setOnClickListener {
                if (catPanel.visibility == View.VISIBLE) {
                    catPanel.visibility = View.GONE
                    btnAll.text = "전체 바꾸기 ▼"
                } else {
                    // This is the same guard as in attachPicker: the initial selection made during
                    // attach saves nothing.
                    var ready = false
                    AlarmStyle.attach(this, catView.findViewById(R.id.catModeGroup),
                        catView.findViewById(R.id.tvCatMode), styleOf(ckey)) { v ->
                        if (ready) {
                            saveStyle(ckey, v)
                            // Every group shown on this screen also gets the style under its own
                            // key, so any earlier per-group choices are overwritten. In free-only
                            // mode, groups that are not free keep their own styles.
                            groups.forEach { saveStyle(Signals.sigKey(it), v) }
                            rowActions.forEach { it() }
                        }
                    }
                    ready = true
                    catPanel.visibility = View.VISIBLE
                    btnAll.text = "전체 바꾸기 ▲"
                }
            }
            container.addView(catView)
        }
    }
}
