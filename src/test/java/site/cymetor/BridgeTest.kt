/*
 * Drives MainActivity's page bridge under Robolectric, calling it the way the page's JavaScript
 * would. Each effect is checked through shadows: the WebView's last loaded URL or evaluated
 * script, started activities, toasts, shared preferences and the requests TestServer recorded.
 * JUnit builds a new instance for every test, so each test gets a fresh activity started from a
 * launcher intent. The bridge object is the one registered on the WebView, not a separate copy.
 */
package site.cymetor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.onesignal.OneSignal
import com.onesignal.common.events.EventProducer
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.unity3d.ads.UnityAds
import java.io.File
import java.lang.reflect.Proxy
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The page bridge "MegaFlix" of MainActivity, called as the page would. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Each test gets its own TestServer, closed in stop after the test.
     */
    private val server = TestServer()
    /**
     * setup() runs the activity through create, start and resume, so the WebView and its bridge
     * are registered before any test body runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webview)!!
    private val page = shadowOf(webView)
    /**
     * The interface is fetched under the name the page uses and cast to the activity's bridge
     * class.
     */
    private val bridge = page.getJavascriptInterface("MegaFlix") as MainActivity.WebAppInterface
    private val dataApp = activity.getSharedPreferences("data_app", Context.MODE_PRIVATE)

    /**
     * init runs after the field initializers, so the activity is already set up when its pending
     * activity starts are cleared.
     */
    init {
        // Deixa de fora o pedido de permissão de notificações feito ao iniciar.
        shadowOf(activity).clearNextStartedActivities()
    }

    @After
    fun stop() = server.close()

    /**
     * Reads a private field by reflection. The trailing !! makes a null field fail the test at
     * once.
     */
    private fun field(obj: Any, name: String): Any =
        obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj)!!

    @Test
    fun fetchUrlAndTestUrl() {
        server.serve("/page", "corpo".toByteArray())
        // fetchUrl returns the body as text and sends the JSON headers with the request.
        assertEquals("corpo", bridge.fetchUrl(server.url("/page"), """{"X-Test":"1"}"""))
        // Recorded request headers are looked up here by lowercase name, so X-Test is found as
        // x-test.
        assertEquals("1", server.requests.last().headers["x-test"])
        // An unknown path gives null. So does a refused connection, for which the test expects
        // port 1 on loopback.
        assertNull(bridge.fetchUrl(server.url("/missing"), "{}"))
        assertNull(bridge.fetchUrl("http://127.0.0.1:1/refused", "{}"))
        assertTrue(bridge.testUrl(server.url("/page")))
        assertFalse(bridge.testUrl(server.url("/missing")))
    }

    @Test
    fun offlineMode() {
        // No offline page has been fetched yet, so there is nothing to start and the call returns
        // false.
        assertFalse(bridge.startModeOffline())
        server.serve("/offline.html", "<p>offline</p>".toByteArray(), "text/html")
        bridge.updateModeOffline(server.url("/offline.html"))
        val file = File(activity.getExternalFilesDir(null), "offline.html")
        // updateModeOffline stores the fetched page as offline.html in the app's external files.
        assertEquals("<p>offline</p>", file.readText())
        assertTrue(bridge.startModeOffline())
        // Starting offline mode loads that stored file through its file URI.
        assertEquals(file.toURI().toString(), page.lastLoadedUrl)
        bridge.startModeOnline()
        // Going back online loads the bundled main page, with the version and modeOffline=false in
        // the query.
        assertEquals("file:///android_asset/main.html?version=4.6&modeOffline=false", page.lastLoadedUrl)
    }

    @Test
    fun headersAndUserAgent() {
        bridge.updateHeaders("""{"Referer":"r"}""")
        // The headers JSON comes back exactly as it was stored.
        assertEquals("""{"Referer":"r"}""", bridge.getHeaders())
        bridge.setUserAgent("Agente")
        // The user agent is kept in the data_app preferences under user_agent.
        assertEquals("Agente", dataApp.getString("user_agent", null))
    }

    @Test
    fun sourceForDownload() {
        // The bridge appends the hidden lookup WebView to the content root, so the newest one is
        // the last child.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        bridge.getSourceDownload("https://site.example/video")
        val bare = shadowOf(content.getChildAt(content.childCount - 1) as WebView)
        // This first lookup runs before any updateHeaders call, so its page load carries an empty
        // header map.
        assertEquals(listOf("https://site.example/video", emptyMap<String, String>()), listOf(bare.lastLoadedUrl, bare.lastAdditionalHttpHeaders))
        bridge.getSourceCancel()
        bridge.updateHeaders("""{"User-Agent":"Agente","Referer":"r"}""")
        // Each lambda makes one callback from the remote page and returns the script the main page
        // must then receive. The quote in a'b checks that the value is passed inside double quotes
        // unchanged.
        for (call in listOf<(MainActivity.GetDownload) -> String>(
            { it.setSource("a'b"); "Download.setSource(\"a'b\");" },
            { it.setSourceMp4("c"); "Download.setSourceMp4(\"c\");" },
            { it.errorAlert("falhou"); "Download.errorAlert(\"falhou\");" })) {
            bridge.getSourceDownload("https://site.example/video")
            val hidden = content.getChildAt(content.childCount - 1) as WebView
            val shadow = shadowOf(hidden)
            assertEquals(View.GONE, hidden.visibility)
            assertEquals("https://site.example/video", shadow.lastLoadedUrl)
            // The stored headers go with the remote page load, and User-Agent also becomes the
            // hidden view's user agent.
            assertEquals(mapOf("User-Agent" to "Agente", "Referer" to "r"), shadow.lastAdditionalHttpHeaders)
            assertEquals("Agente", hidden.settings.userAgentString)
            // Finishing the page load makes the bridge inject its script, which the test expects
            // to mute the page.
            shadow.webViewClient.onPageFinished(hidden, "https://site.example/video")
            assertTrue(shadow.lastEvaluatedJavascript.contains("muted = true"))
            val download = shadow.getJavascriptInterface("Download") as MainActivity.GetDownload
            assertEquals(call(download), page.lastEvaluatedJavascript)
            // After a callback, the hidden view is no longer in the content root.
            assertEquals(-1, content.indexOfChild(hidden))
        }
        bridge.getSourceDownload("https://site.example/video")
        val hidden = content.getChildAt(content.childCount - 1)
        // The remote page gets the lookup's calls under the page bridge's name, not the app's bridge.
        assertEquals(setOf("fetchUrl", "showToast", "updateHeaders", "errorAlert", "setSource", "setSourceMp4", "killWebView"),
            shadowOf(hidden as WebView).getJavascriptInterface("MegaFlix").javaClass.methods
                .filter { it.isAnnotationPresent(JavascriptInterface::class.java) }.map { it.name }.toSet())
        (shadowOf(hidden).getJavascriptInterface("Download") as MainActivity.GetDownload)
            .updateHeaders("""{"User-Agent":"Outro"}""")
        // An updateHeaders call made through the hidden view changes the same stored headers that
        // the page bridge returns.
        assertEquals("""{"User-Agent":"Outro"}""", bridge.getHeaders())
        bridge.getSourceCancel()
        // getSourceCancel removes a lookup that is still running.
        assertEquals(-1, content.indexOfChild(hidden))
    }

    @Test
    fun notificationClickOpensItem() {
        // Reaches the click listeners registered with OneSignal at start through private fields,
        // so a click can be fired directly.
        val lifecycle = field(OneSignal.Notifications, "_notificationLifecycleService")
        @Suppress("UNCHECKED_CAST")
        val listeners = field(lifecycle, "extOpenedCallback") as EventProducer<INotificationClickListener>
        // These proxies answer only the getters the handler reads. Every other method returns
        // null.
        val notification = Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(Class.forName("com.onesignal.notifications.INotification"))) { _, method, _ ->
            if (method.name == "getAdditionalData") JSONObject("""{"item_id":"7"}""") else null
        }
        val event = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationClickEvent::class.java)) { _, method, _ ->
            if (method.name == "getNotification") notification else null
        } as INotificationClickEvent
        listeners.fire { it.onClick(event) }
        // Before the page reports that it has loaded, a click reloads the main page with item_id
        // in the query.
        assertEquals("file:///android_asset/main.html?version=4.6&item_id=7", page.lastLoadedUrl)
        bridge.setAppLoad()
        listeners.fire { it.onClick(event) }
        // Once setAppLoad has been called, a click calls openMovie on the live page instead of
        // reloading it.
        assertEquals("openMovie(7);", page.lastEvaluatedJavascript)
    }

    @Test
    fun backGoesToPageAndSecondCloseExits() {
        activity.onBackPressedDispatcher.onBackPressed()
        // A back press is forwarded to the page's own handler instead of closing the activity.
        assertEquals("pressBackAction()", page.lastEvaluatedJavascript)
        bridge.closeApp()
        // The first closeApp only shows a toast; the activity finishes on the second call.
        assertEquals("Aperte novamente para sair", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        bridge.closeApp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun googleSignIn() {
        bridge.authGoogle("login")
        // authGoogle first shows the page's loader through a javascript: URL, then starts the
        // sign-in activity for a result.
        assertEquals("javascript:loading(1);", page.lastLoadedUrl)
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(667, signIn.requestCode)
        assertTrue(signIn.intent.action!!.startsWith("com.google.android.gms.auth."))

        // Builds a GoogleSignInAccount from JSON that holds a token id, so the result can be fed
        // back without a real sign-in.
        val account = GoogleSignInAccount.zab(JSONObject().put("tokenId", "token-1").put("expirationTime", 0)
            .put("obfuscatedIdentifier", "u1").put("grantedScopes", org.json.JSONArray()).toString())
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        // A successful result hands the account's token id to the page's authGoogle.
        assertEquals("javascript:authGoogle('token-1');", page.lastLoadedUrl)

        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
            Intent().putExtra("googleSignInStatus", Status(CommonStatusCodes.NETWORK_ERROR)))
        // A cancelled result carrying a network-error status hides the loader and toasts the
        // error.
        assertEquals("javascript:loading(0);", page.lastLoadedUrl)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
    }

    @Test
    fun sharingAndLinks() {
        bridge.shareApp("baixe o app")
        // shareApp sends the text through an ACTION_SEND intent.
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("baixe o app", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        bridge.shareWhatsapp("oi")
        // While that package is not installed, sharing to it only shows a toast and starts
        // nothing.
        assertEquals("WhatsApp não encontrado, instale para continuar", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // Once a package with that name is installed, the share intent is aimed at it.
        shadowOf(activity.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = "com.whatsapp" })
        bridge.shareWhatsapp("oi")
        assertEquals("com.whatsapp", shadowOf(activity).nextStartedActivity.`package`)
        bridge.openBrowser("https://site.example/")
        // openBrowser starts an intent whose data is the given URL.
        assertEquals(Uri.parse("https://site.example/"), shadowOf(activity).nextStartedActivity.data)
        bridge.showToast("olá")
        assertEquals("olá", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun interstitialLoadsRetriesAndReloads() {
        // Counts UnityAds log lines that start with the given prefix.
        fun calls(prefix: String) = ShadowLog.getLogsForTag("UnityAds").count { it.msg.startsWith(prefix) }
        // Sem anúncios a carga falha: a primeira e quatro novas tentativas.
        assertEquals(1, calls("initialize"))
        assertEquals(5, calls("load"))
        UnityAds.initialize(activity, "test", true, null)
        bridge.showInterstitial()
        assertEquals(1, calls("show"))
        // Each showInterstitial logs one show and one more load, so the next ad is requested right
        // after the current one is shown.
        assertEquals(6, calls("load"))
        bridge.showInterstitial()
        assertEquals(2, calls("show"))
        assertEquals(7, calls("load"))
    }

    @Test
    fun updateAppInstallsFetchedPackage() {
        // 3000 bytes of a repeating pattern, so the copy can be checked byte for byte.
        val apk = ByteArray(3000) { it.toByte() }
        server.serve("/app.apk", apk)
        bridge.updateApp(server.url("/app.apk"))
        // updateApp finishes MainActivity and hands the URL to UpdateApp.
        assertTrue(activity.isFinishing)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UpdateApp::class.java.name, started.component?.className)
        // UpdateApp is built from the exact intent MainActivity started.
        val update = Robolectric.buildActivity(UpdateApp::class.java, started).setup().get()
        var install = Intent()
        // UpdateApp downloads on an IO coroutine, so the test idles until the install intent shows
        // up.
        idleUntil { shadowOf(update).nextStartedActivity?.also { install = it } != null }
        assertEquals("application/vnd.android.package-archive", install.type)
        // Reading through the content URI shows that the provider serves exactly the downloaded
        // bytes.
        assertArrayEquals(apk, update.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun signatureAndSdk() {
        val context = RuntimeEnvironment.getApplication()
        val certificate = byteArrayOf(1, 2, 3)
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }
        // The expected value is the SHA-256 of the certificate bytes, written as two lowercase hex
        // digits per byte.
        val expected = MessageDigest.getInstance("SHA-256").digest(certificate).joinToString("") { "%02x".format(it) }
        assertEquals(expected, bridge.getSignature())
        // The test expects getAndroidSDK to report SDK level 35.
        assertEquals(35, bridge.getAndroidSDK())
    }

    @Test
    fun getSourceStartsExtraction() {
        // getSource starts GetSource and passes the URL and the data JSON as extras.
        bridge.getSource("https://site.example/filme", """{"id":1}""")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(GetSource::class.java.name, started.component?.className)
        assertEquals("https://site.example/filme", started.getStringExtra("url"))
        assertEquals("""{"id":1}""", started.getStringExtra("data"))
    }
}
