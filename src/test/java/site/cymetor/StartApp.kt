package site.cymetor

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start example, not a test: starts MainActivity in Robolectric from the launcher
 * intent, or from a `megaflix:<id>` link with -Dmegaflix=<id>, and prints what its WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val id = System.getProperty("megaflix")
        val intent = if (id.isNullOrBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse("megaflix:$id"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webview))
        println("Loaded: ${webView.lastLoadedUrl}")
        println("Bridge MegaFlix: ${webView.getJavascriptInterface("MegaFlix")?.javaClass?.name}")
    }
}
