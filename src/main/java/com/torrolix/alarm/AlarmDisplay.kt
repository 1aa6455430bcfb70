package com.torrolix.alarm

// 알람 화면 보기: 전체화면 / 배너. id는 저장용 문자열.
enum class AlarmDisplay(val id: String) {
    FULL("full"),
    BANNER("banner")
}
