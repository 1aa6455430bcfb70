/*
 * Builds the Lite settings screen from the signal-settings layout. The first card lists the
 * watched coins, and each LiteKind then gets its own card with a receive switch and an alarm-style
 * picker. Switch and style changes go straight into Lite's per-kind storage, so there is no
 * separate save step. The coin list is fetched asynchronously through DataApi.liteInfo and drawn
 * as tappable text rows. Tapping a row toggles that coin through LiteSel and then redraws the
 * whole list.
 */
package com.torrolix.alarm

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * 올인원라이트 설정 — 시그널 종류별 카드 + 관심 코인 목록.
 */
class LiteSettingsActivity : AppCompatActivity() {

    /**
     * Assigned while the shared card is inflated in onCreate, and loadCoins uses it, so loadCoins
     * must run after that assignment.
     */
    private lateinit var coinRows: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signal_settings)
        title = "올인원라이트 설정"
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvHeader).text =
            "관심 코인(내 종목 + 소식 탭 ☆)에 1일 시그널이 자동으로 와요. 코인마다 업비트 → 빗썸 → 해외 순으로 있는 거래소 차트 하나로 계산해요."

        // 공통(관심 코인 목록) — 모드 숨김
        val common = layoutInflater.inflate(R.layout.item_signal_card,
            findViewById(R.id.signalCards), false).apply {
            findViewById<TextView>(R.id.tvSignalName).text = "내 관심 코인"
            findViewById<TextView>(R.id.tvTfTitle).text =
                "📡 켜진 코인에만 알림 (최대 ${MAX}개) · 눌러서 켜기/끄기 · 코인 옆은 계산하는 차트"
            coinRows = findViewById(R.id.tfRow)
            // The shared card has no per-kind style, so its mode label, group and name are hidden.
            hideStyle(this)
        }
        findViewById<LinearLayout>(R.id.signalCards).addView(common)
        loadCoins()

        val ctx = this
        // Adds one card per LiteKind, in declaration order, after the shared coin card.
        for (kind in LiteKind.entries) {
            val card = layoutInflater.inflate(R.layout.item_signal_card,
                findViewById(R.id.signalCards), false)
            card.findViewById<TextView>(R.id.tvSignalName).text = kind.label
            card.findViewById<TextView>(R.id.tvTfTitle).text = kind.note

            val sw = card.findViewById<MaterialSwitch>(R.id.swSignalOn)
            sw.visibility = View.VISIBLE
            sw.text = "이 시그널 받기"
            sw.isChecked = Lite.isOn(ctx, kind)
            sw.setOnCheckedChangeListener { _, on -> Lite.setOn(ctx, kind, on) }

            AlarmStyle.attach(
                ctx,
                card.findViewById(R.id.modeGroup),
                card.findViewById(R.id.tvModeName),
                Lite.style(ctx, kind)
            ) { Lite.setStyle(ctx, kind, it) }

            findViewById<LinearLayout>(R.id.signalCards).addView(card)
        }
    }

    /**
     * Assumes modeGroup's parent is a LinearLayout and that its label sits right before it. If the
     * group were the first child, getChildAt(-1) would return null and only the group and name
     * would be hidden.
     */
    private fun hideStyle(card: View) {
        val group = card.findViewById<View>(R.id.modeGroup)
        val col = group.parent as LinearLayout
        // 그룹 바로 앞의 라벨 + 그룹
        col.getChildAt(col.indexOfChild(group) - 1)?.visibility = View.GONE
        group.visibility = View.GONE
        card.findViewById<View>(R.id.tvModeName).visibility = View.GONE
    }

    /**
     * Builds a plain list row. The padding values are in pixels, not dp.
     */
    private fun row(text: String, color: Int) = TextView(this).apply {
        this.text = text
        setTextColor(color)
        textSize = 15f
        setPadding(0, 8, 0, 8)
    }

    private fun loadCoins() {
        val muted = ContextCompat.getColor(this, R.color.muted)
        val text = ContextCompat.getColor(this, R.color.text)
        coinRows.removeAllViews()
        // This placeholder stays until the liteInfo callback replaces it.
        coinRows.addView(row("불러오는 중…", muted))
        DataApi.liteInfo { data, error ->
            if (isFinishing) return@liteInfo
            coinRows.removeAllViews()
            if (data == null) {
                coinRows.addView(row("불러오지 못했어요 ($error)", muted))
                return@liteInfo
            }
            val coins = data.optJSONArray("coins")
            if (coins == null || coins.length() == 0) {
                coinRows.addView(row(
                    "관심 코인이 없어요.\n내 종목에 코인을 넣거나, 소식 탭에서 ☆로 코인을 추가하세요.",
                    muted)
                )
                return@liteInfo
            }
            for (i in 0 until coins.length()) {
                val c = coins.getJSONObject(i)
                // A missing "on" counts as on.
                val on = c.optBoolean("on", true)
                val exLabel = c.optString("ex_label")
                val lastA = c.optJSONArray("last")
                val lastStr = if (lastA == null) "" else
                    (0 until lastA.length()).joinToString(" ") {
                        // Lite.TITLE is tried first, then summaryLabel. For example, "1" with no
                        // TITLE entry becomes "🟢 상승추세 마감", and several entries are joined with
                        // spaces.
                        Lite.TITLE[lastA.optString(it)] ?: summaryLabel(lastA.optString(it))
                    }
                val coin = c.optString("coin")
                val line = (if (on) "📡 " else "⚪ ") + coin + "  ·  " +
                    exLabel.ifBlank { "지원 안 함" } +
                    (if (!on) "  · 꺼짐" else "") +
                    (if (lastStr.isNotBlank())
                        "\n    최근 마감 ${c.optString("last_day")}: $lastStr" else "")
                // Normal text colour only when the coin is on and has a chart exchange; off coins
                // and unsupported coins are muted.
                coinRows.addView(row(line, when {
                    on && exLabel.isNotBlank() -> text
                    !on -> muted
                    else -> muted
                }).apply {
                    setOnClickListener {
                        // Requests the opposite of the state shown, then reloads every row so the
                        // list matches the fetched state.
                        LiteSel.toggle(coin, !on) { msg ->
                            Toast.makeText(this@LiteSettingsActivity, msg, Toast.LENGTH_SHORT).show()
                            loadCoins()
                        }
                    }
                })
            }
        }
    }

    /**
     * Codes other than "1" and "2" are shown as they are.
     */
    private fun summaryLabel(c: String) = when (c) {
        "1" -> "🟢 상승추세 마감"
        "2" -> "🔴 하락추세 마감"
        else -> c
    }

    companion object {
        const val MAX = 20
    }
}
