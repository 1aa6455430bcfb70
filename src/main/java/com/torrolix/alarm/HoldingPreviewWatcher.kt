/*
 * Rebuilds the holding preview on each completed edit by handing the buy-price and quantity
 * fields, the preview view and the exchange selection to PortfolioView.holdingPreview.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

// 입력(매입가/수량)이 바뀔 때마다 미리보기를 다시 그린다.
class HoldingPreviewWatcher(
    private val etBuy: TextInputEditText,
    private val etQty: TextInputEditText,
    private val lastPrice: Ref.ObjectRef<Double?>,
    private val tvPreview: TextView,
    private val portfolioView: PortfolioView,
    private val coinEx: Ref.ObjectRef<String>,
    private val exIds: Map<Int, String>,
    private val gEx: MaterialButtonToggleGroup) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun afterTextChanged(s: Editable?) {
    // Because lastPrice and coinEx are Ref holders, each call reads whatever element they hold at
    // that moment, including values set after this watcher was created.
    portfolioView.holdingPreview(etBuy, etQty, lastPrice, tvPreview, coinEx, exIds, gEx)
  }
}
