package com.torrolix.alarm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 이용 안내·개인정보 관련 화면:
 *  - 첫 실행 1회 안내(고지버전 저장) + "자세히 보기"는 브라우저로 legal.html
 *  - "내 정보 삭제" → 서버 삭제 + 기기 알림·설정 초기화
 */
object Legal {
    const val URL = "https://app.notice-host.example/store/legal.html"
    private const val NOTICE_VER = 1

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("inder_legal", Context.MODE_PRIVATE)

    /** 브라우저로 legal.html 을 연다(anchor 는 URL 뒤에 붙음). 실패는 무시. */
    fun open(act: Activity, anchor: String = "") {
        runCatching {
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(URL + anchor)))
        }
    }

    /** 첫 실행 1회 안내(취소 불가). "확인했어요"를 누르면 onDone 호출. */
    fun showFirstRunNotice(act: Activity, onDone: () -> Unit = {}) {
        if (prefs(act).getInt("notice", 0) >= NOTICE_VER) { onDone(); return }
        MaterialAlertDialogBuilder(act)
            .setTitle("${act.getString(R.string.app_name)} 이용 안내")
            .setMessage(
                "• 앱의 시그널·가격·김프·청산 구간·지표·일정·뉴스는 참고용 정보이며 투자 권유나 자문이 아닙니다.\n" +
                    "• 정보는 지연·오류가 있을 수 있고, 휴대폰 설정에 따라 알람이 늦거나 오지 않을 수 있습니다.\n" +
                    "• 투자 판단과 그 결과의 책임은 본인에게 있습니다.\n\n" +
                    "• 회원가입이 없고 이름·전화번호·거래소 계정은 받지 않습니다. 알람을 보내기 위한 기기 정보와 알람 설정만 서버에 저장합니다.")
            .setCancelable(false)
            .setNeutralButton("자세히 보기") { _, _ ->
                prefs(act).edit().putInt("notice", NOTICE_VER).apply()
                open(act)   // legal.html
            }
            .setPositiveButton("확인했어요") { _, _ ->
                prefs(act).edit().putInt("notice", NOTICE_VER).apply()
                onDone()
            }
            .show()
    }

    /** 서버 내 정보 + 기기 설정 삭제 확인 창. */
    fun confirmForget(act: Activity) {
        MaterialAlertDialogBuilder(act)
            .setTitle("내 정보 삭제")
            .setMessage(
                "서버에 저장된 이 기기의 정보(기기 등록, 알람 설정, 관심 종목)를 모두 지우고, 앱에 저장된 보유 종목·설정도 초기화합니다.\n\n" +
                    "지운 뒤에는 알람이 오지 않으며, 되돌릴 수 없어요. 앱은 자동으로 종료되고 다시 열면 새로 시작합니다.")
            .setNegativeButton("취소", null)
            .setPositiveButton("모두 삭제") { _, _ -> forget(act) }
            .show()
    }

    private fun forget(act: Activity) {
        val wait = MaterialAlertDialogBuilder(act)
            .setMessage("삭제 중…").setCancelable(false).show()
        DataApi.forgetMe { _, err ->
            wait.dismiss()
            if (err != null) {
                MaterialAlertDialogBuilder(act)
                    .setTitle("삭제 실패")
                    .setMessage("서버에 연결하지 못했어요 ($err). 잠시 후 다시 시도하거나, 개인정보처리방침의 문의처로 기기 식별값을 알려 주시면 지워 드려요.")
                    .setPositiveButton("확인", null).show()
                return@forgetMe
            }
            // 서버 삭제 성공 → 예약된 알림 취소 후 앱 데이터 삭제.
            try { ReminderStore.all(act).forEach { ReminderStore.cancel(act, it.id) } } catch (_: Throwable) {}
            val am = act.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            if (!am.clearApplicationUserData()) {
                // 폴백: 설정 파일들을 직접 비운 뒤 전부 종료.
                listOf("inder_prefs", "inder_chat", "inder_legal").forEach {
                    act.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().apply()
                }
                act.finishAffinity()
            }
        }
    }
}
