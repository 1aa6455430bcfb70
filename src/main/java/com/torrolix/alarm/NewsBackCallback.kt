/*
 * Closes the news page when back is pressed, once this callback is enabled.
 */
package com.torrolix.alarm

import androidx.activity.OnBackPressedCallback

class NewsBackCallback(private val activity: MainActivity) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        activity.news.closePage()
    }
}
