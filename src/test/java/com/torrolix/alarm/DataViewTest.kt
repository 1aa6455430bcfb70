/*
 * Tests the data tab and the screens reached from it. They share a base class, BackendScreenTest,
 * that holds the backend and some helper extensions. Each test opens MainActivity on the data tab
 * and waits for the seeded values. It then checks the cards, alert rows, level bells, the
 * open-interest bell and the heatmap WebView. MarketViewsTest reuses alertCycle for the kimchi
 * alert, so any change to its steps affects both files.
 */
package com.torrolix.alarm

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// 화면 테스트 공통
@RunWith(RobolectricTestRunner::class)
abstract class BackendScreenTest {
    /**
     * JUnit's RunWith is inherited, so subclasses run under Robolectric without repeating it; each
     * test instance builds and later stops its own backend.
     */
    val server = backend()
    @After fun tearDown() = server.stop()

    /**
     * Returns the activity itself through also, so a tab switch chains straight onto
     * buildActivity.
     */
    fun Activity.tab(id: Int) = also { findViewById<BottomNavigationView>(R.id.nav).selectedItemId = id }
    fun Activity.t(id: Int) = findViewById<TextView>(id).text.toString()
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    // 알람 추가(빈 % 거절) → 스위치 끔 → 삭제, 서버 대역 상태로 확인
    fun alertCycle(a: Activity, add: Int, rows: Int, kind: String, emptyMsg: String) {
        val box = a.findViewById<LinearLayout>(rows)
        a.findViewById<View>(add).performClick()
        // The first OK is pressed with the field empty to get the refusal toast; the same dialog
        // reference is then filled with 3 and confirmed.
        val d = dialog().also { it.ok() }
        assertEquals(emptyMsg, ShadowToast.getTextOfLatestToast())
        d.findViewById<TextInputEditText>(R.id.etPct)!!.setText("3")
        d.ok()
        waitFor { box.childCount == 1 }
        val al = server.alerts.getValue(kind).single()
        // Kimchi alerts store the value under "premium", every other kind under "pct"; either way
        // it must be 3.
        assertEquals(3.0, al.getDouble(if (kind == "kimchi") "premium" else "pct"), 0.0)
        box.getChildAt(0).findViewById<View>(R.id.swEnabled).performClick()
        // al was fetched before the toggle, so this wait passes only if the backend changes that
        // same entry instead of replacing it.
        waitFor { !al.getBoolean("enabled") }
        server.toggleFailsOnce(box.getChildAt(0))
        box.getChildAt(0).findViewById<View>(R.id.btnDelete).performClick()
        // Both conditions must hold at once: the backend list is empty and the row is gone.
        waitFor { server.alerts.getValue(kind).isEmpty() && box.childCount == 0 }
    }
}

class DataViewTest : BackendScreenTest() {
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get().tab(R.id.nav_data)

    @Test fun cardsShowSeed() {
        val a = open()
        // Waits until all four cards have left their placeholder or blank text before comparing.
        waitFor { a.t(R.id.tvShortsValue) != "—" && a.t(R.id.tvLiq3) != "" && a.t(R.id.tvEtf) != "—" && a.t(R.id.tvFutOi) != "" }
        assertEquals(listOf("52,340 BTC", "+1.2%", "-0.8%", "+3.5%", "탐욕", "(종료)중립 - 롱 과열", "58.4%  24시간 ▲0.35%p", "+\$220.3M"),
            listOf(R.id.tvShortsValue, R.id.tvChg1h, R.id.tvChg4h, R.id.tvChg1d, R.id.tvFngLabel, R.id.tvFutState, R.id.tvDom, R.id.tvEtf).map { a.t(it) })
        // 62.5 is the long share the ratio bar must take from the seed.
        assertEquals(62.5, a.findViewById<RatioBarView>(R.id.barPosition).longPct, 0.0)
        assertEquals("3% 하락 시 롱 청산 \$20.7M  ·  3% 상승 시 숏 청산 \$18.9M", a.t(R.id.tvLiq3))
        // Only the leading funding figure is pinned.
        assertTrue(a.t(R.id.tvFutFunding).startsWith("+0.0100%"))
    }

    @Test fun shortsAlert() = alertCycle(open(), R.id.btnAddShortsAlert, R.id.shortsAlertRows, "shorts", "증가율 %를 입력하세요")

    // 공포탐욕 알람 스위치도 저장 실패 때 한 번만 되돌린다
    @Test fun fngToggleFailsOnce() {
        // The alert is seeded before open, so the tab's first load shows exactly one fng row.
        server.alerts.getValue("fng").add(JSONObject().put("id", "fng1").put("cond", "zone").put("enabled", true))
        val box = open().findViewById<LinearLayout>(R.id.fngAlertRows)
        waitFor { box.childCount == 1 }
        server.toggleFailsOnce(box.getChildAt(0))
    }

    @Test fun levelBellAddsThenRemoves() {
        val rows = open().findViewById<LinearLayout>(R.id.liqLongRows)
        fun bell() = (rows.getChildAt(0) as LinearLayout).getChildAt(1)
        // The bell is the second child of the first long-level row; all six rows must be loaded
        // before it is used.
        waitFor { rows.childCount == 6 }
        bell().performClick()
        // Alpha 1 marks an active bell and anything below 1 an inactive one, as the final wait
        // checks.
        waitFor { bell().alpha == 1f }
        val al = server.alerts.getValue("liq").single()
        // The first long row saves side "long" with rank 1.
        assertEquals("long" to 1, al.getString("side") to al.getInt("rank"))
        bell().performClick()
        waitFor { server.alerts.getValue("liq").isEmpty() && bell().alpha < 1f }
    }

    @Test fun oiBellFlipsPref() {
        val a = open()
        a.findViewById<View>(R.id.btnFutBell).performClick()
        assertTrue(Prefs.isStateAlarmOn(a, "st_oi"))
        // The bell sets the local pref "st_oi" and its label turns into the bell emoji; no backend
        // call is checked.
        assertEquals("🔔", a.t(R.id.btnFutBell))
    }

    @Test fun heatmapClearsPwOnce() {
        val a = open()
        a.findViewById<View>(R.id.btnLiqHeat).performClick()
        // LiqHeatActivity is built from the intent MainActivity started, so its extras arrive as
        // they would in the app.
        val h = Robolectric.buildActivity(LiqHeatActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The WebView is taken as the first child of the content view.
        val web = h.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val sw = shadowOf(web)
        assertEquals("https://app.notice-host.example/liq/", sw.lastLoadedUrl)
        // The client's page-finished hook is called directly, since no real page loads here.
        sw.webViewClient.onPageFinished(web, null)
        // The first finished page runs a script that empties the liqmap_pw storage item.
        assertTrue(sw.lastEvaluatedJavascript.contains("setItem('liqmap_pw','')"))
        // The same client, given a new WebView, evaluates nothing, so the clear runs only once.
        assertNull(shadowOf(WebView(h).also { sw.webViewClient.onPageFinished(it, null) }).lastEvaluatedJavascript)
    }
}
