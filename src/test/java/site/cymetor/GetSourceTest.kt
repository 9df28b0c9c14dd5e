/*
 * Tests GetSource under Robolectric. GetSource is started with a URL and JSON data, and it loads
 * that page with the saved headers. It injects a script once the page finishes, holds back
 * main-frame redirects and registers a bridge named MegaFlix whose calls fetch, save headers,
 * report errors and start players or other apps. The top-level helpers are shared with the other
 * test files: startGetSource seeds the data_app headers before building the activity, and
 * startedBy and idleUntil build on it. ScriptsWebView, installed through @Config, records each
 * evaluated script so the injected code can be checked.
 */
package site.cymetor

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.json.JSONObject
import java.time.Duration

/**
 * User-Agent that startGetSource saves, and that these tests and the player tests expect to reach
 * WebViews, intents and HTTP requests.
 */
const val UA = "UA-Test"

/**
 * Opens the named SharedPreferences of the Robolectric application, so a test can seed or read
 * what the activities store there.
 */
fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Opens GetSource as MainActivity's getSource does, after the headers were saved; returns it and its page bridge. */
fun startGetSource(url: String = "http://127.0.0.1/page", data: String = "{}"): Pair<GetSource, GetSource.WebAppInterface> {
    // commit() writes synchronously, so the headers are stored before setup() below runs the
    // activity's lifecycle.
    prefs("data_app").edit().putString("headers", """{"User-Agent":"$UA","Referer":"http://127.0.0.1/"}""").commit()
    val intent = Intent(RuntimeEnvironment.getApplication(), GetSource::class.java).putExtra("url", url).putExtra("data", data)
    // setup() drives the activity through create, start and resume, so the page load and bridge
    // registration have happened when it returns.
    val activity = Robolectric.buildActivity(GetSource::class.java, intent).setup().get()
    val webView = activity.findViewById<WebView>(R.id.webview)
    // Returns the object the activity registered under the name MegaFlix; the cast fails if it
    // registered another type.
    return activity to shadowOf(webView).getJavascriptInterface("MegaFlix") as GetSource.WebAppInterface
}

/** The intent GetSource starts when its page makes [call] on the bridge. */
fun startedBy(call: (GetSource.WebAppInterface) -> Unit): Intent =
    startGetSource().let { (source, bridge) -> call(bridge); shadowOf(source).nextStartedActivity }

