/*
 * Sorts price alerts highest price first by comparing b's price against a's.
 */
package com.torrolix.alarm

class PriceAlertDescendingComparator : Comparator<PriceAlert> {
    override fun compare(a: PriceAlert, b: PriceAlert) = compareValues(b.price, a.price)
}
