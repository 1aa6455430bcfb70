package com.torrolix.alarm

import android.os.Looper
import com.torrolix.alarm.backend.MarketBackend
import org.robolectric.Shadows.shadowOf

// 테스트 공통: 백엔드 대역 서버를 띄워 DataApi를 그쪽으로 돌리고, 응답을 기다린다.
fun backend(): MarketBackend = MarketBackend().also { DataApi.base = it.start() }

// 메인 루퍼를 돌리며 cond가 참이 될 때까지 기다린다 (DataApi 응답은 풀 스레드에서 메인으로 온다).
fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "조건을 기다리다 시간 초과" }
        Thread.sleep(20)
    }
}
