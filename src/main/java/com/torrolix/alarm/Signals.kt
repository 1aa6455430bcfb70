/*
 * Holds the fixed catalogue of alarm signals and folds it into display groups and style preference
 * keys. CATS and ALL are static lists, and each entry in ALL points at a category through its cat
 * string. PAIRS links an up id to a down id under a shared name. GROUPS is built lazily from ALL
 * and PAIRS on first access. find, groupOf and effectiveKey all answer by linear search over those
 * lists, and effectiveKey reads Prefs through the given Context to choose between a per-group
 * style key and the category one.
 */
package com.torrolix.alarm

import android.content.Context

object Signals {
    /**
     * Category ids here are the same strings passed as the cat argument in ALL, and styleKey
     * builds the category-level preference key from them.
     */
    val CATS = listOf(
        Cat("lv2", "괴리율", "기준선을 과도하게 벗어남 · 반발적 변동성 주의"),
        Cat("vol", "거래량", "거래량 급증·소강·경직·위험"),
        Cat("div", "다이버전스", "상승·하락 다이버전스 유효 구간 진입"),
        Cat("trend", "추세 · 하이킨아시", "장기 추세전환, 하이킨 전환, 일봉 마감, 단기 추세"),
        Cat("break", "돌파 · 이탈", "전고점 돌파 · 전저점 이탈 시도 (실시간)"),
        Cat("engulf", "장악", "4시간 상승·하락 장악 마감 · 무효"),
        Cat("fut", "OI · 펀딩비 (BTC)", "미결제약정·펀딩비 쏠림 · 주의 = 배너, 경고 = 큰 화면 (참고용)"),
    )

