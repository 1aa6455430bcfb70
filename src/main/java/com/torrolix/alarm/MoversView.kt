/*
 * Renders one exchange's rising and falling lists from a movers JSON object into a vertical
 * LinearLayout. setData clears the box and handles the "up" and "down" keys under the exchange
 * key. For each it adds a colored heading, followed by a placeholder note or one row per entry.
 * row puts the name beside the signed percent change, with the symbol in a smaller muted span when
 * the two differ.
 */
package com.torrolix.alarm

import android.app.Activity
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.Locale

// ── 거래소 하나의 급등/급락 목록 (GET /pub/movers 의 d[ex].up / d[ex].down) ──
// root = tab_stock 의 stockUpbit / stockBybit (세로 LinearLayout). 받을 때마다 통째로 다시 그린다.
class MoversView(private val act: Activity, private val root: View, private val ex: String) {
    /**
     * root must be a LinearLayout, or this cast fails at construction.
     */
    private val box = root as LinearLayout
    private val dp = act.resources.displayMetrics.density

    private fun resolveColor(i: Int) = ContextCompat.getColor(act, i)

    fun setData(d: JSONObject) {
        // A missing exchange key leaves o null, so both sections show the placeholder.
        val o = d.optJSONObject(ex)
        box.removeAllViews()
        listOf("up" to "급등", "down" to "급락").forEach { (key, label) ->
            box.addView(TextView(act).apply {  // 구역 제목
                text = label; textSize = 12f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(resolveColor(if (key == "up") R.color.up else R.color.down))
                setPadding(0, (8 * dp).toInt(), 0, (2 * dp).toInt())
            })
            val list = o?.optJSONArray(key)
            if (list == null || list.length() == 0) {
                box.addView(TextView(act).apply {
                    text = "자료를 모으는 중이에요"; textSize = 13f; setTextColor(resolveColor(R.color.muted))
                })
                return@forEach
            }
            for (i in 0 until list.length()) box.addView(row(list.getJSONObject(i)))
        }
    }

    // 종목명 + 심볼(옅게) · 등락률(상승/하락 색)
    private fun row(o: JSONObject) = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, (4 * dp).toInt(), 0, (4 * dp).toInt())
        val sym = o.optString("sym")
        // An empty name falls back to the symbol. name then equals sym, so the symbol is not
        // appended a second time.
        val name = o.optString("name").ifEmpty { sym }
        addView(TextView(act).apply {
            text = SpannableStringBuilder(name).apply {
                if (name != sym) {
                    val s = length; append("  $sym")
                    setSpan(ForegroundColorSpan(resolveColor(R.color.muted)), s, length, 0)
                    setSpan(RelativeSizeSpan(0.85f), s, length, 0)
                }
            }
            textSize = 13f; setTextColor(resolveColor(R.color.text)); setTypeface(typeface, Typeface.BOLD)
            maxLines = 1; layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        })
        // optDouble gives NaN when pct is absent. NaN is neither above nor below zero, so it gets
        // the plain text color.
        val pct = o.optDouble("pct")
        addView(TextView(act).apply {
            // Example: 3.456 shows "+3.46%" and -0.5 shows "-0.50%". Locale.US keeps the decimal
            // separator a dot.
            text = String.format(Locale.US, "%+.2f%%", pct); textSize = 13f
            typeface = Typeface.MONOSPACE
            setTextColor(resolveColor(if (pct > 0) R.color.up else if (pct < 0) R.color.down else R.color.text))
        })
    }
}
