/*
 * Forwards every completed edit of the alert value field to PortfolioView.watchAlertSync, passing
 * along the dialog views, the kind toggle group, the kind id map and the base and current values
 * captured at construction, so the watcher itself keeps no state.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

// 값 입력이 바뀔 때마다 알림 대화상자의 표시(정보·목표)를 다시 맞춘다.
class AlertValueWatcher(
    private val tvInfo: TextView,
    private val base: Double?,
    private val cur: Double?,
    private val kindIds: Map<Int, String>,
    private val gKind: MaterialButtonToggleGroup,
    private val til: TextInputLayout,
    private val q: String,
    private val etValue: TextInputEditText,
    private val tvTarget: TextView,
    private val portfolioView: PortfolioView) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  /**
   * Only this callback acts, so each edit triggers exactly one refresh, and it runs after the text
   * has already changed.
   */
  override fun afterTextChanged(s: Editable?) {
    portfolioView.watchAlertSync(tvInfo, base, cur, kindIds, gKind, til, q, etValue, tvTarget)
  }
}
