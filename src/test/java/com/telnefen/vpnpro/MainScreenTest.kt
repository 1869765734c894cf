/*
 * Opens the launcher activity and checks that the VPN tab, the terminal input and the bottom bar
 * are showing, then that tapping the downloads item hides the VPN tab and shows the downloads tab.
 */
package com.telnefen.vpnpro

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun launcherShowsConsoleTabsAndBottomNav() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutTabVpn).visibility)
        // isShown also requires every ancestor to be visible, which the plain visibility check
        // above does not.
        assertTrue(activity.findViewById<View>(R.id.etTerminalCmd).isShown)
        assertTrue(activity.findViewById<View>(R.id.bottomNavBar).isShown)

        activity.findViewById<View>(R.id.navItemDownloads).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutTabVpn).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutTabDownloads).visibility)
    }
}
