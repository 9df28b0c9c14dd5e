/*
 * Tests Player, opened with the intent GetSource's openPlayer builds. Player loads the embed URL
 * with the saved User-Agent, and back closes it only on a second press, with a toast after the
 * first.
 */
package site.cymetor

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test
    fun loadsUrlWithUserAgentAndSecondBackCloses() {
        // startedBy saves the headers first, so UA is the User-Agent Player should receive.
        val activity = Robolectric.buildActivity(Player::class.java, startedBy { it.openPlayer("http://127.0.0.1/embed") }).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals("http://127.0.0.1/embed", shadowOf(webView).lastLoadedUrl)
        assertEquals(UA, webView.settings.userAgentString)

        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("Aperte novamente para voltar", ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
