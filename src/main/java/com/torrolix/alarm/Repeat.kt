package com.torrolix.alarm

// 예약 알람 반복 주기.
enum class Repeat { ONCE, DAILY, WEEKLY, MONTHLY }
