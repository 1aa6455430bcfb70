/*
 * Packs an alarm mode and a display choice into one stored string and unpacks it again, and builds
 * the toggle-button picker that edits that string. encode appends ":banner" to the mode id. mode
 * hands the whole string to PriceAlert.modeById, and display looks only at the text after the
 * first colon. attach fills a toggle group with one button for each mode and display pair and
 * keeps a map from view id to encoded string. The returned Picker reads the checked button through
 * that map.
 */
package com.torrolix.alarm

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

// 알람 형식 = 울림 방식 + 화면 보기를 문자열 하나로: "modeId[:banner]" (예 "phone", "vibrate:banner").
object AlarmStyle {
    private val MODES = listOf(
        AlarmMode.FORCE to ("🚨" to "강제 소리"),
        AlarmMode.FOLLOW_PHONE to ("🔔" to "폰 설정대로"),
        AlarmMode.VIBRATE to ("📳" to "진동"),
        AlarmMode.SILENT to ("🔕" to "무음"),
    )

    fun encode(mode: AlarmMode, display: AlarmDisplay): String =
        PriceAlert.modeId(mode) + if (display == AlarmDisplay.BANNER) ":banner" else ""

    fun mode(s: String?): AlarmMode = PriceAlert.modeById(s)

    /**
     * Example: "vibrate:banner" gives BANNER, while "phone", null or any other suffix gives FULL.
     */
    fun display(s: String?): AlarmDisplay =
        if (s?.substringAfter(':', "") == AlarmDisplay.BANNER.id) AlarmDisplay.BANNER else AlarmDisplay.FULL

    // 목록 행에 보일 이름 (예 "진동 · 배너")
    fun label(s: String): String {
        // first throws if mode(s) returns a mode that has no entry in MODES.
        val m = MODES.first { it.first == mode(s) }.second.second
        return "$m · " + if (display(s) == AlarmDisplay.BANNER) "배너" else "전체화면"
    }

    /** 고른 형식을 돌려준다. */
    class Picker(private val group: MaterialButtonToggleGroup, private val ids: Map<Int, String>, private val current: String) {
        fun value(): String = ids[group.checkedButtonId] ?: current
    }

    // 토글 그룹을 형식 버튼들로 채우고 current를 체크, nameView에 이름을 보인다. 다시 불러도 버튼은 한 벌.
    fun attach(ctx: Context, group: MaterialButtonToggleGroup, nameView: TextView, current: String,
               onChange: ((String) -> Unit)? = null): Picker {
        // Clearing listeners and views first keeps a repeat call from stacking a second set of
        // buttons or callbacks.
        group.clearOnButtonCheckedListeners()
        group.removeAllViews()
        group.isSingleSelection = true
        val ids = LinkedHashMap<Int, String>()
        for ((m, icon) in MODES) for (d in AlarmDisplay.entries) {
            val b = LayoutInflater.from(ctx).inflate(R.layout.item_mode_button, group, false) as MaterialButton
            b.id = View.generateViewId()
            b.text = icon.first + "\n" + if (d == AlarmDisplay.BANNER) "배너" else "전체"
            b.textSize = 11f; b.minWidth = 0; b.minimumWidth = 0; b.setPadding(0, 0, 0, 0)
            ids[b.id] = encode(m, d)
            group.addView(b)
        }
        nameView.text = label(current)
        group.addOnButtonCheckedListener { _, id, checked ->
            val v = ids[id] ?: return@addOnButtonCheckedListener
            if (!checked) return@addOnButtonCheckedListener
            nameView.text = label(v)
            onChange?.invoke(v)
        }
        // current is re-encoded so that an equivalent string finds its button. If none matches,
        // nothing is checked and value() falls back to current.
        ids.entries.firstOrNull { it.value == encode(mode(current), display(current)) }?.let { group.check(it.key) }
        group.isSelectionRequired = true
        return Picker(group, ids, current)
    }
}
