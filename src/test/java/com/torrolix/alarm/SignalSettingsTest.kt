/*
 * Opens SignalSettingsActivity in free and full mode and finds group rows by their shape rather
 * than by ids. It checks which groups are listed and that a group switch turns off each signal of
 * that group. It checks that the group and category style pickers write mode and display to Prefs.
 * It also checks that AlarmStyle.attach encodes the chosen style and reports it to its callback.
 */
package com.torrolix.alarm

import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignalSettingsTest {
    private fun open(free: Boolean): SignalSettingsActivity = Robolectric.buildActivity(
        SignalSettingsActivity::class.java, SignalSettingsActivity.intent(RuntimeEnvironment.getApplication(), free)).setup().get()

    // 그룹 행 = 이름·메모 칸 + 스위치
    private fun rows(act: SignalSettingsActivity): List<LinearLayout> {
        // Category cards are walked in order and their rows flattened, so the list follows screen
        // order.
        val cats = act.findViewById<ViewGroup>(R.id.signalCards)
        return (0 until cats.childCount).flatMap { i ->
            val r = cats.getChildAt(i).findViewById<ViewGroup>(R.id.sigRows)
            (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<LinearLayout>()
                .filter { it.childCount == 2 && it.getChildAt(1) is MaterialSwitch }
        }
    }
    /**
     * The group name is the first TextView inside the row's first child.
     */
    private fun name(row: LinearLayout) = ((row.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text.toString()

    @Test fun freeListsOnlyFreeGroups() {
        // Free mode lists exactly the free groups, in the order of Signals.GROUPS.
        assertEquals(Signals.GROUPS.filter { it.free }.map { it.label }, rows(open(true)).map(::name))
        val all = rows(open(false))
        assertEquals(Signals.GROUPS.size, all.size)
        assertTrue(all.any { name(it).endsWith("· 일기예보") })
    }

    @Test fun switchAndStylesSave() {
        val act = open(false)
        val g = Signals.GROUPS.first { it.pair }
        val row = rows(act).first { name(it) == g.label }
        (row.getChildAt(1) as MaterialSwitch).performClick()
        g.sigs.forEach { assertFalse(Prefs.isSignalOn(act, it.id)) }

        // 그룹 이름을 눌러 방식 고르기: 진동 · 배너
        row.getChildAt(0).performClick()
        // A group's style panel is the row's next sibling under the same parent.
        val detail = (row.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(row) + 1) as ViewGroup }
        val group = detail.getChildAt(0) as MaterialButtonToggleGroup
        // As the assertions pin down, index 5 is vibrate with a banner.
        group.getChildAt(5).performClick()
        assertEquals(AlarmMode.VIBRATE, Prefs.mode(act, Signals.sigKey(g)))
        assertEquals(AlarmDisplay.BANNER, Prefs.display(act, Signals.sigKey(g)))

        // 전체 바꾸기: 강제 · 전체화면 → 카테고리 키와 그 카테고리의 모든 그룹
        val cat = (row.parent.parent as View)
        cat.findViewById<View>(R.id.btnCatAll).performClick()
        cat.findViewById<MaterialButtonToggleGroup>(R.id.catModeGroup).getChildAt(0).performClick()
        // The category's own style key, plus the key of every group in that category, must all
        // take force with full screen.
        val keys = listOf(Signals.styleKey(g.cat)) + Signals.GROUPS.filter { it.cat == g.cat }.map(Signals::sigKey)
        keys.forEach {
            assertEquals(AlarmMode.FORCE, Prefs.mode(act, it))
            assertEquals(AlarmDisplay.FULL, Prefs.display(act, it))
        }
    }

    @Test fun alarmStylePicker() {
        // Material widgets check for a Material theme on their context, so the app theme is
        // wrapped around the application context.
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Inder)
        val group = MaterialButtonToggleGroup(ctx); val name = TextView(ctx)
        val seen = mutableListOf<String>()
        val picker = AlarmStyle.attach(ctx, group, name, "phone") { seen += it }
        group.getChildAt(5).performClick()
        val v = picker.value()
        // The callback fires once at attach with the starting value, then once for the pick.
        assertEquals(listOf("phone", "vibrate:banner"), seen)
        assertEquals(v, AlarmStyle.encode(AlarmStyle.mode(v), AlarmStyle.display(v)))
        assertEquals(AlarmMode.VIBRATE to AlarmDisplay.BANNER, AlarmStyle.mode(v) to AlarmStyle.display(v))
        assertEquals(AlarmStyle.label(v), name.text.toString())
        val again = AlarmStyle.attach(ctx, group, name, "force")
        // Attaching to the same group again leaves 8 buttons rather than 16, so the earlier
        // buttons are replaced.
        assertEquals(8, group.childCount)
        assertEquals("force", again.value())
    }
}
