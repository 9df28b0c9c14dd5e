/*
 * Hosts the app's interface as a local HTML page in a WebView and gives that page native features
 * through JavaScript bridges: downloads, storage figures, sign-in, sharing, ads, notification
 * clicks and an offline copy of the page. The page calls WebAppInterface methods. Those that touch
 * a WebView post their work to the UI thread, and some report back by evaluating JavaScript in the
 * page. A download lookup runs in a hidden second WebView whose page reports through GetDownload;
 * that result is relayed to the main page's Download object, and then the hidden view is torn
 * down. Download records are stored as JSON strings in the "downloads" preferences, keyed by id,
 * and DownloadService is driven with start and cancel intents that carry the same id.
 */
package site.cymetor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Owns the main WebView, both preference stores and the hidden lookup WebView. The nested bridge
 * classes cast their Context back to this activity to reach that state, so they only work when
 * they are built with a MainActivity.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The WebView that shows main.html or offline.html. The bridges use it as the target for every
     * JavaScript they send back to the page.
     */
    private var myWebView: WebView? = null
    /**
     * Sent to the page as the version query parameter on each main.html load, and added as a push
     * tag at startup.
     */
    private val appVersion = "4.6"
    /**
     * Holds the "headers" JSON, "default_download_dir", the "download_last_id" counter and
     * "user_agent"; bridge methods read and write these keys.
     */
    private lateinit var dataApp: SharedPreferences
    /**
     * Each entry maps "download_<id>" to one download's JSON record. DownloadService and the
     * startup cleanup in onCreate read the same records.
     */
    private lateinit var dbDownloads: SharedPreferences
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Set by the page through setAppLoad; openItem uses it to choose between calling the page's
     * JavaScript and reloading main.html.
     */
    var appIsLoad = false
    /**
     * True for 2.5 s after a first exit request; closeApp finishes the activity only while it is
     * true.
     */
    var back = false
    /**
     * The current hidden lookup view. getSourceCancel clears it; killWebView destroys the view but
     * leaves this reference in place.
     */
    private var webViewDownload: WebView? = null

    /**
     * Loads url in an invisible WebView that carries the stored headers. When the page finishes,
     * it injects the remote lookup script and mutes all media, and the script then reports through
     * GetDownload. Must run on the UI thread, which is why the bridge method of the same name
     * posts to it.
     */
    private fun getSourceDownload(url: String) {
        val headers = dataApp.getString("headers", "{}") ?: "{}"
        // Turns the stored JSON into a JavaScript string literal, so the injected code can
        // JSON.parse it back. For example, {"a":"b"} becomes "{\"a\":\"b\"}" in the script text.
        val dataHeaders = JSONObject.quote(headers)
        var objectHeader: JSONObject
        try {
            objectHeader = JSONObject(headers)
        } catch (e: Exception) {
            // Stored headers that fail to parse fall back to an empty object, so the lookup still
            // runs with no extra headers and the default user agent.
            objectHeader = JSONObject()
        }

        // a lookup still running is closed before the next one starts
        GetDownload(this).killWebView()
        webViewDownload = WebView(this)
        webViewDownload!!.visibility = View.GONE
        webViewDownload!!.settings.javaScriptEnabled = true
        webViewDownload!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // optString gives an empty string when no User-Agent key exists, and WebSettings treats an
        // empty agent as a request for the system default.
        webViewDownload!!.settings.userAgentString = objectHeader.optString("User-Agent")
        webViewDownload!!.settings.mediaPlaybackRequiresUserGesture = false
        // The WebView cache is shared by the whole application, so this also clears what the main
        // WebView has cached.
        webViewDownload!!.clearCache(true)
        webViewDownload!!.addJavascriptInterface(GetDownload(this), "Download")
        // The page at url is not the app's: it gets the lookup's calls, as GetSource's page does,
        // not the app's bridge.
        webViewDownload!!.addJavascriptInterface(GetDownload(this), "MegaFlix")

        // Copies every stored header into the map loadUrl sends with the first request. Only that
        // request gets them; later subresources do not.
        val headersMap: MutableMap<String, String> = mutableMapOf()
        val keys = objectHeader.keys()
        for (key in keys) {
            headersMap[key] = objectHeader.getString(key)
        }
        webViewDownload!!.loadUrl(url, headersMap)
        webViewDownload!!.webViewClient = object : WebViewClient() {
            // Every navigation that has a URL is refused, so the hidden view stays on the lookup
            // page and scripts cannot send it elsewhere.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request != null && request.url != null) {
                    println("Tentativa de redirecionamento para: ${request.url}")
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                println("carregou webview")
                println("onPageFinished: $url")
                // The millisecond timestamp in the query makes each injection a new URL, so a
                // cached copy of the script is not reused.
                webViewDownload!!.evaluateJavascript(
                    """
                    const dataHeaders = JSON.parse($dataHeaders);
                    var script2Mega = document.createElement('script');
                    script2Mega.type = 'text/javascript';
                    script2Mega.src = 'https://js.scripts.example/?v=download_new2&${System.currentTimeMillis()}';
                    document.body.appendChild(script2Mega);
                """, null)
                // Mutes every video and audio element present at this point, so the page makes no
                // sound while it stays hidden.
                webViewDownload!!.evaluateJavascript("""
                var videos = document.getElementsByTagName('video');
                for (var i = 0; i < videos.length; i++) {
                  videos[i].muted = true;
                }
                var audios = document.getElementsByTagName('audio');
                for (var i = 0; i < audios.length; i++) {
                  audios[i].muted = true;
                }
                """, null)
                super.onPageFinished(view, url)
            }
        }
        // The view has to be attached to the window to be laid out; GONE visibility keeps it from
        // showing. killWebView and getSourceCancel remove it from this same content view.
        val decor = findViewById<ViewGroup>(android.R.id.content)
        decor.addView(webViewDownload!!)
    }

    /**
     * Bridge exposed to the hidden lookup page. Each result method forwards its value to the main
     * page's Download object as a quoted string and then tears the lookup view down, so a lookup
     * delivers at most one result before its view is gone. Instances hold only the context, which
     * is why new ones are created freely.
     */
    class GetDownload(private val context: Context) {
        @JavascriptInterface
        fun fetchUrl(url: String, headersJson: String): String? = WebAppInterface(context).fetchUrl(url, headersJson)

        @JavascriptInterface
        fun showToast(toast: String) = WebAppInterface(context).showToast(toast)

        @JavascriptInterface
        fun updateHeaders(headers: String) {
            // JavaScript bridge calls arrive on a WebView background thread. Writing to
            // preferences needs no UI thread, but every WebView call below is posted to it.
            val mContext = context as MainActivity
            val editor = mContext.dataApp.edit()
            // Writes the same key that WebAppInterface.getHeaders and getSourceDownload read, so
            // headers learned by the lookup page apply to the next lookup and to the main page.
            editor.putString("headers", headers)
            editor.apply()
         }

        @JavascriptInterface
        fun errorAlert(message: String) {
            val mContext = context as MainActivity
            Log.w("Download", "error alert")
            mContext.runOnUiThread {
                // JSONObject.quote escapes quotes and backslashes, so a message with any
                // characters arrives as one JavaScript string argument.
                mContext.myWebView!!.evaluateJavascript("Download.errorAlert(${JSONObject.quote(message)});",null)
            }
            killWebView()
        }
        @JavascriptInterface
        fun setSource(src: String) {
            val mContext = context as MainActivity
            mContext.runOnUiThread {
                // The source is handed to the main page before the hidden view is killed; the kill
                // is posted after it, so both steps run in this order on the UI thread.
                mContext.myWebView!!.evaluateJavascript("Download.setSource(${JSONObject.quote(src)});",null)
            }
            killWebView()
        }

        @JavascriptInterface
        fun setSourceMp4(src: String) {
            val mContext = context as MainActivity
            Log.w("Download", "set sourrce mp444")
            mContext.runOnUiThread {
                mContext.myWebView!!.evaluateJavascript("Download.setSourceMp4(${JSONObject.quote(src)});",null)
            }
            killWebView()
        }

        @JavascriptInterface
        fun killWebView() {
            val mContext = context as MainActivity
            mContext.runOnUiThread {
                val webView = mContext.webViewDownload
                if (webView !== null) {
                    println("destruindo webview rolaa")
                    webView.stopLoading()
                    val decor = mContext.findViewById<ViewGroup>(android.R.id.content)
                    decor.removeView(webView)
                    webView.destroy()
                }
            }
        }
    }

    /**
     * Bridge exposed to the main page's JavaScript. Methods that return values run synchronously
     * on the bridge thread, so the network calls in fetchUrl, testUrl and updateModeOffline block
     * the page's script call until they finish or time out.
     */
    class WebAppInterface(private val mContext: Context) {
        @JavascriptInterface
        fun showInterstitial() {
            val mainContext = mContext as MainActivity
            mainContext.showInterstitial()
        }

        @JavascriptInterface
        fun fetchUrl(url: String, headersJson: String): String? {
            Log.w("Download", "set sourrce")
            val headers = JSONObject(headersJson)
            var connection: HttpURLConnection? = null
            return try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 25000
                // Adiciona os headers da solicitação
                headers.keys().forEach { key -> connection.setRequestProperty(key, headers.getString(key)) }
                connection.connect()

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // bufferedReader defaults to UTF-8, so the body is decoded that way whatever
                    // charset the server declares.
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    println("Erro ao obter qualidades: $responseCode")
                    null
                }
            } catch (e: Exception) {
                Log.e("Download", "Erro ao baixar arquivo: ${e.message}", e)
                null
            } finally {
                connection?.disconnect()
            }
        }
        @JavascriptInterface
        fun setDirDownload() {
            val mContext = mContext as MainActivity
            val treeIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            }
            mContext.pickDefaultDirLauncher.launch(treeIntent)
        }

        @JavascriptInterface
        fun getDirDownload(): String? {
            val mContext = mContext as MainActivity
            // Recupera o URI armazenado em SharedPreferences (ou null se não encontrado).
            val storedUriString =
                mContext.dataApp.getString("default_download_dir", null)

            // Se for vazio ou nulo, retornamos nulo diretamente.
            if (storedUriString.isNullOrBlank()) {
                return null
            }

            try {
                val storedUri = Uri.parse(storedUriString)

                // Verifica se ainda temos permissões persistentes para este URI
                val persistedUris = mContext.contentResolver.persistedUriPermissions
                val hasPersistablePermission = persistedUris.any {
                    it.uri == storedUri && it.isReadPermission && it.isWritePermission
                }

                // Se não houver permissões persistentes, removemos a chave e retornamos nulo
                if (!hasPersistablePermission) {
                    mContext.dataApp.edit { remove("default_download_dir") }
                    return null
                }

                // Tenta abrir o DocumentFile para ver se ainda existe no armazenamento
                val docDirectory = DocumentFile.fromTreeUri(mContext, storedUri)

                // Se já não existir ou não for um diretório válido, removemos a chave e retornamos nulo
                if (docDirectory == null || !docDirectory.exists() || !docDirectory.isDirectory) {
                    mContext.dataApp.edit { remove("default_download_dir") }
                    return null
                }

                // O diretório existe e temos permissões: retorna o URI armazenado.
                return storedUriString

            } catch (e: Exception) {
                // Qualquer exceção indica problema com o URI, removemos a chave e retornamos nulo
                e.printStackTrace()
                mContext.dataApp.edit { remove("default_download_dir") }
                return null
            }
        }

        @JavascriptInterface
        fun getSignature(): String {
            val mContext = mContext as MainActivity
            return try {
              val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mContext.packageManager.getPackageInfo(mContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                } else {
                    mContext.packageManager.getPackageInfo(mContext.packageName, PackageManager.GET_SIGNATURES)
                }
                val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.signingInfo?.apkContentsSigners
                } else {
                    packageInfo.signatures
                }

                val mDigest = MessageDigest.getInstance("SHA-256")
                val hashBytes = mDigest.digest(signatures?.getOrNull(0)?.toByteArray()?:byteArrayOf())
                hashBytes.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                "error"
            }
        }

        @JavascriptInterface
        fun getAndroidSDK(): Int {
            return Build.VERSION.SDK_INT
        }

        @JavascriptInterface
        fun testUrl(url: String): Boolean {
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "HEAD"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val responseCode = connection.responseCode
                return responseCode == HttpURLConnection.HTTP_OK
            } catch (e: Exception) {
                return false
            } finally {
                connection?.disconnect()
            }
        }

        @JavascriptInterface
        fun startModeOnline() {
            val mContext = mContext as MainActivity
            mContext.runOnUiThread {
                mContext.myWebView!!.loadUrl("file:///android_asset/main.html?version=${mContext.appVersion}&modeOffline=false")
            }
        }

        @JavascriptInterface
        fun startModeOffline(): Boolean {
            val mContext = mContext as MainActivity
            val file = File(mContext.getExternalFilesDir(null), "offline.html")
            if (file.exists()) {
                mContext.runOnUiThread {
                    mContext.myWebView!!.loadUrl(file.toURI().toString())
                }
                return true
            }
            return false
        }

        @JavascriptInterface
        fun updateModeOffline(url: String) {
            val mContext = mContext as MainActivity
            val directory = File(mContext.getExternalFilesDir(null), "")

            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.connect()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val file = File(directory, "offline.html")
                    connection.inputStream.use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(4 * 1024)
                            var bytesRead: Int
                            // Copies the stream in 4 KiB chunks until read returns -1 at end of
                            // stream.
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                    println("Downloaded and saved to ${file.absolutePath}")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                println("Error downloading file: ${e.message}")
            }

            println("abc")
        }

        @JavascriptInterface
        fun getSourceCancel() {
            val mContext = mContext as MainActivity
            mContext.runOnUiThread {
                val webView = mContext.webViewDownload
                if (webView !== null) {
                    try {
                        println("destruindo webvieewew rolaa")
                        webView.stopLoading() // Interrompe o carregamento
                    } catch (e: Exception) {
                        Log.w("WebView", "Erro ao parar o loading: ${e.message}")
                    }

                    try {
                        val decor = mContext.findViewById<ViewGroup>(android.R.id.content)
                        decor.removeView(webView) // Remove o WebView
                    } catch (e: Exception) {
                        Log.w("WebView", "Erro ao remover o WebView: ${e.message}")
                    }

                    try {
                        webView.destroy() // Destroi o WebView
                    } catch (e: Exception) {
                        Log.w("WebView", "Erro ao destruir o WebView: ${e.message}")
                    }

                    mContext.webViewDownload =
                        null // remove a referencia para permitir a coleta de lixo
                }
            }
        }

        @JavascriptInterface
        fun getSourceDownload(url: String) {
            val mContext = mContext as MainActivity
            mContext.runOnUiThread {
                mContext.getSourceDownload(url)
            }
        }

        @JavascriptInterface
        fun getDownload(id: Int): String? {
            val mContext = mContext as MainActivity
            return mContext.dbDownloads.getString("download_$id", null)
        }

        @JavascriptInterface
        fun getDownloadByPid(pid: String): String? {
            val mContext = mContext as MainActivity
            for ((_, value) in mContext.dbDownloads.all) {
                val data = JSONObject(value.toString())
                if (data.getString("pid") == pid) {
                    return data.toString()
                }
            }
            return null
        }
        @JavascriptInterface
        fun getDownloads(): String {
            val mContext = mContext as MainActivity
            val downloads = mContext.dbDownloads.all
            val listDownload = arrayListOf<String>()
            downloads.forEach { listDownload.add(0, it.value.toString()) }
            return listDownload.toString()
        }

        @JavascriptInterface
        fun getStorage(): String {
            val mContext = mContext as MainActivity
            val stat = StatFs(Environment.getDataDirectory().path)
            val bytesPerBlock = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong
            val directory = File(mContext.getExternalFilesDir(null), "")
            val storage = JSONObject()
            storage.put("totalStorage", totalBlocks * bytesPerBlock)
            storage.put("usedStorage", (totalBlocks - availableBlocks) * bytesPerBlock)
            storage.put("availableStorage", availableBlocks * bytesPerBlock)
            storage.put("storageInuseApp", mContext.getFolderSize(directory))
            return storage.toString()
        }
        @JavascriptInterface
        fun openDownload(id: Int) {
            val mContext = mContext as MainActivity
            val itemData = mContext.dbDownloads.getString("download_$id", "{}")
            val itemDownload = JSONObject(itemData!!)
            val filePath = itemDownload.getString("mp4_dir")
            val mFile = Uri.parse(filePath)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(mFile, "video/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            mContext.startActivity(Intent.createChooser(intent,"Escolha um aplicativo para assistir ao vídeo"))
        }

        @JavascriptInterface
        fun deleteDownload(id: Int) {
            val mContext = mContext as MainActivity
            val intentService = Intent(mContext, DownloadService::class.java).apply {
                putExtra("id", id)
                putExtra("action", "cancel")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intentService)
            } else {
                mContext.startService(intentService)
            }
            val itemData = mContext.dbDownloads.getString("download_$id", "{}")
            val itemDownload = JSONObject(itemData!!)
            val data = itemDownload.getJSONObject("data")
            val notificationManager = NotificationManagerCompat.from(mContext)
            notificationManager.cancel(id)
            mContext.dbDownloads.edit {
                remove("download_$id")
            }
            mContext.removeDownload(data)
        }

        @JavascriptInterface
        fun newDownload(src: String, jsonData: String){
            val mContext = mContext as MainActivity
            CoroutineScope(Dispatchers.IO).launch {
                // taken and stored at once, so downloads started together get their own ids
                val downLastId = synchronized(MainActivity::class.java) {
                    mContext.dataApp.getInt("download_last_id",1).plus(1).also { mContext.dataApp.edit { putInt("download_last_id",it) } }
                }
                val jsonObject = JSONObject(jsonData)
                val data = jsonObject.getJSONObject("data")
                val episode = data.getJSONObject("episode")
                jsonObject.put("id", downLastId)

                // Movies use the sanitized title. Episodes add season and episode, for example
                // title "Show", season 1, episode 5 gives "Show - 1x5".
                val titleDir = if (jsonObject.getBoolean("movie")) {
                    mContext.sanitizeFileName(data.getString("title"))
                } else {
                    mContext.sanitizeFileName("${data.getString("title")} - ${episode.getString("season_num")}x${episode.getString("episode_num")}")
                }
                data.put("title_dir",titleDir)
                // Throws if no download folder has been chosen, so the page is expected to check
                // getDirDownload first.
                val storedUriString = mContext.dataApp.getString("default_download_dir", null)!!
                val defaultDir = storedUriString.toUri()
                val dir = DocumentFile.fromTreeUri(mContext,defaultDir)!!
                // An existing folder with the same title is reused, so downloads with equal titles
                // share one directory.
                val folderDir = dir.findFile(titleDir) ?: dir.createDirectory(titleDir)!!
                val srcFile = folderDir.findFile("src.txt")
                    ?: folderDir.createFile("text/plain", "src.txt")!!

                // data is the same object held inside jsonObject, so these puts are included when
                // the record is serialized below.
                data.put("tree_uri", defaultDir.toString())
                data.put("folder_dir", folderDir.uri.toString())
                // Mode "w" opens src.txt for writing; if the folder and file already existed, the
                // earlier file is reused rather than a second one being created.
                mContext.contentResolver.openOutputStream(srcFile.uri, "w")?.use { outputStream ->
                    val writer = BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8), 8192)
                    writer.write(src)
                    writer.close()
                }
                println(jsonObject)
                mContext.dbDownloads.edit { putString("download_$downLastId",jsonObject.toString()) }
                val intentService = Intent(mContext, DownloadService::class.java).apply {
                    putExtra("id", downLastId)
                    putExtra("action", "start")
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(intentService)
                } else {
                    mContext.startService(intentService)
                }
            }
        }
        @JavascriptInterface
        fun setUserAgent(userAgent: String) {
            val mContext = mContext as MainActivity
            mContext.dataApp.edit {putString("user_agent", userAgent) }
        }
        @JavascriptInterface
        fun getHeaders(): String {
            val mContext = mContext as MainActivity
            return mContext.dataApp.getString("headers", "{}")!!
        }

        @JavascriptInterface
        fun updateHeaders(headers: String) {
            val mContext = mContext as MainActivity
            mContext.dataApp.edit {putString("headers", headers)}
        }

        @JavascriptInterface
        fun updateApp(url: String) {
            val mContext = mContext as MainActivity
            val intent = Intent(mContext, UpdateApp::class.java)
            intent.putExtra("url", url)
            mContext.startActivity(intent)
            mContext.finish()
        }

        @JavascriptInterface
        fun setAppLoad() {
            val mContext = mContext as MainActivity
            mContext.appIsLoad = true
        }

        @JavascriptInterface
        fun authGoogle(option: String) {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com") // Substitua pelo seu ID de cliente web do console de desenvolvedores do Google
                .build()
            val mContext = mContext as MainActivity
            val mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso)
            if (option == "login") {
                mContext.runOnUiThread { mContext.myWebView!!.loadUrl("javascript:loading(1);") }
                val signInIntent = mGoogleSignInClient.signInIntent
                mContext.startActivityForResult(signInIntent, 667)
            } else {
                mGoogleSignInClient.signOut()
            }
        }

        @JavascriptInterface
        fun shareApp(text: String) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, text)
            val mContext = mContext as MainActivity
            mContext.startActivity(intent)
        }

        @JavascriptInterface
        fun shareWhatsapp(text: String) {
            val mContext = mContext as MainActivity
            try {
                // getPackageInfo throws NameNotFoundException when the target messaging app is not
                // installed, so the share intent is only sent when it exists; otherwise a toast is
                // shown.
                mContext.packageManager.getPackageInfo("com.whatsapp", 0)
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.setPackage("com.whatsapp")
                intent.putExtra(Intent.EXTRA_TEXT, text)
                mContext.startActivity(intent)
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(
                    mContext,
                    "WhatsApp não encontrado, instale para continuar",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        @JavascriptInterface
        fun showToast(toast: String) {
            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show()
        }

        @JavascriptInterface
        fun openBrowser(url: String) {
            val mContext = mContext as MainActivity
            mContext.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
        }

        @JavascriptInterface
        fun showAds() {
        }

        @JavascriptInterface
        fun closeApp() {
            val mContext = mContext as MainActivity
            if (mContext.back) {
                mContext.finish()
            }else{
                mContext.back = true
                Toast.makeText(mContext, "Aperte novamente para sair", Toast.LENGTH_SHORT).show()
                Handler(Looper.getMainLooper()).postDelayed({ mContext.back = false }, 2500)
            }
        }

        @JavascriptInterface
        fun getSource(url: String, data: String) {
            val mContext = mContext as MainActivity
            val intent = Intent(mContext, GetSource::class.java)
            intent.putExtra("url", url)
            intent.putExtra("data", data)
            mContext.startActivity(intent)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        myWebView = findViewById(R.id.webview)
        myWebView!!.settings.javaScriptEnabled = true
        myWebView!!.settings.domStorageEnabled = true
        myWebView!!.settings.allowFileAccess = true
        // File URLs may read local files, but pages loaded from file URLs may not reach other file
        // URLs through script. The app.local mapping below is how the page reaches documents.
        myWebView!!.settings.allowFileAccessFromFileURLs = false
        
        myWebView!!.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                if (request?.url == null) return null

                val urlString = request.url.toString()

                // Verifica se o URL começa com nosso esquema personalizado
                if (urlString.startsWith("https://app.local/")) {
                    println(urlString)

                    try {
                        val filePath = urlString.removePrefix("https://app.local/")
                        val decodedPath = URLDecoder.decode(filePath, "UTF-8")

                        // O ContentResolver abre o arquivo usando a autorização de acesso concedida
                        val fileUri = decodedPath.toUri()
                        // When the provider reports no type, the type is guessed from the
                        // extension, ignoring case; unknown extensions are served as binary.
                        val mimeType = contentResolver.getType(fileUri)
                            ?: when {
                                decodedPath.endsWith(".png", true) -> "image/png"
                                decodedPath.endsWith(".webp", true) -> "image/webp"
                                decodedPath.endsWith(".jpg", true) || decodedPath.endsWith(".jpeg", true) -> "image/jpeg"
                                else -> "application/octet-stream"
                            }
                        val inputStream = contentResolver.openInputStream(fileUri) ?: return null

                        // Adiciona header de cache
                        val responseHeaders = mapOf("Cache-Control" to "max-age=3600")
                        return WebResourceResponse(mimeType, "utf-8", inputStream).apply {
                            this.responseHeaders = responseHeaders
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        return null
                    }
                }

                return null // Deixa o WebView continuar com o carregamento padrão da web
            }
        }

        backCallback = object : OnBackPressedCallback(true) {
            // Back presses are passed to the page's pressBackAction, which can reply through
            // closeApp; the system never handles back directly while this enabled callback is
            // registered.
            override fun handleOnBackPressed() {
                println("apertouu pra voltarr")
                runOnUiThread {
                    myWebView!!.evaluateJavascript("pressBackAction()",null)
                }
            }

        }
        onBackPressedDispatcher.addCallback(this, backCallback!!)

        myWebView!!.addJavascriptInterface(WebAppInterface(this), "MegaFlix")
        myWebView!!.webChromeClient = WebChromeClient()
        myWebView!!.loadUrl("file:///android_asset/main.html?version=$appVersion")
        dataApp = getSharedPreferences("data_app", Context.MODE_PRIVATE)
        dbDownloads = getSharedPreferences("downloads", Context.MODE_PRIVATE)

        // Startup cleanup. Records that have a "version" and are not completed are deleted, along
        // with their notification and folder, unless DownloadService reports them active; when the
        // service instance is null, every such incomplete record is removed. Records without
        // "version" lose their record and the external-files folder named after their id. Any
        // record that fails to parse is logged and left in place.
        dbDownloads.all.forEach {
            val key = it.key
            try {
                val download = JSONObject(dbDownloads.getString(key, "{}")!!)
                println(download)
                val version = download.optString("version")
                val id = download.getInt("id")
                val status = download.getJSONObject("status")
                val data = download.getJSONObject("data")
                val isActive = DownloadService.instance?.isDownloadActive(id) == true
                if (version.isNotBlank()) {
                    if (!status.getBoolean("completed") && !isActive){
                        println("DELETADO $id")
                        NotificationManagerCompat.from(this).cancel(id)
                        dbDownloads.edit { remove(key) }
                        removeDownload(data)
                    }
                }else{
                    dbDownloads.edit { remove(key) }
                    val folder = File(getExternalFilesDir(null), "$id")
                    folder.deleteRecursively()
                    println("DELETADO $id pq é download antigo")
                }
            }catch (e: Exception){
                println("error -> ${e.message}")
            }
        }

        dataApp.all.forEach {
            val key = it.key
            val value = it.value
            println("Chave: $key")
            println("Valor: $value")
        }

       // When initialization completes, the first interstitial load starts; showInterstitial
       // depends on that load having succeeded.
       UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", false, object : IUnityAdsInitializationListener {
           override fun onInitializationComplete() {
               println("Unity Ok")
               loadInterstitial()
           }

            override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                println("Unity ERRORRR $message")
            }
        })

        OneSignal.Debug.logLevel = LogLevel.VERBOSE
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")
        OneSignal.User.addTag("appVersion", appVersion)

        val clickListener = object : INotificationClickListener {
            // Reads "item_id" from the notification's extra data. Missing data or a non-numeric
            // value gives null and is ignored.
            override fun onClick(event: INotificationClickEvent) {
                val data = event.notification.additionalData
                val notificationItemId = data?.optString("item_id")?.toIntOrNull()

                if (notificationItemId != null) {
                    openItem(notificationItemId)
                }
            }
        }

        OneSignal.Notifications.addClickListener(clickListener)
        // A launch URI is split on the prefix used here and the text after it must be an integer
        // id. For example, the prefix followed by 123 opens item 123. URIs without the prefix or
        // with a non-number fail and are only logged.
        intent.data?.let {
            try {
                val mIntent = it.toString()
                val mSplitIntent = mIntent.split("megaflix:")
                openItem(mSplitIntent[1].toInt())
            }catch (e: Exception) {
                println("An error occurred: ${e.message}")
            }
        }
        // Notification permission exists from API 33 on; earlier versions grant it at install
        // time, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }
    }

    /**
     * Before the page has called setAppLoad, its openMovie function may not exist yet, so the page
     * is reloaded with item_id and left to open the item itself.
     */
    private fun openItem(id: Int) {
        println("$appIsLoad abrindo item $id")
        if (appIsLoad){
            myWebView!!.evaluateJavascript("openMovie($id);",null)
        }else{
            myWebView!!.loadUrl("file:///android_asset/main.html?version=$appVersion&item_id=$id")
        }
    }

    /**
     * qnt counts failed attempts. Each failure retries with qnt+1, and the call with qnt 5 returns
     * at once, so at most five loads are tried: 0 through 4. A successful load starts no further
     * loads.
     */
    fun loadInterstitial(qnt: Int = 0) {
        if (qnt > 4) return

        println("inter load iiniciando....")
        UnityAds.load("Interstitial_Android", object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(adUnitId: String?) {
                println("inter load")

            }

            override fun onUnityAdsFailedToLoad(
                adUnitId: String?,
                error: UnityAds.UnityAdsLoadError?,
                message: String?
            ) {
                println("inter error load")
                loadInterstitial(qnt + 1)
            }

        })
    }

    /**
     * UnityAds.show is called on the UI thread because the bridge calls this from its background
     * thread.
     */
    private fun showInterstitial() {
        runOnUiThread {
            UnityAds.show(this, "Interstitial_Android", UnityAdsShowOptions(), InterstitialShowListener(this))
        }
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires. A cancelled pick or a missing URI leaves the stored folder
     * unchanged. The persistable grant keeps access after restarts, and getDirDownload checks for
     * it.
     */
    private val pickDefaultDirLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val treeUri = result.data?.data ?: return@registerForActivityResult
            contentResolver.takePersistableUriPermission(treeUri, (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))

            val editor = dataApp.edit()
            editor.putString("default_download_dir", treeUri.toString())
            editor.apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 667 is the request code authGoogle uses to start sign-in; other codes are ignored here.
        if (requestCode == 667) {
            // Resultado do login do Google
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        // The page's loading state is turned off before the result is checked, so it ends on both
        // success and failure.
        myWebView!!.loadUrl("javascript:loading(0);")
        try {
            val account = completedTask.getResult(ApiException::class.java) // Obter o id token
            val idToken = account.idToken
            // The token goes into a single-quoted JavaScript string; a null idToken arrives as the
            // text null.
            myWebView!!.loadUrl("javascript:authGoogle('${idToken}');")
        } catch (e: ApiException) {
            Toast.makeText(this, "Error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Adds up the lengths of all files below dir, recursing into subdirectories. A non-directory
     * or a directory that cannot be listed adds 0.
     */
    fun getFolderSize(dir: File): Long {
        var size: Long = 0
        if (dir.isDirectory) {
            for (file in dir.listFiles() ?: emptyArray()) {
                size += if (file.isFile) {
                    file.length()
                } else {
                    getFolderSize(file)
                }
            }
        }
        return size
    }

    /**
     * Declared inside the activity, so only code running with a MainActivity in scope can call it.
     * A failed child delete does not stop the loop: every child and the directory itself are still
     * tried, and any failure makes the result false.
     */
    fun DocumentFile.deleteRecursively(): Boolean {
        // Se for um diretório, chama delete recursivo em todos os seus filhos primeiro.
        var success = true
        if (isDirectory) {
            // listFiles() devolve um array de DocumentFile
            for (child in listFiles()) {
                // Chama o método recursivo em cada filho.
                val wasChildDeleted = if (child.isDirectory) {
                    child.deleteRecursively()
                } else {
                    child.delete()
                }
                // Se qualquer remoção falhar, setamos success = false
                if (!wasChildDeleted) {
                    success = false
                }
            }
        }

        // Depois que todos os filhos foram excluídos, é possível excluir o arquivo/diretório atual.
        val wasDeleted = delete()

        // Retorna se tanto os filhos quanto o pai foram excluídos com sucesso
        return success && wasDeleted
    }

    /**
     * Uses lifecycleScope, so the folder deletion is cancelled if the activity is destroyed before
     * it runs; RemoveDownloadAction gets the record's data to find the folder.
     */
    fun removeDownload(data: JSONObject) {
        lifecycleScope.launch(Dispatchers.IO) {
            // Apaga a pasta do download no diretório escolhido
            RemoveDownloadAction(data, this@MainActivity).execute()
        }
    }

    /**
     * Replaces each of \ / : * ? " < > | with the replacement and trims the ends. For example,
     * "Foo: Bar?" becomes "Foo_ Bar_".
     */
    private fun sanitizeFileName(name: String, replacement: String = "_"): String {
        return name.replace(Regex("[\\\\/:*?\"<>|]"), replacement).trim()
    }
}
