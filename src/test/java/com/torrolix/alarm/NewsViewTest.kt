/*
 * Tests the news tab of MainActivity: the mode toggle, breaking items, the in-app article view and
 * back handling, starring coins, schedule bells and user-written entries. open marks the notice
 * and tutorial as done and selects the tab, but it does not wait, so each test waits for the rows
 * it needs. Views are looked up by their text through views, texts and row. Results are checked
 * against the backend, ReminderStore and the shadow AlarmManager.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButtonToggleGroup
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewsViewTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    private fun open(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("inder_legal", 0).edit().putInt("notice", 1).commit()
        // Both writes are committed before buildActivity, so the launch shows neither the notice
        // nor the tutorial.
        app.getSharedPreferences("inder_prefs", 0).edit().putInt("tutorial_done", 2).commit()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.nav_news
        return act
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Returns the first direct child of the container whose text contains s anywhere; it throws if
     * none does.
     */
    private fun row(c: View, s: String) = (c as ViewGroup).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }.first { r -> texts(r).any { s in it } }
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun MainActivity.rows() = findViewById<LinearLayout>(R.id.newsRows)
    /**
     * mapNotNull skips rows that have no tvTitle.
     */
    private fun titles(a: MainActivity) = (0 until a.rows().childCount).map { a.rows().getChildAt(it) }
        .mapNotNull { it.findViewById<TextView>(R.id.tvTitle)?.text?.toString() }

    @Test fun modes() {
        // One starred coin is seeded so that the two modes can differ in what they list.
        server.stars.add(JSONObject().put("market", "coin").put("sym", "BTC").put("name", "비트코인"))
        val a = open()
        val grp = a.findViewById<MaterialButtonToggleGroup>(R.id.newsMode)
        // Child 1 lists all six seeded items in this order; child 0 narrows the list to two.
        grp.getChildAt(1).performClick()
        waitFor { titles(a).size == 6 }
        assertEquals(listOf("리플 토큰 잠금 해제", "FOMC 금리 결정", "비트코인 ETF 하루 2.5억 달러 순유입",
            "이더리움 업그레이드 일정 확정", "엔비디아 실적 예상치 상회", "삼성전자 HBM 공급 확대"), titles(a))
        grp.getChildAt(0).performClick()
        waitFor { titles(a).size == 2 }
        assertEquals(listOf("FOMC 금리 결정", "비트코인 ETF 하루 2.5억 달러 순유입"), titles(a))
    }

    @Test fun breakingExpands() {
        val a = open()
        val brk = a.findViewById<LinearLayout>(R.id.brkRows)
        // All three breaking rows must be loaded before one is picked by its text.
        waitFor { brk.childCount == 3 }
        val r = row(brk, "솔라나")
        val more = r.findViewById<View>(R.id.brkMore)
        // Each tap toggles brkMore between visible and gone.
        r.performClick(); assertEquals(View.VISIBLE, more.visibility)
        r.performClick(); assertEquals(View.GONE, more.visibility)
    }

    @Test fun pageAndBack() {
        val a = open()
        waitFor { titles(a).isNotEmpty() }
        row(a.rows(), "비트코인 ETF").performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.newsWeb).visibility)
        // Back with an article open hides the web view and shows the list again instead of
        // finishing the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, a.findViewById<View>(R.id.newsWeb).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.newsList).visibility)
        assertFalse(a.isFinishing)
    }

    @Test fun starAndUnstar() {
        val a = open()
        a.findViewById<View>(R.id.btnNewsAdd).performClick()
        val add = dialog()
        views(add.window!!.decorView).filterIsInstance<EditText>().first().setText("BTC")
        // Typing BTC fills in suggestions; tapping the one with exactly this text stars the coin
        // and closes the dialog.
        waitFor { texts(add.window!!.decorView).any { "비트코인  BTC" in it } }
        views(add.window!!.decorView).filterIsInstance<TextView>().first { it.text == "비트코인  BTC" }.performClick()
        waitFor { !add.isShowing }
        assertEquals("BTC", server.stars.single().getString("sym"))
        a.findViewById<View>(R.id.tvWatch).performClick()
        val man = dialog()
        waitFor { texts(man.window!!.decorView).any { "비트코인  BTC" in it } }
        // The "☆" mark in the manager dialog unstars the coin; the wait ends once no BTC text is
        // left there.
        views(man.window!!.decorView).filterIsInstance<TextView>().first { it.text == "☆" }.performClick()
        waitFor { texts(man.window!!.decorView).none { "BTC" in it } }
        assertTrue(server.stars.isEmpty())
    }

    @Test fun scheduleBell() {
        val a = open()
        waitFor { titles(a).isNotEmpty() }
        val bell = row(a.rows(), "FOMC").findViewById<TextView>(R.id.tvBell)
        bell.performClick()
        // The event's ts is in seconds; multiplying by 1000 gives the milliseconds used by both
        // the reminder and the alarm.
        val at = server.market.getJSONArray("news").objects().first { it.getString("id") == "e1" }.getLong("ts") * 1000
        assertEquals(at, ReminderStore.all(a).single().firstAt)
        val am = a.getSystemService(AlarmManager::class.java)
        // The bell creates a reminder and schedules its alarm at the event time.
        assertEquals(at, shadowOf(am).nextScheduledAlarm!!.triggerAtTime)
        assertEquals("일정 알람을 등록했어요", ShadowToast.getTextOfLatestToast())
        // A second tap on the same bell removes the reminder and cancels the alarm.
        bell.performClick()
        assertTrue(ReminderStore.all(a).isEmpty())
        assertTrue(shadowOf(am).scheduledAlarms.isEmpty())
    }

    @Test fun ownEntry() {
        val a = open()
        a.findViewById<View>(R.id.btnNewsManual).performClick()
        val d = dialog()
        // The dialog's first EditText takes the entry title.
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText("내 메모")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { "내 메모" in titles(a) }
        // Saving sends exactly one manual entry to the backend.
        assertEquals(1, server.manual.size)
        // A long press asks for confirmation; the positive button then deletes the entry from both
        // the list and the backend.
        row(a.rows(), "내 메모").performLongClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { "내 메모" !in titles(a) }
        assertTrue(server.manual.isEmpty())
    }
}
