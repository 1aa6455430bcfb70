package com.torrolix.alarm

class PriceAlertDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as PriceAlert).price, (a as PriceAlert).price)
}
