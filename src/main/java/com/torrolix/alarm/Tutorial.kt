/*
 * Runs a guided tour on top of an Activity. The singleton object keeps the current step index and
 * a weak reference to the activity. A full-screen Overlay, added to the content view, dims the
 * screen, cuts a highlighted hole around each step's target view and shows a text bubble with skip
 * and next buttons. A step moves forward through the Next button or when the app reports a named
 * event to event(). Delayed callbacks check that the index has not changed before they act.
 * finish() removes the overlay, sets the index back to -1 and drops pending callbacks; on
 * completion it stores VER so maybeStart stays quiet until VER is raised.
 */
package com.torrolix.alarm

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference

/**
 * 첫 실행 인터랙티브 튜토리얼(v2).
 *
 * 완료 시 VER을 기록하며, VER을 올리면 완료자에게도 새 튜토리얼이 자동 노출됨.
 */
object Tutorial {
    /**
     * Compared with the stored "tutorial_done" value. For example, a user who stored 1 sees the
     * tour again once VER is 2.
     */
    private const val VER = 2

    /**
     * The activity is held weakly, so once it is collected show() returns early and next() cannot
     * reach finish().
     */
    private var actRef: WeakReference<Activity>? = null
    private var overlay: Overlay? = null
    /**
     * -1 means not running; otherwise this is a position in steps. isRunning is derived from it.
     */
    private var index = -1
    /**
     * The Runnables in this object are posted here, so finish() can drop them all with
     * removeCallbacksAndMessages(null). The Overlay's own View.postDelayed calls go to the view's
     * queue and are not cleared by it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    val isRunning: Boolean get() = index >= 0

    fun maybeStart(act: Activity) {
        if (sharedPrefs(act).getInt("tutorial_done", 0) >= VER) return
        // The 600 ms delay lets the screen settle first; the start is skipped if the activity is
        // already finishing by then.
        mainHandler.postDelayed({ if (!act.isFinishing) start(act) }, 600)
    }

    fun start(act: Activity) {
        // Clears any earlier overlay and pending callbacks without marking the tour done.
        finish(act, markDone = false) // 재시작 대비 정리
        actRef = WeakReference(act)
        index = 0
        show()
    }

    /** 피드백 이벤트 수신. 현재 단계의 advance/reshow 키와 매칭되면 진행/재표시. */
    fun event(name: String) {
        if (index < 0) return
        val step = steps.getOrNull(index) ?: return
        // The index is captured so each delayed callback can tell whether the step changed in the
        // meantime.
        val idx = index
        when {
            name in step.advance -> {
                // Setting advancing blocks a pending reshow and nextPressed's fallback from acting
                // on this step. It is reset in next().
                advancing = true
                mainHandler.postDelayed({ if (index == idx) next() }, 350)
            }
            // A reshow event brings the overlay back after 450 ms, but only if the same step is
            // still showing and no advance is pending. This is used, for example, when a dialog is
            // closed without saving.
            name in step.reshow -> mainHandler.postDelayed({ if (index == idx && !advancing) overlay?.hidden = false }, 450)
        }
    }
    private var advancing = false

    private fun nextPressed() {
        val step = steps.getOrNull(index) ?: return
        val activity = actRef?.get()
        // On tap steps marked clickOnNext, Next clicks the real target so the app does its own
        // navigation. The event that follows normally advances after 350 ms. The 700 ms fallback
        // calls next() only if no such event arrived.
        if (step.tap && step.clickOnNext && activity != null) {
            val idx = index
            step.find(activity)?.performClick()
            mainHandler.postDelayed({ if (index == idx && !advancing) next() }, 700)
        } else next()
    }

    private fun next() {
        if (index < 0) return
        advancing = false
        index++
        if (index >= steps.size) actRef?.get()?.let { finish(it, markDone = true) } else show()
    }