/** Runs the main looper (and its clock) until [done], for at most 20 s of real time. */
fun idleUntil(what: String = "", done: () -> Boolean) {
    // The deadline is wall-clock time because the loop also waits on background work such as
    // network and player threads, which idling the looper does not advance.
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        assertTrue("timed out $what", System.currentTimeMillis() < deadline)
        // Each pass advances the paused main looper's clock by 10 ms and runs what became due; the
        // short sleep gives background threads time between passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** Keeps every script a WebView evaluated, in order. */
@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    /**
     * Scripts in evaluation order; index 0 is the first script the page was given.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps the base shadow's behaviour after recording.
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Every WebView in these tests gets the ScriptsWebView shadow, so Shadow.extract can cast to it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptsWebView::class])
class GetSourceTest {
    @Test
    fun loadsPageWithSavedHeadersInjectsScriptBlocksRedirectsAndBackCloses() {
        val data = """{"id":"m1"}"""
        val (activity, _) = startGetSource("http://127.0.0.1/page", data)
        // The R.id.loading WebView shows the bundled loading page.
        assertEquals("file:///android_asset/loading.html", shadowOf(activity.findViewById<WebView>(R.id.loading)).lastLoadedUrl)
        val webView = activity.findViewById<WebView>(R.id.webview)
        val page = Shadow.extract<ScriptsWebView>(webView)
        assertEquals("http://127.0.0.1/page", page.lastLoadedUrl)
        // The saved JSON headers become request headers for the load, and their User-Agent is also
        // set in the WebView settings.
        assertEquals(mapOf("User-Agent" to UA, "Referer" to "http://127.0.0.1/"), page.lastAdditionalHttpHeaders)
        assertEquals(UA, webView.settings.userAgentString)
        // No script is injected before the page finishes.
        assertTrue(page.scripts.isEmpty())

        // Robolectric's WebView does not load pages, so the client callback is called by hand.
        page.webViewClient.onPageFinished(webView, "http://127.0.0.1/page")
        val headers = prefs("data_app").getString("headers", null)
        // The script first declares dataMega and dataHeaders from quoted JSON strings, e.g.
        // {"id":"m1"} becomes "{\"id\":\"m1\"}" inside JSON.parse.
        assertTrue(page.scripts[0].startsWith("const dataMega = JSON.parse(${JSONObject.quote(data)});" +
            "const dataHeaders = JSON.parse(${JSONObject.quote(headers)});"))
        // The script also appends a script element to the page body.
        assertTrue(page.scripts[0].contains("document.body.appendChild(script2Mega)"))

        val redirect = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("http://127.0.0.1/elsewhere")
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A main-frame redirect returns true, so the WebView does not follow it, and the activity
        // stays open.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, redirect))
        assertFalse(activity.isFinishing)
        // Back goes through the dispatcher, where the activity's callback finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startsFromPageBridgeWithNoHeadersSaved() {
        // Starts from MainActivity's bridge rather than startGetSource, so no headers were saved
        // for this test.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops activities started during MainActivity's setup, so nextStartedActivity below is
        // the one from getSource.
        shadowOf(main).clearNextStartedActivities()
        (shadowOf(main.findViewById<WebView>(R.id.webview)).getJavascriptInterface("MegaFlix") as MainActivity.WebAppInterface)
            .getSource("http://127.0.0.1/page", "{}")
        // Builds GetSource from the exact intent MainActivity's getSource produced.
        val activity = Robolectric.buildActivity(GetSource::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("file:///android_asset/loading.html", shadowOf(activity.findViewById<WebView>(R.id.loading)).lastLoadedUrl)
        val webView = activity.findViewById<WebView>(R.id.webview)
        val page = Shadow.extract<ScriptsWebView>(webView)
        // With no saved headers the page loads with an empty header map.
        assertEquals(listOf("http://127.0.0.1/page", emptyMap<String, String>()), listOf(page.lastLoadedUrl, page.lastAdditionalHttpHeaders))
        page.webViewClient.onPageFinished(webView, "http://127.0.0.1/page")
        // Both constants fall back to an empty JSON object, quoted as "{}".
        assertTrue(page.scripts[0].startsWith("const dataMega = JSON.parse(\"{}\");const dataHeaders = JSON.parse(\"{}\");"))
        (shadowOf(webView).getJavascriptInterface("MegaFlix") as GetSource.WebAppInterface).openPlayer("http://127.0.0.1/embed")
        // The bridge here is GetSource's own, and openPlayer starts Player.
        assertEquals(Player::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /**
     * use closes the server when the test ends, including when an assertion fails.
     */
    @Test
    fun bridgeFetchesSavesFailsAndOpensPlayersAndApps() = TestServer().use { server ->
        server.serve("/list", "lista".toByteArray())
        val (activity, bridge) = startGetSource()
        // fetchUrl returns the body as a string and sends the headers given as JSON; TestServer
        // lowercases header names, hence x-test.
        assertEquals("lista", bridge.fetchUrl(server.url("/list"), """{"X-Test":"1"}"""))
        assertEquals("1", server.requests.single().headers["x-test"])
        // A 404 from the server gives null.
        assertNull(bridge.fetchUrl(server.url("/missing"), "{}"))
        bridge.updateHeaders("""{"User-Agent":"UA-2"}""")
        // updateHeaders stores the JSON string unchanged under headers.
        assertEquals("""{"User-Agent":"UA-2"}""", prefs("data_app").getString("headers", null))
        bridge.showError("Falhou")
        assertEquals("Falhou", ShadowToast.getTextOfLatestToast())
        // showError shows the text as a toast and finishes the activity.
        assertTrue(activity.isFinishing)

        // Reads the headers bundle that the started intents carry under this extra key.
        val headers = { intent: Intent -> intent.getBundleExtra("android.media.intent.extra.HTTP_HEADERS")!! }
        // Each startedBy builds a new GetSource, so intents from earlier calls do not mix in; the
        // JSON is passed on unchanged as the data extra.
        val exo = startedBy { it.openExoPlayer("""{"src":"x"}""") }
        assertEquals(listOf(PlayerExo::class.java.name, """{"src":"x"}"""), listOf(exo.component?.className, exo.getStringExtra("data")))
        // openPlayer forwards the URL and the User-Agent from the saved headers.
        val web = startedBy { it.openPlayer("http://127.0.0.1/embed") }
        assertEquals(listOf(Player::class.java.name, "http://127.0.0.1/embed", UA),
            listOf(web.component?.className, web.getStringExtra("url"), web.getStringExtra("userAgent")))

        val video = "http://127.0.0.1/v.mp4"
        // Each app is checked twice: first not installed, where the bridge opens its store page
        // and shows a toast, then installed, where the intent targets that package with the video
        // as data and one header in the bundle.
        for ((app, header, call) in listOf(
            Triple("com.instantbits.cast.webvideo", "Referer" to "r", { b: GetSource.WebAppInterface -> b.openCast(video, """{"Referer":"r"}""") }),
            Triple("com.dv.adm", "User-Agent" to UA, { b: GetSource.WebAppInterface -> b.openAdm(video, "Filme") }))) {
            assertEquals(Uri.parse("market://details?id=$app"), startedBy(call).data)
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("não encontrado, instale para continuar"))
            // Registering the package with the shadow PackageManager makes the next call find it.
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = app })
            val intent = startedBy(call)
            // openCast takes headers as JSON, so its Referer comes through; openAdm gets only a
            // title, so its header is the saved User-Agent.
            assertEquals(listOf(app, Uri.parse(video), header.second), listOf(intent.`package`, intent.data, headers(intent).getString(header.first)))
        }
        // openExt builds a plain ACTION_VIEW intent typed video/mp4, again carrying the given
        // headers.
        val ext = startedBy { it.openExt(video, """{"Referer":"r"}""") }
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.parse(video), "video/mp4", "r"), listOf(ext.action, ext.data, ext.type, headers(ext).getString("Referer")))
    }
}
