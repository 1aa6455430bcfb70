/*
 * Debounces suggestion lookups: each edit cancels the pending suggest task and reposts it on the
 * view's handler, so it runs only once typing pauses.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

// 텍스트가 바뀔 때마다 자동완성 후보를 갱신(입력 멈출 때만 — picking 동안은 무시).
class HoldingSuggestWatcher(
    private val picking: Ref.BooleanRef,
    private val view: PortfolioView,
    private val suggest: Runnable) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun afterTextChanged(s: Editable?) {
    if (picking.element) return
    view.handler.removeCallbacks(suggest)
    // For example, edits at 0, 100 and 200 ms run suggest once, at 500 ms.
    view.handler.postDelayed(suggest, 300L)
  }
}