    private fun show() {
        val activity = actRef?.get() ?: return
        val s = steps.getOrNull(index) ?: return
        val target = s.find(activity)
        // A missing target skips steps that are skipIfMissing or tap by calling next(), so a run
        // of missing steps is skipped one after another. Other steps, like the welcome step whose
        // finder returns null, show a centered bubble with no hole.
        if (target == null && (s.skipIfMissing || s.tap)) { next(); return }
        if (target != null) {
            // Asks the parents to scroll the target into view; any failure is swallowed by
            // runCatching.
            runCatching { target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), false) }
        }
        // One overlay is created per run and added over android.R.id.content with MATCH_PARENT
        // (-1) in both directions. It is reused for every step.
        val ov = overlay ?: Overlay(activity).also {
            overlay = it
            (activity.findViewById<ViewGroup>(android.R.id.content)).addView(it, FrameLayout.LayoutParams(-1, -1))
        }
        val text = s.text.replace("{app}", activity.getString(R.string.app_name))
        // The lambda finds the target again on each call, so the overlay's polling follows views
        // that move or are recreated. n is one-based: index 0 shows as 1 / total.
        ov.bind(text, s.tap, index == steps.size - 1, index + 1, steps.size) { s.find(activity) }
    }

    fun finish(act: Activity, markDone: Boolean) {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
        index = -1
        mainHandler.removeCallbacksAndMessages(null)
        if (markDone) sharedPrefs(act).edit().putInt("tutorial_done", VER).apply()
    }

    private fun sharedPrefs(ctx: Context) = ctx.getSharedPreferences("inder_prefs", Context.MODE_PRIVATE)

    /** 보유 종목 목록의 첫 '행'(알림 버튼을 가진 레이아웃) */
    private fun firstRow(a: Activity): View? {
        // Returns the first child of holdingRows that contains a btnBell. It returns null when the
        // container is absent or no row has one.
        val host = a.findViewById<ViewGroup>(R.id.holdingRows) ?: return null
        return (0 until host.childCount).map { host.getChildAt(it) }
            .firstOrNull { it.findViewById<View>(R.id.btnBell) != null }
    }

    private fun findShown(root: View?, id: Int): View? {
        // Depth-first search. A subtree whose root is not shown is pruned, and the first shown
        // view with the id wins.
        if (root == null || !root.isShown) return null
        if (root.id == id && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findShown(root.getChildAt(i), id)?.let { return it }
        return null
    }

    /**
     * advance and reshow hold the event names that event() matches. find locates the step's target
     * and may return null.
     */
    private class Step(
        val text: String,
        val tap: Boolean,
        val advance: Set<String> = emptySet(),
        val reshow: Set<String> = emptySet(),
        val skipIfMissing: Boolean = false,
        val clickOnNext: Boolean = false,
        val find: (Activity) -> View?
    )

    /* ===== 단계 정의 ===== */
    private val steps = listOf(
        Step("👋 {app}에 오신 걸 환영해요!\n\n1분이면 주요 기능을 직접 따라 해 볼 수 있어요.\n[시작하기]를 눌러 주세요", false) { null },

        Step("먼저 아래 [내 종목]을 눌러 보세요", true,
            advance = setOf("tab_portfolio"), clickOnNext = true) { it.findViewById(R.id.nav_portfolio) },
        Step("보유 종목 [+ 추가]를 눌러\n종목을 하나 추가하고 저장해 보세요", true,
            advance = setOf("holding_saved"), reshow = setOf("holding_closed")) { it.findViewById(R.id.btnAddHolding) },
        Step("잘했어요! 이제 종목 옆 🔔를 눌러\n가격·수익률 알람을 설정해 보세요", true,
            advance = setOf("port_alert_closed")) { firstRow(it)?.findViewById<View>(R.id.btnBell) },
        Step("📡 감지 버튼\n켜 두면 이 코인에 1일 시그널(장기 추세전환·일봉 마감·괴리율·거래량)이 자동으로 와요. 최대 20개까지 켤 수 있어요", false,
            skipIfMissing = true) { act ->
            firstRow(act)?.findViewById<View>(R.id.btnLive)?.takeIf { it.visibility == View.VISIBLE }
        },
        Step("방금 정한 알람은 여기 [내 종목 알람]에 나와요.\n누르면 고치거나 끌 수 있어요", false, skipIfMissing = true) { act ->
            act.findViewById<View>(R.id.tvNoPortAlert)?.parent as? View
        },

        Step("이번엔 아래 [소식]을 눌러 보세요", true,
            advance = setOf("tab_news"), clickOnNext = true) { it.findViewById(R.id.nav_news) },
        Step("[+ 관심추가]를 눌러\n관심 종목을 하나 추가해 보세요", true,
            advance = setOf("watch_added"), reshow = setOf("watch_add_closed")) { it.findViewById(R.id.btnNewsAdd) },
        Step("⭐ 관심 종목 관리를 열고\n방금 넣은 종목의 🔔로 알람을 설정해 보세요", true,
            advance = setOf("watch_manage_closed")) { it.findViewById(R.id.tvWatch) },
        Step("[관심 종목만]을 고르면\n내 투자 종목과 관심 종목의 일정만 모아서 보여 줘요", false, skipIfMissing = true) { act ->
            act.findViewById<MaterialButtonToggleGroup>(R.id.newsMode)?.getChildAt(0)
        },
        Step("중요 일정 옆 🔔를 누르면\n그 일정에 알람이 자동으로 등록돼요", false, skipIfMissing = true) { act ->
            findShown(act.findViewById<View>(R.id.newsTab), R.id.tvBell)
        },

        Step("마지막으로 아래 [알람]을 눌러 보세요", true,
            advance = setOf("tab_alarm"), clickOnNext = true) { it.findViewById(R.id.nav_alarm) },
        Step("가격 알람 [+ 추가]\n원하는 종목이 원하는 가격에 오면 알람이 울려요", false,
            skipIfMissing = true) { it.findViewById(R.id.btnAddPrice) },
        Step("예약 알람 [+ 추가]\n중요한 일정에 알람을 직접 맞춰 놓을 수 있어요.\n\n🎉 튜토리얼 끝! 설정에서 다시 볼 수 있어요", false,
            skipIfMissing = true) { it.findViewById(R.id.btnAddReminder) }
    )

    /* ===== 오버레이 ===== */
    @SuppressLint("ViewConstructor")
    private class Overlay(val act: Activity) : FrameLayout(act) {
        // Multiplier that turns dp values into pixels throughout the overlay.
        private val density = resources.displayMetrics.density
        var hidden = false
            set(v) { field = v; visibility = if (v) View.GONE else View.VISIBLE; if (!v) relayout() }

        // Alpha 185 of 255 gives a mostly opaque black dim.
        private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(185, 0, 0, 0) }
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3 * density; color = ContextCompat.getColor(act, R.color.accent)
        }
        private val hole = RectF()
        private var hasHole = false
        private var tap = false
        // Replaced by the step's lookup in bind().
        private var finder: () -> View? = TutorialOverlayFinder

        private val bubble = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * density).toInt(), (14 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
            background = GradientDrawable().apply {
                cornerRadius = 16 * density; setColor(ContextCompat.getColor(act, R.color.card))
                setStroke((2 * density).toInt(), ContextCompat.getColor(act, R.color.accent))
            }
            elevation = 8 * density
        }
        private val tvText = TextView(act).apply {
            setTextColor(ContextCompat.getColor(act, R.color.text)); textSize = 16f; setLineSpacing(0f, 1.15f)
        }
        private val tvStep = TextView(act).apply { setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 12f }
        private val btnSkip = Button(act, null, android.R.attr.borderlessButtonStyle).apply {
            text = "건너뛰기"; setTextColor(ContextCompat.getColor(act, R.color.muted)); textSize = 13f
            minWidth = 0; minimumWidth = 0
        }
        private val btnNext = Button(act).apply { text = "다음"; textSize = 14f }

        // Elevation 10 is higher than the bubble's 8, so the finger draws above the bubble where
        // they overlap.
        private val finger = TextView(act).apply { textSize = 34f; visibility = View.GONE; elevation = 10 * density }
        private var fingerAnim: ObjectAnimator? = null
        // true means the finger sits below the target and points up at it.
        private var fingerUp = true

        private val poll = object : Runnable {
            // Every 300 ms the target is found and laid out again, because it may scroll, move or
            // appear late. The loop starts on attach and is removed on detach.
            override fun run() { relayout(); postDelayed(this, 300) }
        }

        override fun onAttachedToWindow() { super.onAttachedToWindow(); post(poll) }
        override fun onDetachedFromWindow() { removeCallbacks(poll); fingerAnim?.cancel(); super.onDetachedFromWindow() }

        init {
            // FrameLayout skips onDraw unless setWillNotDraw(false) is set. Without it the dim and
            // the hole would not appear.
            setWillNotDraw(false); isClickable = false
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, (8 * density).toInt(), 0, 0)
                addView(tvStep, LinearLayout.LayoutParams(0, -2, 1f))
                addView(btnSkip); addView(btnNext)
            }
            bubble.addView(tvText)
            bubble.addView(row)
            // The bubble width is 300dp, capped at the screen width minus 32dp. At density 3 on a
            // 1080 px screen: min(900, 984) = 900 px.
            addView(bubble, LayoutParams((300 * density).toInt().coerceAtMost(resources.displayMetrics.widthPixels - (32 * density).toInt()), -2))
            addView(finger, LayoutParams(-2, -2))
            btnSkip.setOnClickListener {
                MaterialAlertDialogBuilder(act).setTitle("튜토리얼을 끝낼까요?")
                    .setMessage("설정 > 👆 튜토리얼 다시 보기로 언제든 다시 볼 수 있어요.")
                    .setPositiveButton("끝내기") { _, _ -> finish(act, true) }
                    .setNegativeButton("계속하기", null).show()
            }
            btnNext.setOnClickListener { nextPressed() }
        }

        private fun animateFinger() {
            fingerAnim?.cancel()
            // The finger bobs 10dp toward the target: up when it sits below the target, down when
            // it sits above. Each cycle takes 900 ms and repeats forever.
            val dy = 10 * density * (if (fingerUp) -1 else 1)
            fingerAnim = ObjectAnimator.ofFloat(finger, "translationY", 0f, dy, 0f).apply {
                duration = 900; repeatCount = ValueAnimator.INFINITE; start()
            }
        }

        fun bind(text: String, tapStep: Boolean, last: Boolean, n: Int, total: Int, find: () -> View?) {
            // Tap steps get an extra hint telling the user to press the lit area or use Next.
            tvText.text = if (tapStep) "$text\n\n👆 밝은 곳을 눌러 직접 해 보거나 [다음]으로 넘어가세요" else text
            tvStep.text = "$n / $total"
            btnNext.visibility = View.VISIBLE
            // The first step and the last step get their own button labels, and the skip button is
            // hidden on the last step.
            btnNext.text = when { n == 1 -> "시작하기"; last -> "끝내기"; else -> "다음" }
            btnSkip.text = if (n == 1) "나중에" else "튜토리얼 끝내기"
            btnSkip.visibility = if (last) View.GONE else View.VISIBLE
            this.tap = tapStep
            this.finder = find
            hidden = false
            relayout()
        }

        private fun relayout() {
            if (hidden) return
            val tgt = finder()
            // Window coordinates of the target minus the overlay's own window position give a
            // position inside the overlay.
            val wIn = IntArray(2); getLocationInWindow(wIn)
            if (tgt != null && tgt.isShown && tgt.width > 0) {
                val l = IntArray(2); tgt.getLocationInWindow(l)
                // The hole is padded 6dp on each side. For example, at density 2 a 200x80 target
                // at (100,500), with the overlay at (0,0), gives a hole from (88,488) to
                // (312,592).
                hole.set(
                    l[0] - wIn[0] - 6 * density, l[1] - wIn[1] - 6 * density,
                    l[0] - wIn[0] + tgt.width + 6 * density, l[1] - wIn[1] + tgt.height + 6 * density
                )
                hasHole = true
            } else hasHole = false

            val lp = bubble.layoutParams as LayoutParams
            // Before the bubble is first measured its height is 0, so 150dp is used instead.
            val bw = lp.width; val bh = bubble.height.takeIf { it > 0 } ?: (150 * density).toInt()
            val pad = (16 * density).toInt()
            val fingerH = (48 * density).toInt()
            // 말풍선과 대상 사이 간격: 손가락이 들어갈 자리를 포함
            val fingerPad = if (tap && hasHole) pad + fingerH else pad
            if (hasHole) {
                // The bubble goes below the hole if it fits there. Otherwise it goes above,
                // clamped to at least pad from the top.
                val below = hole.bottom + fingerPad + bh < height
                lp.leftMargin = (hole.centerX() - bw / 2f).toInt()
                    .coerceIn(pad, (width - bw - pad).coerceAtLeast(pad))
                lp.topMargin = if (below) (hole.bottom + fingerPad).toInt()
                    else (hole.top - fingerPad - bh).toInt().coerceAtLeast(pad)
                if (tap) {
                    // 손가락: 위를 가리킴(↑) 또는 아래를 가리킴(↓). 대상 위치에 맞춰 갱신.
                    if (finger.visibility != View.VISIBLE || below != fingerUp) {
                        fingerUp = below
                        finger.text = if (below) "👆" else "👇"
                        finger.visibility = View.VISIBLE
                        animateFinger()
                    }
                    val flp = finger.layoutParams as LayoutParams
                    val fw = finger.width.takeIf { it > 0 } ?: (40 * density).toInt()
                    val fh = finger.height.takeIf { it > 0 } ?: fingerH
                    flp.gravity = Gravity.TOP or Gravity.START
                    flp.leftMargin = (hole.centerX() - fw / 2f).toInt()
                    // The finger is placed 2dp beyond the hole's bottom or top edge, pointing at
                    // the target.
                    flp.topMargin = (if (below) hole.bottom + 2 * density else hole.top - fh - 2 * density).toInt()
                    finger.layoutParams = flp
                } else {
                    finger.visibility = View.GONE
                    fingerAnim?.cancel()
                }
            } else {
                finger.visibility = View.GONE
                fingerAnim?.cancel()
                // With no hole, the bubble is centered, and each margin is at least pad.
                lp.leftMargin = ((width - bw) / 2).coerceAtLeast(pad)
                lp.topMargin = ((height - bh) / 2).coerceAtLeast(pad)
            }
            lp.gravity = Gravity.TOP or Gravity.START
            // Assigning the params again makes the view request a new layout with the updated
            // margins.
            bubble.layoutParams = lp
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            // 화면 전체를 어둡게 덮고, 대상이 있으면 그 주변을 뚫어 테두리를 그림.
            val path = Path().apply { fillType = Path.FillType.EVEN_ODD;
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                if (hasHole) addRoundRect(hole, 14 * density, 14 * density, Path.Direction.CW)
            }
            canvas.drawPath(path, dim)
            if (hasHole) canvas.drawRoundRect(hole, 14 * density, 14 * density, ring)
            // Children (bubble and finger) are drawn after the dim, so they stay visible on top of
            // it.
            super.onDraw(canvas)
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (hidden) return false
            val bubbleRect = Rect(); bubble.getHitRect(bubbleRect)
            // Touches on the bubble go to its buttons as usual.
            if (bubbleRect.contains(ev.x.toInt(), ev.y.toInt())) return super.dispatchTouchEvent(ev)
            // 탭 단계의 구멍 영역: 통과해서 진짜 버튼이 클릭/롱프레스까지 처리하도록.
            if (tap && hasHole && hole.contains(ev.x, ev.y)) {
                // 누른 뒤 잠시 후 오버레이를 숨겨 롱프레스 메뉴 등 팝업을 가리지 않게 함(피드백이 와도 재표시됨)
                if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                    val idx = index
                    // Here index is the tour's current step. The hide is skipped if the step has
                    // already changed, and reshow or advance events bring the overlay back.
                    postDelayed({ if (index == idx) hidden = true }, 400)
                }
                // Returning false leaves the touch unconsumed, so the view under the hole receives
                // it.
                return false
            }
            // All other touches are consumed, so nothing outside the hole or the bubble can be
            // used during the tour.
            return true
        }
    }
}
