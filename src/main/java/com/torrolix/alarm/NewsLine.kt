package com.torrolix.alarm

// 푸시 payload에 실린 뉴스 한 줄: (제목, 링크). 비어 있으면 null.
object NewsLine {
    fun from(data: Map<String, String>): Pair<String?, String?> =
        data["news"]?.takeIf { it.isNotBlank() } to data["news_url"]?.takeIf { it.isNotBlank() }
}
