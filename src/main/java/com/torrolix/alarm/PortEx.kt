package com.torrolix.alarm

// 보유자산이 속한 거래소/시장 id 와 표시 라벨.
//  - upbit/bithumb/coinone: 원화(KRW)
//  - binance/bybit/okx/bitget: USDT
//  - us: 미국 주식 — 달러.   kr: 국내 주식 — 원화.
object PortEx {
    // 드롭다운에 쓰는 순서대로 정의한다.
    val ALL: List<Pair<String, String>> = listOf(
        "upbit" to "업비트", "bithumb" to "빗썸", "coinone" to "코인원",
        "binance" to "바이낸스", "bybit" to "바이비트", "okx" to "OKX", "bitget" to "비트겟",
        "us" to "미국주식", "kr" to "국내주식",
    )

    // 보유자산에서 시장(코인/미장)만 고르는 드롭다운 항목.
    val MODES: List<Pair<String, String>> = listOf("coin" to "코인", "us" to "미장")

    // 표시 라벨. "_f" 로 끝나는 id 는 선물 포지션이라 "바이낸스 선물" 처럼 붙인다. 모르는 id 는 그대로.
    fun label(id: String): String = when {
        id.endsWith("_f") -> "${label(id.removeSuffix("_f"))} 선물"
        else -> ALL.firstOrNull { it.first == id }?.second ?: id
    }

    // 기준 통화: 한국 거래소·국내주식은 KRW, 미국주식은 USD, 그 외는 USDT.
    fun quote(id: String): String = when (id) {
        "upbit", "bithumb", "coinone", "kr" -> "KRW"
        "us" -> "USD"
        else -> "USDT"
    }

    // 주식 시장 = 자산이 곧 그 시장("us"/"kr").
    fun isStock(id: String) = id == "us" || id == "kr"
    fun modeOf(ex: String) = if (isStock(ex)) ex else "coin"

    // 한국 원화 거래소인지.
    fun isKrw(ex: String): Boolean = ex == "upbit" || ex == "bithumb" || ex == "coinone"
}
