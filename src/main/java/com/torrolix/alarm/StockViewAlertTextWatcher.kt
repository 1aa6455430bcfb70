/*
 * Re-runs alertDialogSync after every edit of the watched text, passing the same constructor
 * values each time.
 */
package com.torrolix.alarm

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText

/**
 * Holds the two toggle groups with their id-to-string maps, the hint view, exl and the edit field,
 * fixed for the watcher's lifetime.
 */
internal class StockViewAlertTextWatcher(
    private val winIds: Map<Int, String>,
    private val gWin: MaterialButtonToggleGroup,
    private val dirIds: Map<Int, String>,
    private val gDir: MaterialButtonToggleGroup,
    private val hint: TextView,
    private val exl: String,
    private val et: TextInputEditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * Only this post-edit callback acts, so the sync runs once per edit after the Editable has
     * changed.
     */
    override fun afterTextChanged(s: Editable?) = alertDialogSync(winIds, gWin, dirIds, gDir, hint, exl, et)
}
