/*
 * Maps interval codes to timeframes, each carrying a display label and a set of accepted codes.
 */
package com.torrolix.alarm

/**
 * 타임프레임 — 표시 라벨과 대응하는 TV 간격 코드.
 */
enum class Timeframe(val label: String, val tvCodes: Set<String>) {
    D1("1일", setOf("1D", "D", "1440")),
    H4("4시간", setOf("240", "4H")),
    H1("1시간", setOf("60", "1H")),
    M15("15분", setOf("15", "15M")),
    M5("5분", setOf("5", "5M"));

    companion object {
        fun fromTv(code: String?): Timeframe? {
            // A null code returns null, and " 4h " becomes "4H", which matches H4 because stored
            // codes are uppercased too.
            val k = code?.trim()?.uppercase() ?: return null
            return values().firstOrNull { tf -> tf.tvCodes.any { it.uppercase() == k } }
        }
    }
}
