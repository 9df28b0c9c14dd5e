/*
 * Checks what MainActivity's WebView loads and which bridge it registers, for a launcher start and
 * for a megaflix: deep link.
 */
package site.cymetor

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Builds and sets up MainActivity from the given intent and returns its main WebView.
     */
    private fun start(intent: Intent): WebView {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return activity.findViewById(R.id.webview)
    }

    @Test
    fun launcherStartLoadsMainPageWithBridge() {
        val webView = start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals("file:///android_asset/main.html?version=4.6", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("MegaFlix") is MainActivity.WebAppInterface)
    }

    @Test
    fun deepLinkLoadsItem() {
        // The part after megaflix: becomes the item_id query parameter, placed after the version
        // parameter.
        val webView = start(Intent(Intent.ACTION_VIEW, Uri.parse("megaflix:42")))
        assertEquals("file:///android_asset/main.html?version=4.6&item_id=42", shadowOf(webView).lastLoadedUrl)
    }
}
