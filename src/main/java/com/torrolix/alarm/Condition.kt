package com.torrolix.alarm

// ─────────────────────────────────────────────────────────────────────
// 알림 조건.
// ─────────────────────────────────────────────────────────────────────

// 이 이상 도달하면 알린다 / 이하로 내려가면 알린다.
enum class Condition(val id: String, val label: String) {
    ABOVE("above", "이상 도달 시"),
    BELOW("below", "이하 도달 시");

    companion object {
        fun byId(id: String?): Condition = entries.firstOrNull { it.id == id } ?: ABOVE
    }
}
