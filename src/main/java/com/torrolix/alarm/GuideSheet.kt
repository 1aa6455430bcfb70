/*
 * Shows explanation dialogs for market indicators. Each dialog is keyed by a short string into an
 * immutable map of title and HTML body pairs, built once when the object is first used. attach
 * searches a view tree depth-first for a title TextView, rewrites it with a gray info mark and
 * sets a click listener. Each click calls show, which looks up the key, optionally puts the
 * on-screen value first in its current color, renders everything as HTML and opens a scrollable
 * Material alert dialog. No mutable state is shared between calls.
 */
package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// 지표별 설명 시트 모음.
// 공통 틀 + 지표별 설명 문구 + 제목(ⓘ) 부착 함수를 한 파일에 모음.
// 문구 고칠 때는 이 파일의 TEXT 맵만 손보면 됨.
object GuideSheet {
    // 초록/빨강/회색(보조색)
    private const val greenHex = "#2ECC71"
    private const val redHex = "#FF5252"
    /**
     * Gray is also written directly into the title marker in attach, so changing it recolors both
     * the secondary sheet lines and the info mark.
     */
    private const val grayHex = "#8A91A0"

    /**
     * Wraps text in the legacy font tag, which Html.fromHtml turns into a color span. The argument
     * is inserted as is, so callers either escape plain text first, as show does, or pass markup
     * on purpose.
     */
    private fun wrapGreen(s: String) = "<font color='$greenHex'>$s</font>"

    private fun wrapRed(s: String) = "<font color='$redHex'>$s</font>"

    private fun wrapGray(s: String) = "<font color='$grayHex'>$s</font>"

    // 시트 본문 글자색
    private val textColorRes = R.color.text

    // ---- 진입점 ----
    // now = 지금 화면에 표시된 (값 TextView, 보조 문구 TextView). 없으면 설명만.
    // 값 TextView의 글자색을 그대로 가져와 시트 맨 위에 같은 색으로 보여 줌.
    fun show(act: Activity, key: String, now: Pair<TextView, TextView?>? = null) {
        // An unknown key returns before anything is built, so no dialog appears.
        val (title, body) = TEXT[key] ?: return
        // 지금 화면에 보이던 문구를 본문 맨 위에 붙임.
        val nowBlock =
            if (now != null) {
                val (lTv, vTv) = now
                // currentTextColor is an ARGB int. Masking with 0xFFFFFF drops the alpha byte, so
                // the format always yields six hex digits. For example, 0xFF2ECC71 becomes
                // 0x2ECC71 and then "#2ECC71". A negative int caused by a full alpha byte never
                // produces a sign or extra digits.
                val col = String.format("#%06X", 0xFFFFFF and lTv.currentTextColor)
                // Escaping stops characters such as < or & in the displayed value from being
                // parsed as markup in the sheet.
                val l = Html.escapeHtml(lTv.text)
                // A null or blank secondary view gives an empty string, so no stray line break
                // follows the value.
                val v =
                    vTv?.text?.takeIf { it.isNotBlank() }?.let { "<br>" + wrapGray(Html.escapeHtml(it)) } ?: ""
                // 보조 문구가 있으면 값 아래에 회색으로 한 줄 더 붙임.
                "<b>지금 표시:</b> <font color='$col'><b>$l</b></font>$v<br><br>"
            } else {
                ""
            }
        // 본문을 Html로 렌더하고 맨 끝에 안내 문구를 붙임.
        val tv = TextView(act).apply {
            // trim removes the leading newline that every body starts with. Remaining newlines are
            // only whitespace to the HTML parser, so visible breaks come only from br tags. The
            // disclaimer is always appended after two breaks.
            text = Html.fromHtml(nowBlock + body.trim() + "<br><br>" + wrapGray("참고용 정보이며 매매 신호가 아닙니다."), Html.FROM_HTML_MODE_LEGACY)
            textSize = 13f
            setLineSpacing(0f, 1.25f)
            // Sets the base color from the app's color resource; font-tag spans override it for
            // the colored parts.
            setTextColor(ContextCompat.getColor(act, textColorRes))
            // 좌우 20dp, 위아래는 그 절반.
            val h = (20 * act.resources.displayMetrics.density).toInt()
            // Vertical padding is half the horizontal pixel value by integer division. For
            // example, density 2.75 gives h = 55 and v = 27.
            val v = h / 2
            setPadding(h, v, h, v)
        }
        // The TextView is wrapped in a ScrollView so long bodies scroll inside the dialog. The
        // close button has no listener and only dismisses it.
        MaterialAlertDialogBuilder(act)
            .setTitle(title)
            .setView(ScrollView(act).apply { addView(tv) })
            .setPositiveButton("닫기", null)
            .show()
    }

