package com.torrolix.alarm

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = backend()
    @After fun tearDown() = server.stop()

    @Test fun firstStartShowsNotice() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.portfolioTab).visibility)
    }
}
