/*
 * Holds a price and the day's opening price, and turns them into display text for the price and
 * the percent change.
 */
package com.torrolix.alarm

/** 종목 시세 스냅샷 */
data class Quote(val price: Double, val dayOpen: Double) {
    /**
     * An opening price of zero or less yields 0.0, which avoids dividing by zero.
     */
    val changePct get() = if (dayOpen > 0) (price - dayOpen) / dayOpen * 100 else 0.0
    fun priceText() = when {
        price >= 1000 -> "%,.1f".format(java.util.Locale.US, price)
        price >= 1 -> "%.2f".format(java.util.Locale.US, price)
        else -> "%.4f".format(java.util.Locale.US, price)
    }
    fun changeText() = (if (changePct >= 0) "▲ +" else "▼ ") + "%.2f%%".format(java.util.Locale.US, changePct)
}
