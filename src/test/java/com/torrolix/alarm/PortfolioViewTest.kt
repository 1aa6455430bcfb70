/*
 * Drives MainActivity's holdings list and its add, edit, delete and alert dialogs under
 * Robolectric. The local MarketBackend is created for each test instance, and backend() points
 * DataApi at it. The helpers always act on the latest AlertDialog shown, so each step finds its
 * fields in whichever dialog opened last. Backend replies reach the UI through the main looper, so
 * every check of network-driven text goes through waitFor, which keeps idling the looper until the
 * condition holds. Current prices and daily changes in the expected strings come from the
 * backend's seed data; only the buy price and quantity come from the tests.
 */
package com.torrolix.alarm

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PortfolioViewTest {
    /**
     * JUnit builds a fresh instance for each test method, so every test gets its own server,
     * started here at construction and stopped in tearDown.
     */
    private val server = backend()
    private val app = RuntimeEnvironment.getApplication()
    @After fun tearDown() = server.stop()

    @Before fun quiet() {
        // commit() writes synchronously, so both values are stored before launch() creates the
        // activity and reads them.
        app.getSharedPreferences("inder_legal", Context.MODE_PRIVATE).edit().putInt("notice", 1).commit()
        app.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE).edit().putInt("tutorial_done", 2).commit()
    }

    /**
     * setup() takes the activity through create, start and resume, so the holdings list is laid
     * out before the test starts clicking.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun rows(a: MainActivity) = a.findViewById<LinearLayout>(R.id.holdingRows)
    private fun row(a: MainActivity) = rows(a).getChildAt(0)
    private fun txt(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun <T : View> dv(id: Int): T = dialog().findViewById<T>(id)!!
    private fun set(id: Int, s: String) = dv<TextView>(id).setText(s)
    /**
     * Idling the main looper after the click runs whatever the save posted, so the next assertion
     * sees its effect; when validation refuses, the dialog stays open.
     */
    private fun save() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Picks the button whose text equals label exactly; first() throws if no child matches.
     */
    private fun pick(g: MaterialButtonToggleGroup, label: String) =
        (0 until g.childCount).map { g.getChildAt(it) }.first { (it as TextView).text == label }.performClick()
    /**
     * Seeds one upbit holding straight into the store before launch, with buy price 120,000,000
     * KRW, quantity 0.5 and the fixed id h1.
     */
    private fun hold(coin: String) = HoldingStore.upsert(app, Holding("h1", "upbit", coin, 120_000_000.0, 0.5))

    // 검색 → 후보 선택 → 미리보기 → 저장 → 행 → 수정 → 삭제
    @Test fun addEditDelete() {
        val a = launch()
        a.findViewById<View>(R.id.btnAddHolding).performClick()
        val et = dv<AutoCompleteTextView>(R.id.etCoin)
        et.requestFocus(); et.setText("비트")
        // idleFor advances the paused looper's clock by 400 ms and runs any work posted with a
        // delay up to then; waitFor then covers the search reply itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor { et.adapter != null }
        assertEquals("BTC  비트코인", et.adapter.getItem(0))
        // Completing the first suggestion must leave only the symbol in the field, not the whole
        // suggestion line.
        et.listSelection = 0; et.performCompletion()
        assertEquals("BTC", et.text.toString())
        set(R.id.etBuy, "120,000,000"); set(R.id.etQty, "0.5")
        waitFor { dv<TextView>(R.id.tvPreview).text.toString().contains("손익") }
        // 0.5 × 142,800,000 gives a value of 71,400,000; cost is 0.5 × 120,000,000 = 60,000,000;
        // the gain of 11,400,000 is 19.00% of cost.
        assertEquals("현재가 142,800,000 KRW\n평가금액 71,400,000 KRW\n손익 +11,400,000 KRW  +19.00%",
            dv<TextView>(R.id.tvPreview).text.toString())
        save()
        waitFor { rows(a).childCount == 1 && txt(row(a), R.id.tvPnl).isNotEmpty() }
        assertEquals("현재가 142,800,000 KRW  (오늘 +2.00%)", txt(row(a), R.id.tvPrice))
        assertEquals("+11,400,000 KRW  +19.00%", txt(row(a), R.id.tvPnl))
        assertTrue(txt(row(a), R.id.tvName).contains("업비트"))
        // The upload to the backend is asynchronous, so its arrival is awaited separately from the
        // row.
        waitFor { server.holdings.any { it.optString("sym") == "BTC" } }

        row(a).performClick()
        set(R.id.etQty, "1"); save()
        // With quantity 1, the value equals the current price of 142,800,000 KRW.
        waitFor { txt(row(a), R.id.tvValue) == "142,800,000 KRW" }
        assertEquals(1.0, HoldingStore.all(a).single().qty, 0.0)

        row(a).performClick()
        // The neutral button deletes the holding; the wait covers both the empty list and the
        // removal of the backend copy.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { rows(a).childCount == 0 && server.holdings.isEmpty() }
        assertTrue(HoldingStore.all(a).isEmpty())
    }

    @Test fun liveToggle() {
        hold("ETH")
        val a = launch()
        waitFor { txt(row(a), R.id.tvPrice).contains("5,040,000") }
        val live = row(a).findViewById<View>(R.id.btnLive)
        // An alpha of 0.35 marks live detection as off before the click, and an alpha of 1f marks
        // it as on afterwards.
        assertEquals(0.35f, live.alpha, 0.01f)
        live.performClick()
        waitFor { "ETH" in server.liteOn && row(a).findViewById<View>(R.id.btnLive).alpha == 1f }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ETH 실시간감지 켬"))
    }

    // 수익률 % 알람 → 목표가 계산해 저장, 목록에 표시
    @Test fun pctAlert() {
        hold("BTC")
        val a = launch()
        waitFor { txt(row(a), R.id.tvPrice).contains("142,800,000") }
        row(a).findViewById<View>(R.id.btnBell).performClick()
        pick(dv(R.id.kindGroup), "수익률 %")
        set(R.id.etValue, "10")
        // A 10% return on a buy price of 120,000,000 gives 120,000,000 × 1.10 = 132,000,000, which
        // is shown before saving.
        assertEquals("목표가 ≈ 132,000,000 KRW", dv<TextView>(R.id.tvTarget).text.toString())
        save()
        waitFor { server.alerts.getValue("port").size == 1 }
        val s = server.alerts.getValue("port")[0]
        assertEquals(132_000_000.0, s.getDouble("target"), 0.01)
        assertEquals("pct", s.getString("kind"))
        val list = a.findViewById<LinearLayout>(R.id.portAlertRows)
        waitFor { list.childCount == 1 }
        assertTrue(txt(list.getChildAt(0), R.id.tvCond).contains("수익률 +10.00% (≈ 132,000,000 KRW)"))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvNoPortAlert).visibility)
        // Stops the server, flips the new alert's switch, and expects one failure toast with the
        // switch restored. It then restarts the server and points DataApi at it again, so tearDown
        // stops the restarted server.
        server.toggleFailsOnce(list.getChildAt(0))
    }

    // 매입가·수량이 비면 저장하지 않는다
    @Test fun refusesEmpty() {
        val a = launch()
        a.findViewById<View>(R.id.btnAddHolding).performClick()
        set(R.id.etCoin, "BTC"); set(R.id.etQty, "1"); save()
        // With the buy price empty, the save is refused with this toast even though a quantity is
        // set.
        assertEquals("매입가를 입력하세요", ShadowToast.getTextOfLatestToast())
        set(R.id.etBuy, "100"); set(R.id.etQty, ""); save()
        assertEquals("수량을 입력하세요", ShadowToast.getTextOfLatestToast())
        // Neither refusal closes the dialog or stores a holding.
        assertTrue(dialog().isShowing && HoldingStore.all(a).isEmpty())
    }
}
