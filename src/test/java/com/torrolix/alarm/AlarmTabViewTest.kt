/*
 * Drives the alarm tab of MainActivity under Robolectric against the backend from backend(), whose
 * saved alerts the tests read back through server.alerts. Each test starts with open(), which
 * marks the notice and tutorial as done before the activity is built, then clicks real views and
 * uses waitFor for results that arrive asynchronously. Price alerts are checked on screen and in
 * the backend. Reminders are checked against ReminderStore and the shadow AlarmManager, ticker
 * rows against pushes fed to SignalMessagingService, and the settings buttons against the intents
 * they start.
 */
package com.torrolix.alarm

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
class AlarmTabViewTest {
    /**
     * Each test instance gets a fresh backend, stopped in tearDown, so every test starts from the
     * seed data.
     */
    private val server = backend()
    @After fun tearDown() = server.stop()
    private val app = RuntimeEnvironment.getApplication()

    // 안내·튜토리얼을 건너뛰고 알람 탭을 연다
    private fun open(): Activity {
        // The writes use commit, which finishes before returning, so MainActivity sees both values
        // when setup builds it.
        app.getSharedPreferences("inder_legal", 0).edit().putInt("notice", 1).commit()
        app.getSharedPreferences("inder_prefs", 0).edit().putInt("tutorial_done", 2).commit()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = R.id.nav_alarm
        // tvNoPrice turning visible marks the tab's first load as done; clicks start only after
        // that.
        waitFor { act.findViewById<View>(R.id.tvNoPrice).visibility == View.VISIBLE }
        return act
    }
    /**
     * These helpers always act on the most recently shown dialog, so each must follow the click
     * that opens it; v throws if the id is not in that dialog.
     */
    private fun dlg() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok() = dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun <T : View> v(id: Int): T = dlg().findViewById<T>(id)!!
    private fun rows(a: Activity, id: Int) = a.findViewById<LinearLayout>(id).children.toList()
    private fun txt(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    /**
     * Returns the first backend price alert for the coin; getValue throws if the backend has no
     * "price" list.
     */
    private fun saved(coin: String) = server.alerts.getValue("price").first { it.optString("coin") == coin }

    @Test fun priceAlert() {
        val act = open()
        act.findViewById<View>(R.id.btnAddPrice).performClick()
        // OK with an empty coin is refused with a toast, and the same dialog is used for the
        // following steps.
        ok(); assertEquals("종목을 입력하세요", ShadowToast.getTextOfLatestToast())
        v<EditText>(R.id.etCoin).setText("XRP")
        // Entering the coin fills the current-price line; 3,000 KRW is the value the test expects
        // from the seed.
        waitFor { v<TextView>(R.id.tvNow).text.contains("현재가 : 3,000 KRW") }
        ok(); assertEquals("설정가를 입력하세요", ShadowToast.getTextOfLatestToast())
        val price = v<EditText>(R.id.etPrice)
        // From 3000, plus gives 3003 and minus returns to 3000, so the two buttons step by the
        // same amount.
        v<View>(R.id.btnPlus).performClick(); assertEquals("3003", price.text.toString())
        v<View>(R.id.btnMinus).performClick(); assertEquals("3000", price.text.toString())
        ok()
        // The row appears only after the save reaches the backend, so the count is awaited rather
        // than read at once.
        waitFor { rows(act, R.id.priceRows).size == 1 }

        act.findViewById<View>(R.id.btnAddPrice).performClick()
        v<EditText>(R.id.etCoin).setText("BTC")
        v<EditText>(R.id.etPrice).setText("150000000")
        waitFor { v<TextView>(R.id.tvNow).text.contains("142,800,000") }
        ok()
        waitFor { rows(act, R.id.priceRows).size == 2 }
        // 높은 가격이 위
        assertEquals(listOf("BTC  150,000,000 KRW 이상 도달 시", "XRP  3,000 KRW 이상 도달 시"),
            rows(act, R.id.priceRows).map { txt(it, R.id.tvCond) })
        // Index 1 is XRP because rows sort by target, 150,000,000 above 3,000; tvSub lists the
        // default market, repeat, sound and display choices.
        assertEquals("업비트 현물 · 한번만 알림 · 폰 설정대로 · 전체화면", txt(rows(act, R.id.priceRows)[1], R.id.tvSub))

        // Tapping the row body reopens the dialog for editing; after saving 3200 XRP stays at
        // index 1, since 3,200 is still below the BTC target.
        rows(act, R.id.priceRows)[1].findViewById<View>(R.id.body).performClick()
        v<EditText>(R.id.etPrice).setText("3200")
        ok()
        waitFor { txt(rows(act, R.id.priceRows)[1], R.id.tvCond).contains("3,200") }
        // The backend must hold the edited value exactly, hence the zero delta.
        assertEquals(3200.0, saved("XRP").getDouble("price"), 0.0)

        rows(act, R.id.priceRows)[1].findViewById<View>(R.id.swEnabled).performClick()
        // optBoolean falls back to true, so the wait ends only when the backend holds an explicit
        // false.
        waitFor { !saved("XRP").optBoolean("enabled", true) }
        // The row, already switched off, is passed to the backend's toggleFailsOnce helper.
        server.toggleFailsOnce(rows(act, R.id.priceRows)[1])

        rows(act, R.id.priceRows)[1].findViewById<View>(R.id.btnDelete).performClick()
        waitFor { rows(act, R.id.priceRows).size == 1 }
        // Deleting XRP removes it from both the list and the backend, leaving only BTC.
        assertEquals(listOf("BTC"), server.alerts.getValue("price").map { it.optString("coin") })
    }

    @Test fun weeklyReminder() {
        val act = open()
        act.findViewById<View>(R.id.btnAddReminder).performClick()
        v<EditText>(R.id.etTitle).setText("회의")
        // Child 2 of repeatGroup is expected to select WEEKLY, which must make weekGroup visible.
        v<ViewGroup>(R.id.repeatGroup).getChildAt(2).performClick()
        assertEquals(View.VISIBLE, v<View>(R.id.weekGroup).visibility)
        // Child 1 of weekGroup is expected to map to Calendar.MONDAY.
        v<ViewGroup>(R.id.weekGroup).getChildAt(1).performClick()
        ok()
        val r = ReminderStore.all(act).single()
        assertEquals(Repeat.WEEKLY, r.repeat); assertEquals(setOf(Calendar.MONDAY), r.weekdays)
        val row = rows(act, R.id.reminderRows).single()
        assertEquals("회의", txt(row, R.id.tvTitle))
        // Row text and the alarm time are compared with the reminder's own scheduleText and
        // nextTrigger, so the test follows whatever those compute.
        assertEquals(r.scheduleText(), txt(row, R.id.tvSub))
        val am = shadowOf(act.getSystemService(AlarmManager::class.java))
        assertEquals(r.nextTrigger(), am.peekNextScheduledAlarm()?.triggerAtMs)
        row.findViewById<View>(R.id.swEnabled).performClick()
        // Turning the reminder off must cancel its alarm, leaving nothing scheduled.
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    @Test fun tickerOff() {
        val act = open()
        act.findViewById<View>(R.id.btnAddTicker).performClick()
        // Searches depth-first for the first EditText, because the ticker dialog's input is not
        // looked up by id.
        fun find(x: View): EditText? = x as? EditText ?: (x as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        find(dlg().window!!.decorView)!!.setText("sol")
        ok()
        // Lowercase "sol" must still produce a row titled with the SOL name and code.
        waitFor { rows(act, R.id.tickerRows).any { txt(it, R.id.tvTitle) == "솔라나 (SOL)" } }
        val row = rows(act, R.id.tickerRows).first { txt(it, R.id.tvTitle) == "솔라나 (SOL)" }
        val svc = Robolectric.setupService(SignalMessagingService::class.java)
        // The push names the SOL perpetual pair; while the row is on, handling it starts a
        // service.
        val push = RemoteMessage(mapOf("signal" to "test", "ticker" to "BINANCE:SOLUSDT.P", "price" to "200"))
        svc.onMessageReceived(push)
        assertNotNull(shadowOf(app).nextStartedService)
        row.findViewById<View>(R.id.swEnabled).performClick()
        svc.onMessageReceived(push)
        // The earlier assertNotNull consumed the first started service, so null here means the
        // second push started none.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        Tickers.add(app, "dogeusdt.p")   // 무기한 선물 표기
        // "dogeusdt.p" is stored as the bare upper-case code "DOGE" and appended last.
        assertEquals("DOGE", Tickers.codes(app).last())
    }

    @Test fun settingsOpen() {
        val act = open()
        // Each button is paired with its expected free flag; null marks the button that opens
        // LiteSettingsActivity, which has no flag to check.
        for ((id, free) in listOf(R.id.btnForecast to true, R.id.btnStormcast to false, R.id.btnLite to null)) {
            act.findViewById<View>(id).performClick()
            val i = shadowOf(app).nextStartedActivity
            val cls = if (free == null) LiteSettingsActivity::class.java else SignalSettingsActivity::class.java
            assertEquals(cls.name, i.component!!.className)
            // The default is !free, so a missing extra fails the assertion rather than matching by
            // chance.
            if (free != null) assertEquals(free, i.getBooleanExtra(SignalSettingsActivity.EXTRA_FREE, !free))
        }
    }
}
