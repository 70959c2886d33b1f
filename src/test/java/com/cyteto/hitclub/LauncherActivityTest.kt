/*
 * Checks that the launch screen waits out its splash delay, then opens the main screen for a
 * stored session token, or the login screen otherwise.
 */
package com.cyteto.hitclub

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    private fun screenAfterSplash(token: String?): String {
        SessionUtil(RuntimeEnvironment.getApplication()).token = token
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Moving 1.4 s ahead starts nothing yet, and the next 0.1 s does. So the delay is over
        // 1400 ms and at most 1500 ms, and the launcher finishes itself afterwards.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity.component!!.className
    }

    @Test
    fun splashOpensMainWithStoredTokenElseLogin() {
        assertEquals(MainActivity::class.java.name, screenAfterSplash("a-session-token"))
        // The value "123", which sign-out leaves as the token, a blank token and no token all
        // count as signed out.
        assertEquals(LoginActivity::class.java.name, screenAfterSplash("123"))
        assertEquals(LoginActivity::class.java.name, screenAfterSplash(" "))
        assertEquals(LoginActivity::class.java.name, screenAfterSplash(null))
    }
}
