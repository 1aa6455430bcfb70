/*
 * Shows the kimchi premium screen, building one KimchiView over the content root and tying its
 * start and stop to resume and pause.
 */
package com.torrolix.alarm

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

// 김치프리미엄 화면: KimchiView를 화면 표시 중에만 동작시킨다.
class KimchiActivity : AppCompatActivity() {
    private lateinit var kimchi: KimchiView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_kimchi)
        // Built in onCreate so it exists before the first onResume calls start.
        kimchi = KimchiView(this, findViewById(android.R.id.content))
        findViewById<Button>(R.id.btnKimchiBack).setOnClickListener { finish() }
    }

    override fun onResume() { super.onResume(); kimchi.start() }
    /**
     * Stop is called before super.onPause.
     */
    override fun onPause() { kimchi.stop(); super.onPause() }
}
