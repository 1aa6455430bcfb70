package com.torrolix.alarm

// 시그널 카탈로그 한 항목. tf가 없으면 타임프레임 무관, free=일기예보(무료)에도 드는 시그널.
data class Signal(
    val id: String,
    val label: String,
    val cat: String,
    val tf: Timeframe?,
    val desc: String,
    val free: Boolean = false,
) {
    // 타임프레임을 앞에 붙인 이름 (예 "4시간 상승 괴리율 발생")
    val fullLabel: String get() = tf?.let { "${it.label} $label" } ?: label
}
