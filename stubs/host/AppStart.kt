// 안드로이드 기기 대신 Robolectric을 호스트로 앱을 띄우는 시작 명령 (README의 실행 명령).
// 백엔드 대역 서버를 켜고 MainActivity를 몇 초 돌린 뒤, 화면의 글자를 출력하고 PNG로 target/에 저장한다.
package com.torrolix.alarm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torrolix.alarm.backend.MarketBackend
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes decorView.draw paint real pixels into the bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun run() {
        val server = MarketBackend()
        // The address from server.start() goes into DataApi.base before the activity is built, so
        // anything the activity reads from it during setup already points at the local server.
        DataApi.base = server.start()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 150 rounds of idling the main looper with 20 ms sleeps (about 3 seconds) let posted
        // main-thread work run.
        repeat(150) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val decor = act.window.decorView
        // The walk is depth-first in child order and skips hidden views with their whole subtree.
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
            else -> emptyList()
        }
        texts(decor).forEach(::println)
        // The view is measured and laid out at exactly 1080×2280, the bitmap's size, so the
        // drawing fills it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2280, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 2280)
        val bmp = Bitmap.createBitmap(1080, 2280, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        File("target/app-start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("화면: target/app-start.png")
        server.stop()
    }
}
