package com.torrolix.alarm

/** 기본 탐색기: 항상 null을 반환한다. */
internal object TutorialOverlayFinder : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
