/*
 * Tests MainActivity as a whole: the first-run notice and tutorial, switching tabs and which tab
 * keeps polling, the chart interval choice, and the forget-me flow in settings. Views are found by
 * walking the window's view tree for shown text or buttons. Time is moved with idle on the main
 * looper, which runs posted work without real waiting. Tests that skip the first-run flow call
 * skipIntro before launch, because the activity reads those preferences when it is built.
 */
package com.torrolix.alarm

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * "notice" set to 1 and "tutorial_done" set to 2 are the values that make launch show neither
     * the notice nor the tutorial.
     */
    private fun skipIntro() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("inder_legal", Context.MODE_PRIVATE).edit().putInt("notice", 1).commit()
        app.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE).edit().putInt("tutorial_done", 2).commit()
    }
    /**
     * Advances the main looper clock by ms and runs everything that falls due in that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Returns the view followed by all its descendants, depth-first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun shown(act: MainActivity, text: String): View? =
        views(act.window.decorView).firstOrNull { it.isShown && it is TextView && it.text.toString().contains(text) }
    /**
     * Throws if no shown Button has exactly this text, so a missing tutorial step fails at this
     * call.
     */
    private fun button(act: MainActivity, text: String) =
        views(act.window.decorView).first { it.isShown && it is Button && it.text == text }.performClick()
    /**
     * idle(10) lets the dialog's click handlers run the work they post.
     */
    private fun confirm() { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(10) }
    private fun nav(act: MainActivity, id: Int) { act.findViewById<View>(id).performClick(); idle(10) }

    @Test fun noticeTutorialAndSecondStart() {
        val act = launch()
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(notice.isShowing)
        confirm()
        // 700 ms of looper time must be enough for the tutorial to appear after the notice is
        // accepted.
        idle(700)
        assertTrue(Tutorial.isRunning)
        assertTrue(shown(act, "환영") != null)
        // 나중에 → 끝내기: 다시 시작해도 안내도 튜토리얼도 없다
        button(act, "나중에")
        // This confirmation follows "나중에" and ends the tutorial.
        confirm()
        assertFalse(Tutorial.isRunning)
        // reset forgets earlier dialogs, so a null below means the second launch showed none.
        ShadowDialog.reset()
        launch(); idle(700)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(Tutorial.isRunning)
    }

    @Test fun tabsStartAndStopTheirViews() {
        skipIntro()
        val act = launch()
        nav(act, R.id.nav_data)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.dataTab).visibility)
        waitFor { act.findViewById<TextView>(R.id.tvShortsValue).text == "52,340 BTC" }
        nav(act, R.id.nav_stock)
        assertEquals(View.GONE, act.findViewById<View>(R.id.dataTab).visibility)
        // Waits for the stock tab's first movers fetch, then clears hits so that only later
        // requests count.
        waitFor { "/d/pub/movers" in server.hits }
        server.hits.clear()
        // 31 s of looper time for the tab's timed refresh, a real sleep so the network threads can
        // answer, then another idle to deliver the results.
        idle(31_000); Thread.sleep(300); idle(10)
        assertTrue("/d/pub/movers" in server.hits)
        assertFalse("/d/data" in server.hits)   // 숨은 데이터 탭은 멈춤
        nav(act, R.id.nav_news)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.newsTab).visibility)
        nav(act, R.id.nav_alarm)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.alarmTab).visibility)
        nav(act, R.id.nav_portfolio)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.portfolioTab).visibility)
    }

    @Test fun tutorialNextOpensPortfolioThenEnds() {
        skipIntro()
        val act = launch()
        nav(act, R.id.nav_news)
        // Tutorial.start runs it on demand even though skipIntro marked it as done.
        Tutorial.start(act)
        button(act, "시작하기")
        button(act, "다음")
        idle(1000)
        // "다음" on the first step switches to the portfolio tab once the idle has passed.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.portfolioTab).visibility)
        assertTrue(shown(act, "보유 종목 [+ 추가]") != null)
        button(act, "튜토리얼 끝내기")
        confirm()
        assertFalse(Tutorial.isRunning)
        // maybeStart must not restart a tutorial the user ended.
        Tutorial.maybeStart(act); idle(700)
        assertFalse(Tutorial.isRunning)
    }

    @Test fun chartIntervalSavedAndReloaded() {
        skipIntro()
        val act = launch()
        val g = act.findViewById<MaterialButtonToggleGroup>(R.id.chartIntervals)
        // The "1H" button maps to "60", which is saved under chart_interval and written into the
        // chart page's config.
        views(g).first { it is MaterialButton && it.text == "1H" }.performClick()
        assertEquals("60", ChatPrefs.sp(act).getString("chart_interval", null))
        assertTrue(shadowOf(act.findViewById<WebView>(R.id.chartWeb)).lastLoadDataWithBaseURL.data.contains("\"interval\": \"60\""))
    }

    @Test fun forgetMe() {
        skipIntro()
        // A token is set so that launch registers the device; the test waits until the backend
        // lists it.
        Prefs.setToken(RuntimeEnvironment.getApplication(), "tok")
        val act = launch()
        waitFor { server.devices.isNotEmpty() }
        act.findViewById<View>(R.id.btnSettings).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        idle(10)
        confirm()
        val am = act.getSystemService(ActivityManager::class.java)
        // Success means the backend dropped the device and the app's user data was cleared through
        // ActivityManager.
        waitFor { server.devices.isEmpty() && shadowOf(am).isApplicationUserDataCleared }
    }
}
