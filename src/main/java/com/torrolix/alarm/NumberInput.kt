package com.torrolix.alarm

import android.text.InputType
import com.google.android.material.textfield.TextInputEditText

// 숫자 입력칸: 소수·음수를 받는 숫자 키패드.
object NumberInput {
    fun attach(et: TextInputEditText) {
        // The decimal and signed flags let the keypad enter "." and "-". Percentage targets may be
        // negative.
        et.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
    }
}

// 입력값을 숫자로 (쉼표 무시). 비었거나 숫자가 아니면 null.
fun TextInputEditText.numberValue(): Double? = text?.toString()?.replace(",", "")?.trim()?.toDoubleOrNull()
