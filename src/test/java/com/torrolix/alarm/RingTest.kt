/*
 * Feeds FCM data maps into SignalMessagingService.onMessageReceived and checks the outcome. A push
 * either starts AlarmService with particular extras, posts a notification on a given channel, or
 * does nothing when settings turn that alert off. Robolectric's shadows record started services
 * and posted notifications for these checks. The screen test follows one forced alarm through
 * AlarmService, AlarmActivity, snooze through AlarmManager and SnoozeReceiver, and finally stop.
 */
package com.torrolix.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingTest {
    private val server = backend()
    @After fun tearDown() = server.stop()
    private val app = RuntimeEnvironment.getApplication()
    private val svc = Robolectric.buildService(SignalMessagingService::class.java).create().get()
    private fun push(vararg p: Pair<String, String>) = svc.onMessageReceived(RemoteMessage(mapOf(*p)))
    /**
     * nextStartedService removes the intent it returns, so each call sees the next start and gives
     * null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedService
    private fun banners() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Joins the named string extras with "|" and writes an absent extra as empty.
     */
    private fun ext(i: android.content.Intent, vararg k: String) = k.joinToString("|") { i.getStringExtra(it) ?: "" }

    @Test fun signal() {
        push("signal" to "lv2_u", "ticker" to "BINANCE:BTCUSDT.P", "price" to "100000")
        // The exchange prefix and the ".P" suffix are removed from the ticker, and the signal code
        // becomes a label with a timeframe.
        assertEquals("상승 괴리율 발생|4시간|BTCUSDT", ext(started(), "signal", "timeframe", "ticker"))
        push("signal" to "fs_sq_prep", "level" to "2", "ticker" to "BTCUSDT")
        // This push posts a banner instead of starting the alarm service.
        assertNull(started()); assertEquals(1, banners().size)
        Prefs.setTickerEnabled(app, "ETH", false); Prefs.setSignalOn(app, "lv2_d", false)
        push("signal" to "lv2_u", "ticker" to "ETHUSDT"); push("signal" to "lv2_d", "ticker" to "BTCUSDT")
        // With ETH's ticker and the lv2_d signal switched off, neither push starts the service or
        // adds a banner, so the count stays at 1.
        assertNull(started()); assertEquals(1, banners().size)
    }

    @Test fun price() {
        push("type" to "가격", "ticker" to "BTC", "price" to "1", "mode" to "vibrate:banner")
        // The "vibrate:banner" mode posts on the banner_vibrate channel and starts no service.
        assertNull(started()); assertEquals("banner_vibrate", banners().single().channelId)
        push("type" to "가격", "ticker" to "BTC", "mode" to "force")
        // Mode "force" starts the service and passes the mode on as FORCE.
        assertEquals("BTC|FORCE", ext(started(), "ticker", "mode"))
    }

    @Test fun lite() {
        push("type" to "라이트", "signal" to "BUY_ALERT", "ticker" to "BTC")
        assertEquals("🟢 장기상승 추세전환|VIBRATE", ext(started(), "signal", "mode"))
        Lite.setStyle(app, LiteKind.TREND, "force:banner"); Lite.setOn(app, LiteKind.VOL, false)
        push("type" to "라이트", "signal" to "BUY_ALERT"); push("type" to "라이트", "signal" to "A_1_D")
        // After the TREND style changes and VOL is switched off, the two pushes together give
        // exactly one notification, on banner_force, and no service start.
        assertNull(started()); assertEquals("banner_force", banners().single().channelId)
    }

    @Test fun stateOi() {
        // State alarms stay silent until they are turned on in Prefs.
        push("signal" to "st_oi", "title" to "OI 급증"); assertTrue(banners().isEmpty())
        Prefs.setStateAlarmOn(app, "st_oi", true); push("signal" to "st_oi", "title" to "OI 급증")
        assertEquals("OI 급증", banners().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun token() {
        svc.onNewToken("tok1")
        assertEquals("tok1", Prefs.token(app))
        // The token is stored locally at once but reaches the backend asynchronously.
        waitFor { server.devices.values.any { it.optString("token") == "tok1" } }
    }

    // 알람 화면: 시세, 스누즈 → SnoozeReceiver → 다시 울림, 끄기
    @Test fun screen() {
        AlarmService.start(app, "제목", "4시간", "BTCUSDT", "100", "내용", AlarmMode.FORCE, "뉴스", "http://n")
        val si = started()
        // Runs AlarmService on the exact intent that start() issued; its start command launches
        // AlarmActivity.
        Robolectric.buildService(AlarmService::class.java, si).create().startCommand(0, 1)
        val ai = shadowOf(app).nextStartedActivity
        val act = Robolectric.buildActivity(AlarmActivity::class.java, ai).setup().get()
        assertEquals("제목", act.findViewById<TextView>(R.id.tvTitle).text.toString())
        waitFor { act.findViewById<View>(R.id.tvQuote).visibility == View.VISIBLE }
        act.findViewById<Button>(R.id.btnSnooze).performClick()
        // Snoozing stops the service and schedules an alarm, whose PendingIntent is then fired by
        // hand.
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val op = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation
        SnoozeReceiver().onReceive(app, shadowOf(op).savedIntent)
        val again = started()
        // The restarted alarm carries the same info and keeps FORCE mode.
        assertEquals(AlarmInfo.from(si), AlarmInfo.from(again)); assertEquals("FORCE", again.getStringExtra("mode"))
        Robolectric.buildActivity(AlarmActivity::class.java, ai).setup().get().findViewById<Button>(R.id.btnStop).performClick()
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