    // root 아래에서 글자가 titleText인 첫 TextView 뒤에 ⓘ를 붙이고, 누르면 설명 시트를 연다.
    // now를 넘기면 누를 때의 화면 값이 시트 맨 위에 붙음.
    fun attach(act: Activity, root: View, titleText: String, key: String, now: (() -> Pair<TextView, TextView>)? = null) {
        // Matching compares the whole text exactly, and if nothing matches, nothing is attached.
        // Because the next line changes the text, a second attach for the same title finds no
        // match and returns.
        val tv = find(root) { it.text?.toString() == titleText } ?: return
        // Flag 0 is the legacy HTML mode. The title is escaped, so only the marker becomes markup.
        tv.text = Html.fromHtml(Html.escapeHtml(titleText) + " <font color='$grayHex'>ⓘ</font>", 0)
        // The now supplier runs on each click, so the sheet shows the values on screen at tap time
        // rather than when attach was called.
        tv.setOnClickListener { show(act, key, now?.invoke()) } // 제목을 누르면 시트 열림
    }

    // 깊이 우선으로 조건에 맞는 첫 TextView를 찾음.
    private fun find(v: View, ok: (TextView) -> Boolean): TextView? {
        // Pre-order search: a view is tested before its children, and children are visited in
        // index order. The first hit anywhere ends the whole search through the non-local return
        // inside the loop.
        if (v is TextView && ok(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), ok)?.let { return it }
        return null
    }

