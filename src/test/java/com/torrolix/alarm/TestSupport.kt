package com.torrolix.alarm

import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import com.torrolix.alarm.backend.MarketBackend
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// 테스트 공통: 백엔드 대역 서버를 띄워 DataApi를 그쪽으로 돌리고, 응답을 기다린다.
fun backend(): MarketBackend = MarketBackend().also { DataApi.base = it.start() }

// 메인 루퍼를 돌리며 cond가 참이 될 때까지 기다린다 (DataApi 응답은 풀 스레드에서 메인으로 온다).
fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // Throws IllegalStateException once ms have passed without cond holding.
        check(System.currentTimeMillis() < end) { "조건을 기다리다 시간 초과" }
        // Lets pool threads deliver replies before the looper is idled again.
        Thread.sleep(20)
    }
}

// 서버가 멈춘 동안 알람 스위치를 누르면: 실패 토스트 한 번, 스위치는 되돌아가고 다시 저장하지 않는다.
fun MarketBackend.toggleFailsOnce(row: View) {
    val sw = row.findViewById<CompoundButton>(R.id.swEnabled)
    val was = sw.isChecked
    val n = ShadowToast.shownToastCount()
    stop()
    sw.performClick()
    waitFor { ShadowToast.shownToastCount() > n }
    // Waits so that a late second toast or a reverted switch would still be caught.
    Thread.sleep(300)
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(n + 1 to was, ShadowToast.shownToastCount() to sw.isChecked)
    // The restart gets a new port, so DataApi.base must be reset.
    DataApi.base = start()
}