    /**
     * The order of this list sets the order of GROUPS. Ids are matched by exact string, so a
     * repeated id would be shadowed by its first occurrence in find. Entries with a null timeframe
     * get no timeframe prefix in a paired Group label.
     */
    val ALL: List<Signal> = listOf(
        // 괴리율 상승/하락 쌍 (5분)
        Signal("lv2_u_5", "상승 괴리율 발생", "lv2", Timeframe.M5, "기준선을 과도하게 넘어섬 · 초단기 반발적 변동성 주의"),
        Signal("lv2_d_5", "하락 괴리율 발생", "lv2", Timeframe.M5, "기준선을 과도하게 넘어섬 · 초단기 반발적 변동성 주의"),
        // 괴리율 상승/하락 쌍 (15분)
        Signal("lv2_u_15", "상승 괴리율 발생", "lv2", Timeframe.M15, "기준선을 과도하게 넘어섬 · 단기 반발적 변동성 주의"),
        Signal("lv2_d_15", "하락 괴리율 발생", "lv2", Timeframe.M15, "기준선을 과도하게 넘어섬 · 단기 반발적 변동성 주의"),
        // 괴리율 상승/하락 쌍 (1시간)
        Signal("lv2_u_1", "상승 괴리율 발생", "lv2", Timeframe.H1, "기준선을 과도하게 넘어섬 · 단기 반발적 변동성 주의"),
        Signal("lv2_d_1", "하락 괴리율 발생", "lv2", Timeframe.H1, "기준선을 과도하게 넘어섬 · 단기 반발적 변동성 주의"),
        // 괴리율 상승/하락 쌍 (4시간)
        Signal("lv2_u", "상승 괴리율 발생", "lv2", Timeframe.H4, "기준선을 과도하게 넘어섬 · 반발적 변동성 주의"),
        Signal("lv2_d", "하락 괴리율 발생", "lv2", Timeframe.H4, "기준선을 과도하게 넘어섬 · 반발적 변동성 주의"),
        // 거래량 → 5분
        Signal("A_1_5", "상승 거래량 발생", "vol", Timeframe.M5, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("A_2_5", "하락 거래량 발생", "vol", Timeframe.M5, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("B_5", "거래량 소강", "vol", Timeframe.M5, "단기 반전 가능성 참고"),
        Signal("C_5", "경직상태 지속", "vol", Timeframe.M5, "급변동 후 압축 · 갑작스런 반전 가능 (보통 3회까지 유효)"),
        Signal("X_5", "위험 · 변동성 경고", "vol", Timeframe.M5, "변동성이 커지는 구간 · 시장을 확인하세요"),
        // 거래량 → 15분
        Signal("A_1_15", "상승 거래량 발생", "vol", Timeframe.M15, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("A_2_15", "하락 거래량 발생", "vol", Timeframe.M15, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("B_15", "거래량 소강", "vol", Timeframe.M15, "단기 반전 가능성 참고"),
        Signal("C_15", "경직상태 지속", "vol", Timeframe.M15, "급변동 후 압축 · 갑작스런 반전 가능 (보통 3회까지 유효)"),
        Signal("X_15", "위험 · 변동성 경고", "vol", Timeframe.M15, "변동성이 커지는 구간 · 시장을 확인하세요"),
        // 거래량 → 1시간봉
        Signal("A_1_1", "상승 거래량 발생", "vol", Timeframe.H1, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("A_2_1", "하락 거래량 발생", "vol", Timeframe.H1, "거래량 급증 중 · 시장을 확인하세요"),
        Signal("B_1", "거래량 소강", "vol", Timeframe.H1, "단기 반전 가능성 참고"),
        Signal("C_1", "경직상태 지속", "vol", Timeframe.H1, "급변동 후 압축 · 갑작스런 반전 가능 (보통 3회까지 유효)"),
        Signal("X_1", "위험 · 변동성 경고", "vol", Timeframe.H1, "변동성이 커지는 구간 · 시장을 확인하세요"),
        // 거래량 → 4시간봉
        Signal("A_1", "상승 거래량 발생", "vol", Timeframe.H4, "거래량 급증 중 · 시장을 확인하세요", true),
        Signal("A_2", "하락 거래량 발생", "vol", Timeframe.H4, "거래량 급증 중 · 시장을 확인하세요", true),
        Signal("B", "거래량 소강", "vol", Timeframe.H4, "단기 반전 가능성 참고", true),
        Signal("C", "경직상태 지속", "vol", Timeframe.H4, "급변동 후 압축 · 갑작스런 반전 가능 (보통 3회까지 유효)"),
        Signal("X", "위험 · 변동성 경고", "vol", Timeframe.H4, "변동성이 커지는 구간 · 시장을 확인하세요"),
        // 다이버전스 (1시간/4시간/1일)
        Signal("D1_1", "하락 다이버전스", "div", Timeframe.H1, "하락 다이버전스 유효 구간 진입"),
        Signal("D2_1", "상승 다이버전스", "div", Timeframe.H1, "상승 다이버전스 유효 구간 진입"),
        Signal("D1_4", "하락 다이버전스", "div", Timeframe.H4, "하락 다이버전스 유효 구간 진입"),
        Signal("D2_4", "상승 다이버전스", "div", Timeframe.H4, "상승 다이버전스 유효 구간 진입"),
        Signal("D1", "하락 다이버전스", "div", Timeframe.D1, "하락 다이버전스 유효 구간 진입"),
        Signal("D2", "상승 다이버전스", "div", Timeframe.D1, "상승 다이버전스 유효 구간 진입"),
        // 추세 · 하이킨 · 일봉 · 단기추세
        Signal("BUY_ALERT", "장기 상승 추세전환 예상", "trend", Timeframe.D1, "전 저점보다 높은 곳에서 상승반전", true),
        Signal("SELL_ALERT", "장기 하락 추세전환 예상", "trend", Timeframe.D1, "전 저점보다 낮은 곳에서 하락반전", true),
        Signal("12", "하이킨 양봉 전환", "trend", Timeframe.D1, "하락추세에서 상승반전 · 단기 방향성 참고", true),
        Signal("22", "하이킨 음봉 전환", "trend", Timeframe.D1, "상승추세에서 하락반전 · 단기 방향성 참고", true),
        Signal("1", "일봉 상승추세 마감", "trend", Timeframe.D1, "상승추세 지속 중", true),
        Signal("2", "일봉 하락추세 마감", "trend", Timeframe.D1, "하락추세 지속 중", true),
        Signal("4_1_u", "단기 상승 추세반전", "trend", Timeframe.H4, "단기 추세가 상승으로 반전"),
        Signal("4_2_d", "단기 하락 추세반전", "trend", Timeframe.H4, "단기 추세가 하락으로 반전"),
        Signal("4_1", "단기 상승추세 진행중", "trend", Timeframe.H4, "단기 상승추세 진행 중", true),
        Signal("4_2", "단기 하락추세 진행중", "trend", Timeframe.H4, "단기 하락추세 진행 중", true),
        // 돌파 / 이탈 시도
        Signal("3", "전고점 상승돌파 시도", "break", null, "돌파 시점 변동성 확대 주의", true),
        Signal("4", "전저점 하락이탈 시도", "break", null, "이탈 시점 변동성 확대 주의", true),
        // 장악
        Signal("j_1", "상승장악 마감", "engulf", Timeframe.H4, "상승 장악 마감 · 단기성 시그널"),
        Signal("j_2", "하락장악 마감", "engulf", Timeframe.H4, "하락 장악 마감 · 단기성 시그널"),
        Signal("j_3", "장악 시그널 무효", "engulf", null, "장악 마감의 유효가 소멸됨"),
        // OI · 펀딩비 (참고용 · 배너 = 주의 / 경고 = 큰 화면)
        Signal("fs_sq_prep", "숏 스퀴즈 준비", "fut", null, "숏이 비용을 내면서도 계속 쌓이는 중 · 위로 돌파하면 숏 청산 연쇄 가능"),
        Signal("fs_sq_go", "숏 스퀴즈 시작", "fut", null, "쌓인 숏이 터지기 시작 · 급등 가능성"),
        Signal("fs_lq_prep", "롱 과열", "fut", null, "롱이 비싼 비용을 내며 쌓임 · 아래로 깨지면 롱 청산 폭포 위험"),
        Signal("fs_lq_go", "롱 청산 시작", "fut", null, "쌓인 롱이 터지기 시작 · 급락 가능성"),
        Signal("fs_tr_up", "추세 상승", "fut", null, "새 돈이 들어온 상승 · 추세 지속 쪽"),
        Signal("fs_tr_dn", "추세 하락", "fut", null, "새 숏이 들어온 하락 · 하락 지속 쪽"),
        Signal("fs_flush", "청산 이벤트 끝", "fut", null, "레버리지가 씻겨 나감 · 반등·추세 재개 자리 확인"),
    )

    // 상승/하락·추세전환/추세 마감 등 쌍을 이루는 시그널 목록
    private val PAIRS = listOf(
        Triple("lv2_u_5", "lv2_d_5", "괴리율"),
        Triple("lv2_u_15", "lv2_d_15", "괴리율"),
        Triple("lv2_u_1", "lv2_d_1", "괴리율"),
        Triple("lv2_u", "lv2_d", "괴리율"),
        Triple("A_1_5", "A_2_5", "거래량 발생"),
        Triple("A_1_15", "A_2_15", "거래량 발생"),
        Triple("A_1_1", "A_2_1", "거래량 발생"),
        Triple("A_1", "A_2", "거래량 발생"),
        Triple("D2_1", "D1_1", "다이버전스"),
        Triple("D2_4", "D1_4", "다이버전스"),
        Triple("D2", "D1", "다이버전스"),
        Triple("BUY_ALERT", "SELL_ALERT", "장기 추세전환 예상"),
        Triple("12", "22", "하이킨 전환"),
        Triple("1", "2", "일봉 추세 마감"),
        Triple("4_1_u", "4_2_d", "단기 추세반전"),
        Triple("4_1", "4_2", "단기 추세 진행중"),
        Triple("3", "4", "전고점 돌파 · 전저점 이탈 시도"),
        Triple("j_1", "j_2", "장악 마감"),
        Triple("fs_tr_up", "fs_tr_dn", "추세"),
    )

    /**
     * Linear scan of ALL; returns null for an id not in the catalogue.
     */
    fun find(id: String): Signal? = ALL.firstOrNull { it.id == id }

    /**
     * Falls back to the raw id, so an unknown id such as "zz" still yields a printable label.
     */
    fun label(id: String): String = find(id)?.label ?: id

    // 쌍을 이루는 시그널은 하나의 그룹으로, 나머지는 단독 그룹으로 묶음
    val GROUPS: List<Group> by lazy {
        val out = mutableListOf<Group>()
        // Ids already placed in a group. The partner of a pair is added here so it is not emitted
        // again as a singleton when the loop reaches it.
        val seen = mutableSetOf<String>()
        for (s in ALL) {
            if (s.id in seen) continue
            // Only the first PAIRS triple containing the id is used, so each id should appear in
            // at most one triple.
            val pair = PAIRS.firstOrNull { s.id == it.first || s.id == it.second }
            val other = pair?.let { if (it.first == s.id) it.second else it.first }
            // If the partner id is missing from ALL, pairSig is null and the signal falls through
            // to a singleton group.
            val pairSig = other?.let { find(it) }
            if (pair != null && pairSig != null) {
                // The up side is always the triple's first id, whichever member the loop met
                // first. For example, D1_1 comes before D2_1 in ALL, so reaching D1_1 builds a
                // group keyed D2_1 with sigs [D2_1, D1_1] at D1_1's position, and D2_1 is later
                // skipped. Both lookups succeed because one id is s and the other was just found
                // as pairSig.
                val up = find(pair.first)!!
                val dn = find(pair.second)!!
                // The group takes its category from s but its timeframe from the up signal.
                out.add(Group(up.id, s.cat, up.tf, pair.third, listOf(up, dn)))
                seen.add(up.id); seen.add(dn.id)
            } else {
                // An unpaired signal keeps its own id as key and its own label as group name.
                out.add(Group(s.id, s.cat, s.tf, s.label, listOf(s)))
                seen.add(s.id)
            }
        }
        out
    }

    data class Group(
        val key: String,
        val cat: String,
        val tf: Timeframe?,
        val name: String,
        val sigs: List<Signal>,
    ) {
        val pair: Boolean get() = sigs.size > 1
        /**
         * True if any member signal is flagged free, so a pair counts as free when only one side
         * is.
         */
        val free: Boolean get() = sigs.any { it.free }
        /**
         * In a paired group a null timeframe gives no prefix, so the 3/4 pair reads "전고점 돌파 · 전저점
         * 이탈 시도 (상/하)". A timed pair puts the timeframe label and a space before the name.
         */
        val label: String
            get() = if (pair) {
                val tfl = tf?.let { it.label + " " } ?: ""
                "$tfl$name (상/하)"
            } else {
                sigs[0].fullLabel
            }
    }

    data class Cat(val id: String, val label: String, val note: String)

    // ───────── 스타일 키 ─────────
    fun styleKey(cat: String): String = "cat:$cat"

    /**
     * Reading GROUPS here triggers its lazy build on the first call; returns null for ids not in
     * ALL.
     */
    fun groupOf(id: String): Group? = GROUPS.firstOrNull { g -> g.sigs.any { it.id == id } }

    /**
     * Both members of a pair map to one key built from the up id, so A_2_5 resolves to
     * "sig:A_1_5". The "sig:" and "cat:" prefixes keep group keys and category keys apart even
     * when their texts match.
     */
    fun sigKey(g: Group): String = "sig:${g.key}"

    /**
     * Prefers a style saved for the signal's group and otherwise uses the category style. For
     * fs_sq_prep with no saved style under "sig:fs_sq_prep", the result is "cat:fut".
     */
    fun effectiveKey(ctx: Context, sig: Signal): String {
        // A signal that belongs to no group goes straight to its category key without consulting
        // Prefs.
        val g = groupOf(sig.id) ?: return styleKey(sig.cat)
        val k = sigKey(g)
        return if (Prefs.hasStyle(ctx, k)) k else styleKey(sig.cat)
    }
}
