package com.torrolix.alarm

// 가격 알람 반복: 한 번 울리고 끝 / 조건이 맞을 때마다.
enum class AlertRepeat(val id: String, val label: String) {
    ONCE("once", "한번만 알림"),
    EVERY("every", "매번 알림");

    companion object {
        fun byId(id: String?): AlertRepeat = entries.firstOrNull { it.id == id } ?: ONCE
    }
}