    // ---- 키별 (제목, 본문) ----
    val TEXT: Map<String, Pair<String, String>> =
        mapOf(
            "oi" to
                ("미결제약정(OI) · 펀딩비" to
                    buildString {
                        // Each body starts with a newline that show trims away. The newline after
                        // each br only keeps the source readable and adds no visible break.
                        append("\n")
                        // Body for key "oi". Bold text uses b tags, and signal names are colored
                        // green or red by direction with the wrap helpers.
                        append("<b>미결제약정(OI)</b>은 아직 청산되지 않고 남아 있는 선물 계약 규모예요. 늘면 새 돈이 들어오는 중, 줄면 포지션이 정리되는 중이에요. 가장 큰 두 거래소 <b>바이낸스 + 바이비트</b> BTC 무기한 선물을 합산해요.")
                        append("<br><br>\n")
                        append("<b>펀딩비</b>는 무기한 선물 가격을 현물에 맞추려고 롱·숏이 8시간마다 주고받는 비용이에요. <b>+면 롱이 숏에게, −면 숏이 롱에게</b> 내요. 시장이 조용할 때 기본값은 <b>+0.01%</b>예요. 두 거래소를 OI 비중으로 가중 평균해요.")
                        append("<br><br>\n")
                        append("<b>맨 위 문장 · 시그널</b><br>\n")
                        append(wrapGreen("숏 스퀴즈 준비")).append(" · 주의 — 숏이 비용을 내면서도 계속 쌓이는데 가격은 제자리 · 위로 돌파하면 숏 청산 연쇄 가능<br>\n")
                        append(wrapGreen("숏 스퀴즈 시작")).append(" · 경고 — 준비 상태에서 가격이 위로 힘 있게 움직이거나 숏 청산 구간에 가까워짐 · 급등 가능성<br>\n")
                        append(wrapRed("롱 과열")).append(" · 주의 — 롱이 비싼 비용을 내며 쌓였는데 가격은 제자리 · 아래로 깨지면 롱 청산 위험<br>\n")
                        append(wrapRed("롱 청산 시작")).append(" · 경고 — 과열 상태에서 가격이 아래로 힘 있게 움직이거나 롱 청산 구간에 가까워짐 · 급락 가능성<br>\n")
                        append(wrapGreen("추세 상승")).append(" · 주의 — 가격과 미결제약정이 함께 크게 늘어남 · 새 돈이 들어온 상승<br>\n")
                        append(wrapRed("추세 하락")).append(" · 주의 — 가격은 크게 내리고 미결제약정은 늘어남 · 새 숏이 들어온 하락<br>\n")
                        append(wrapGreen("청산 이벤트 끝")).append(" · 주의 — 짧은 시간에 미결제약정이 크게 줄며 가격 급변 · 레버리지가 씻겨 나감<br>\n")
                        append(wrapGreen("숏 커버링 반등")).append(" · 정보 — 가격은 오르는데 미결제약정은 줄어듦 · 반짝 상승일 수 있음<br>\n")
                        append(wrapRed("롱 정리 하락")).append(" · 정보 — 가격과 미결제약정이 함께 줄어듦 · 정리가 끝나면 바닥이 가까워질 수 있음<br>\n")
                        // This signal line has no color wrap, so it renders in the base text
                        // color, unlike its neighbors.
                        append("펀딩비 극단 · 정보 — 펀딩비가 평소보다 크게 한쪽으로 치우침 · 반대 방향 움직임 대비<br>\n")
                        append(wrapRed("상승 동력 약화")).append(" · 정보 — 가격은 최근 고점 근처인데 새 돈이 안 들어옴 (다이버전스)<br>\n")
                        append(wrapGreen("약한 추세 상승")).append(" — 뚜렷한 시그널 없이 가격과 미결제약정이 조금씩 함께 느는 중<br>\n")
                        append(wrapRed("약한 추세 하락")).append(" — 뚜렷한 시그널 없이 가격은 조금 내리고 미결제약정은 조금 느는 중<br>\n")
                        append(wrapGreen("약한 숏 커버링")).append(" — 뚜렷한 시그널 없이 숏 정리로 조금 오르는 중<br>\n")
                        append(wrapRed("약한 롱 정리")).append(" — 뚜렷한 시그널 없이 롱 정리로 조금 내리는 중<br>\n")
                        // The gray note closes the signal list; the alarm paragraph follows after
                        // two breaks.
                        append(wrapGray("'약한' 시그널은 화면에만 나오고 알람은 보내지 않아요"))
                        append("<br><br>\n")
                        append("정보·주의는 4시간 봉 기준으로, 경고는 그보다 자주 확인해요. 알람은 주의 = 배너, 경고 = 큰 화면이에요. 알람 탭 시그널 설정의 'OI · 펀딩비'에서 켜고 끌 수 있어요.")
                    }),
            "dom" to
                ("비트코인 도미넌스 · 알트 시즌" to
                    buildString {
                        append("\n")
                        // Body for key "dom"; the formula line below it is grayed as a secondary
                        // note.
                        append("<b>비트코인 도미넌스</b>는 전체 암호화폐 시가총액에서 비트코인이 차지하는 비중이에요.")
                        append("<br>")
                        append(wrapGray("도미넌스 = 비트코인 시가총액 ÷ 전체 시가총액 × 100"))
                        append("<br><br>\n")
                        append("<b>① 맨 위 문장 (11가지)</b> ")
                        append(wrapGray("· 하루 동안 비트코인 가격과 도미넌스의 방향을 함께 보고 정해요 · 움직임이 아주 작으면 횡보·보합"))
                        append("<br>\n")
                        append(wrapGreen("비트코인 중심 상승")).append(" — 비트코인↑ 도미넌스↑ · 알트가 뒤처질 수 있음").append("<br>\n")
                        append(wrapGreen("알트 동반 강세")).append(" — 비트코인↑ 도미넌스↓ · 알트 시총이 더 빠르게 증가").append("<br>\n")
                        append(wrapRed("방어적 시장")).append(" — 비트코인↓ 도미넌스↑ · 알트가 더 크게 빠짐").append("<br>\n")
                        append(wrapRed("비트코인 상대 약세")).append(" — 비트코인↓ 도미넌스↓ · 알트장인지는 별도 확인").append("<br>\n")
                        append(wrapGreen("알트 강세 관찰 구간")).append(" — 비트코인 횡보 도미넌스↓").append("<br>\n")
                        append(wrapGreen("비트코인 상승")).append(" — 비트코인↑ 도미넌스 보합").append("<br>\n")
                        append(wrapRed("비트코인 하락")).append(" — 비트코인↓ 도미넌스 보합").append("<br>\n")
                        append(wrapGreen("비트코인 비중 확대")).append(" — 비트코인 횡보 도미넌스↑").append("<br>\n")
                        // Two labels share one line and are wrapped separately, so the slash
                        // between them stays in the base text color.
                        append(wrapGreen("비트코인 소폭 상승")).append(" / ").append(wrapRed("소폭 하락"))
                        append(" — 비트코인 횡보 도미넌스 보합 · 알람 없음").append("<br>\n")
                        append("자료 준비 중 — 자료를 받는 중").append("<br><br>\n")
                        append("<b>② 보조 설명</b> (두 지표가 엇갈릴 때만)<br>\n")
                        append("도미넌스↓ + 시즌 지수가 낮은 구간 — 일부 대형 알트만 강하거나 아직 90일 지수에 반영 전").append("<br>\n")
                        append("도미넌스↑ + 시즌 지수가 높은 구간 — 최근 비트코인 강세로 전환 가능성").append("<br><br>\n")
                        // The escaped quotes put literal quotation marks into the body, and the
                        // HTML parser keeps them as plain characters.
                        append("<b>③ 알트 시즌 지수</b> = 시총 상위 알트 50개 중 90일 동안 비트코인보다 수익률이 좋았던 비율. 50 이상 초록, 50 미만 빨강. 지수 80은 \"알트가 80% 올랐다\"가 아니라 \"알트 80%가 비트코인보다 잘했다\"는 뜻이에요.").append("<br><br>\n")
                        append("<b>④ 알트 5단계</b>")
                        append("<br>\n")
                        append(wrapRed("●○○○○ 매우 약세")).append(" 비트코인 시즌").append(" · ")
                        append(wrapRed("●●○○○ 약세")).append(" 비트코인 우세")
                        // The neutral middle step is appended without a wrap helper, so it keeps
                        // the base color between the red and green steps.
                        append(" · ●●●○○ 중립 · ")
                        append(wrapGreen("●●●●○ 강세")).append(" 알트 우세")
                        append(" · ")
                        append(wrapGreen("●●●●● 매우 강세")).append(" 알트코인 시즌")
                        append("<br>\n")
                        append("알트 시즌 지수로 기본 단계를 정하고, 최근 도미넌스 흐름이 뚜렷하면 한 단계 올리거나 내려요.")
                    }),
            // 순유출은 빨강
            "etf" to
                ("암호화폐 ETF 순유입" to
                    buildString {
                        append("\n")
                        // Body for key "etf"; only the inflow and outflow labels are colored.
                        append("미국 현물 비트코인 ETF(블랙록 IBIT 등)에 <b>하루 동안 들어온 돈 − 빠져나간 돈</b>이에요.")
                        append("<br><br>\n")
                        append(wrapGreen("+ 순유입")).append(" — 기관·장기 자금이 비트코인을 사들이는 중 · 중장기 수요 강세")
                        append("<br>\n")
                        append(wrapRed("− 순유출")).append(" — ETF에서 자금이 빠지는 중 · 매도 압력")
                        append("<br><br>\n")
                        append("미국 장 마감 뒤 집계돼서 <b>하루 늦게</b> 나와요. 오른쪽 위 날짜가 기준일이에요. 하루치보다 며칠 연속 흐름을 보는 게 좋아요.")
                    }),
            // 공포 구간은 빨강
            "fng" to
                ("공포 · 탐욕 지수" to
                    buildString {
                        append("\n")
                        append("가격 변동성, 거래량, SNS, 비트코인 도미넌스 등을 합쳐 시장 심리를 0~100으로 나타낸 지수예요 (alternative.me, 하루 1회).")
                        append("<br><br>\n")
                        append(wrapRed("0~24 극단적 공포"))
                        append(" · ")
                        append(wrapRed("25~44 공포"))
                        // As in the dominance scale, the neutral range is left unwrapped between
                        // the red fear ranges and green greed ranges.
                        append(" · 45~55 중립 · ")
                        append(wrapGreen("56~74 탐욕"))
                        append(" · ")
                        append(wrapGreen("75~100 극단적 탐욕"))
                        append("<br><br>\n")
                        append("많이 쓰는 해석은 <b>역발상</b>이에요. 극단적 공포를 바닥권 신호로, 극단적 탐욕을 과열·조정 경계 신호로 해석하는 경우가 많아요. 다만 추세장에서는 극단 구간이 오래 이어질 수 있어요.")
                    }),
            "top" to
                ("고액 트레이더 롱/숏" to
                    buildString {
                        append("\n")
                        // Body for key "top" uses bold markup only, with no colored spans.
                        append("바이낸스 BTC 선물에서 <b>잔고 상위 20% 트레이더</b>의 롱·숏 비율이에요 (5분마다 갱신).")
                        append("<br><br>\n")
                        append("<b>포지션 기준</b> — 들고 있는 금액으로 계산 · 큰손의 실제 베팅 방향").append("<br>\n")
                        append("<b>계정 기준</b> — 롱·숏인 사람 수로 계산 · 고수들 사이의 분위기").append("<br><br>\n")
                        append("두 기준이 반대로 갈리면(사람은 롱이 많은데 금액은 숏이 많음 등) 소수 큰손의 베팅을 주의해서 봐요. 한쪽으로 극단(70% 이상)이면 반대 방향 청산 위험도 커요.")
                    }),
            "shorts" to
                ("비트코인 숏 잔량 (Bitfinex)" to
                    buildString {
                        append("\n")
                        // Body for key "shorts"; the green label marks a rise in shorts and the
                        // red label a fall.
                        append("비트파이넥스 거래소에서 빌려서 판(숏) 비트코인 수량이에요. 큰손들의 숏 베팅을 보여 주는 지표로 많이 봐요.")
                        append("<br><br>\n")
                        append(wrapGreen("숏이 갑자기 크게 늘면")).append(" — 가격이 오를 때 숏들이 되사면서 <b>숏 스퀴즈</b>(연쇄 청산 반등)가 나올 가능성이 커져요.<br>\n")
                        append(wrapRed("숏이 크게 줄면")).append(" — 숏이 이익을 챙겨 나갔거나 정리된 상태예요.")
                        append("<br><br>\n")
                        // This is the last entry, so show appends the gray disclaimer right after
                        // this sentence.
                        append("1시간·4시간·1일 변화율과 30일 그래프로 흐름을 보고, '숏 급증 알람'으로 갑자기 늘 때 알림을 받을 수 있어요.")
                    })
        )
}
