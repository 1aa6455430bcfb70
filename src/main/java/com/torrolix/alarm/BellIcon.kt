package com.torrolix.alarm

import android.view.Gravity
import android.widget.TextView

// 알람 벨 TextView 모양: 🔔 켜짐 / 🔕 꺼짐, 누르기 쉬운 크기.
object BellIcon {
    fun apply(tv: TextView) {
        tv.gravity = Gravity.CENTER
        tv.minWidth = (36 * tv.resources.displayMetrics.density).toInt()
        tv.contentDescription = if (tv.text == "🔕") "알람 꺼짐" else "알람 켜짐"
    }
}
