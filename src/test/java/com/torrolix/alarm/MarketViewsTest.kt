/*
 * Tests market screens built on BackendScreenTest: the stock tab's movers and premium lists,
 * KimchiActivity and LiteSettingsActivity. Rows are compared as flattened text from line, so any
 * change to a row's text views or their order changes the expected strings. Each test reads seeded
 * values from the backend and checks what the screen saves back to it.
 */
package com.torrolix.alarm

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class MarketViewsTest : BackendScreenTest() {
    private fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }
    /**
     * Joins every leaf's text with spaces, depth-first; a leaf that is not a TextView throws
     * ClassCastException.
     */
    private fun line(v: View): String = if (v is ViewGroup) v.kids().joinToString(" ") { line(it) } else (v as TextView).text.toString()
    /**
     * Returns the first EditText in depth-first order, or null.
     */
    private fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.kids()?.firstNotNullOfOrNull { edit(it) }

    @Test fun moversKimpAndAlert() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get().tab(R.id.nav_stock)
        val up = a.findViewById<ViewGroup>(R.id.stockUpbit)
        val kimp = a.findViewById<ViewGroup>(R.id.kimpRows)
        waitFor { up.childCount > 0 }
        // Section headers sit in the same container as the rows: risers come first, then fallers,
        // each ordered by the size of the move.
        assertEquals(listOf("급등", "리플  XRP +8.70%", "에이다  ADA +4.00%", "급락", "도지코인  DOGE -3.85%", "이더리움  ETH -1.18%"), up.kids().map { line(it) })
        assertEquals("하이퍼리퀴드  HYPE +5.79%", line(a.findViewById<ViewGroup>(R.id.stockBybit).getChildAt(2)))
        assertEquals("1 이더리움  ETH +2.56%", line(kimp.getChildAt(0)))
        // The second selector button changes the premium list so that its first row becomes SOL.
        a.findViewById<ViewGroup>(R.id.kimpSel).getChildAt(1).performClick()
        assertEquals("1 솔라나  SOL -0.50%", line(kimp.getChildAt(0)))
        a.findViewById<View>(R.id.btnUpBell).performClick()
        // Confirming with the dialog's defaults saves a movers alert; the last assertion pins
        // those defaults.
        dialog().ok()
        waitFor { a.t(R.id.btnUpBell) == "🔔" }
        val al = server.alerts.getValue("movers").single()
        assertEquals(listOf("upbit", "4h", "up", "phone:banner"), listOf("ex", "win", "dir", "mode").map { al.getString(it) })
    }

    private fun kimchi() = Robolectric.buildActivity(KimchiActivity::class.java).setup().get()
    /**
     * Keys each row by its first word, the coin, with its last word, the premium, as the value.
     */
    private fun prems(rows: ViewGroup) = rows.kids().associate { line(it).split(" ").let { p -> p[0] to p.last() } }   // 코인 → 김프

    @Test fun kimchiPremiumsFollowExchange() {
        val a = kimchi()
        val rows = a.findViewById<ViewGroup>(R.id.kimchiRows)
        waitFor { rows.childCount == 5 }
        assertEquals(mapOf("BTC" to "+1.80%", "ETH" to "+2.56%", "XRP" to "-0.33%", "SOL" to "-0.50%", "DOGE" to "+0.60%"), prems(rows))
        a.findViewById<View>(R.id.btnKimchiToggle).performClick()
        a.findViewById<ViewGroup>(R.id.usdGroup).getChildAt(0).performClick()   // 바이낸스
        // Switching the reference exchange recomputes the premiums: BTC goes from +1.80% to
        // +2.00%, and XRP from -0.33% to +2.04%.
        waitFor { prems(rows)["BTC"] == "+2.00%" && prems(rows)["XRP"] == "+2.04%" }
    }

    @Test fun kimchiCoinAddRemove() {
        val a = kimchi()
        val rows = a.findViewById<ViewGroup>(R.id.kimchiRows)
        for (c in listOf("HYPE", "ADA")) {
            a.findViewById<View>(R.id.btnAddCoin).performClick()
            dialog().also { edit(it.window!!.decorView)!!.setText(c) }.ok()
            // HYPE's refusal toast is awaited before ADA is tried, so the later add cannot hide
            // it.
            if (c == "HYPE") waitFor { ShadowToast.getTextOfLatestToast() == "업비트와 바이낸스 양쪽에 상장된 코인만 돼요" }
        }
        waitFor { prems(rows)["ADA"] == "+0.93%" }
        // ADA was appended after the five defaults, so it is the sixth row, index 5.
        rows.getChildAt(5).performLongClick()
        dialog().listView.performItemClick(null, 1, 1)   // 목록에서 삭제
        waitFor { rows.childCount == 5 }
        // The backend list returns to the five default coins, in the same order.
        assertEquals(listOf("BTC", "ETH", "XRP", "SOL", "DOGE"), server.kimchiCoins)
    }

    @Test fun kimchiAlert() {
        val a = kimchi()
        // The list must be loaded before alertCycle touches the alert section.
        waitFor { a.findViewById<ViewGroup>(R.id.kimchiRows).childCount == 5 }
        alertCycle(a, R.id.btnAddKimchiAlert, R.id.kimchiAlertRows, "kimchi", "김프 %를 입력하세요")
    }

    @Test fun coinsToggleUpToMax() {
        for (c in listOf("BTC", "ETH")) server.stars.add(JSONObject().put("market", "coin").put("sym", c))
        // BTC plus X1 to X19 makes 20 entries, which the screen treats as its limit.
        server.liteOn.addAll(listOf("BTC") + (1..19).map { "X$it" })
        val a = Robolectric.buildActivity(LiteSettingsActivity::class.java).setup().get()
        // tfRow of the first card holds one row per starred coin, here BTC and ETH.
        val rows = a.findViewById<ViewGroup>(R.id.signalCards).getChildAt(0).findViewById<ViewGroup>(R.id.tfRow)
        // A child that is not a TextView gives the string "null", which fails the comparisons.
        fun row(i: Int) = (rows.getChildAt(i) as? TextView)?.text.toString()
        // Each tap waits for its toast and for both rows to be present again.
        fun tap(i: Int, toast: String) { rows.getChildAt(i).performClick(); waitFor { ShadowToast.getTextOfLatestToast() == toast && rows.childCount == 2 } }
        waitFor { rows.childCount == 2 }
        assertEquals("📡 BTC  ·  업비트\n    최근 마감 12/9: 🟢 장기상승 추세전환 🟢 상승추세 마감", row(0))
        assertEquals("⚪ ETH  ·  업비트  · 꺼짐", row(1).lines()[0])
        // With 20 already on, ETH cannot be switched on.
        tap(1, "최대 20개까지 켤 수 있어요")
        server.liteOn.remove("X1")
        // Removing X1 leaves 19, so ETH is accepted and the count reads 20/20.
        tap(1, "📡 ETH 실시간감지 켬 (20/20)")
        assertEquals("📡 ETH  ·  업비트", row(1).lines()[0])
        tap(0, "BTC 실시간감지 끔")
        // Subtracting X2 to X19 leaves only what the taps changed: ETH on and BTC off.
        assertEquals(setOf("ETH"), server.liteOn - (2..19).map { "X$it" })
    }

    @Test fun kindSwitchAndStyleSave() {
        val a = Robolectric.buildActivity(LiteSettingsActivity::class.java).setup().get()
        val cards = a.findViewById<ViewGroup>(R.id.signalCards)
        LiteKind.entries.forEachIndexed { i, k ->
            val card = cards.getChildAt(i + 1)
            card.findViewById<View>(R.id.swSignalOn).performClick()
            card.findViewById<ViewGroup>(R.id.modeGroup).getChildAt(1).performClick()   // 강제 소리 · 배너
            // One click leaves the kind off, so each kind is expected to start switched on.
            assertEquals(false, Lite.isOn(a, k))
            assertEquals("force:banner", Lite.style(a, k))
        }
    }
}
