/*
 * Builds one briefing headline row from a JSON item and wires its tap-to-expand behaviour. make
 * inflates the row and fills in the time, title, summary, original title, source and an optional
 * link button. It then defines a local paint that reads the caller-owned open set to show or hide
 * the details area and to switch the title between a single normal line and full bold text. The
 * set is keyed by item id, so a row rebuilt with the same set comes back in the same state.
 */
package com.torrolix.alarm

// ─────────────────────────────────────────────────────────────────────
// 브리핑 헤드라인 행 하나의 화면 구성 + 펼침 토글.
//
// open: 펼쳐진 기사 id 집합. 호출부가 넘기며, 행을 탭하면 여기서 추가/제거한다.
// ─────────────────────────────────────────────────────────────────────
object BreakingRow {

    // 항목 시각 표시용 포맷("HH:mm").
    private val timeFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.KOREA)

    fun make(
        act: android.app.Activity,
        parent: android.widget.LinearLayout,
        x: org.json.JSONObject,
        open: MutableSet<String>,
    ): android.view.View {
        val v = android.view.LayoutInflater.from(act).inflate(R.layout.item_brk_row, parent, false)
        val id = x.optString("id")
        val tvTitle = v.findViewById<android.widget.TextView>(R.id.tvTitle)
        val more = v.findViewById<android.view.View>(R.id.brkMore)
        // A missing or unknown cat gives an empty prefix, so the title is shown without a flag.
        val flag = when (x.optString("cat")) { "kr" -> "🇰🇷 "; "us" -> "🇺🇸 "; "coin" -> "🪙 "; else -> "" }
        // ts is read as seconds and multiplied by 1000 for Date; a missing ts reads as 0.
        v.findViewById<android.widget.TextView>(R.id.tvTime).text =
            timeFmt.format(java.util.Date(x.optLong("ts") * 1000))
        tvTitle.text = flag + x.optString("title")
        // 요약 — 비어 있으면 숨김
        val desc = x.optString("desc")
        v.findViewById<android.widget.TextView>(R.id.tvDesc).apply {
            text = desc
            visibility = if (desc.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        }
        // 원문 제목 — 있을 때만 노출
        val en = x.optString("title_en")
        if (en.isNotEmpty()) v.findViewById<android.widget.TextView>(R.id.tvEn).apply {
            visibility = android.view.View.VISIBLE; text = "원문: $en"
        }
        // 출처 — 원문 제목이 있으면 '자동 번역' 표기를 붙임
        v.findViewById<android.widget.TextView>(R.id.tvSrc).text =
            x.optString("src") + (if (en.isNotEmpty()) " · 자동 번역" else "")
        // '원문 보기' — http 링크일 때만 노출
        val url = x.optString("url")
        v.findViewById<android.widget.TextView>(R.id.tvOpen).apply {
            // startsWith("http") lets both http and https links through.
            visibility = if (url.startsWith("http")) android.view.View.VISIBLE else android.view.View.GONE
            setOnClickListener {
                // Any failure to start the view activity is swallowed, so tapping the link button
                // then does nothing.
                try {
                    act.startActivity(
                        android.content.Intent(
                            android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(url),
                        )
                    )
                } catch (_: Throwable) {}
            }
        }

        fun paint() {
            val o = id in open
            more.visibility = if (o) android.view.View.VISIBLE else android.view.View.GONE
            tvTitle.maxLines = if (o) Int.MAX_VALUE else 1
            tvTitle.setTypeface(null, if (o) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
        paint()
        // remove returns false when the id was absent, so one expression toggles the row: a
        // collapsed id is added and expands, an expanded id is removed and collapses, and paint
        // reapplies the state.
        v.setOnClickListener { if (!open.remove(id)) open.add(id); paint() }
        return v
    }
}
