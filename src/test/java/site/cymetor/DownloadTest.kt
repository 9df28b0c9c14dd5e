/*
 * Tests downloads end to end under Robolectric. A folder is picked through the tree picker, and
 * the page bridge's newDownload asks Android to start DownloadService. The test then builds the
 * service from that same intent and runs it against TestServer and raw sockets the test holds.
 * Holding a socket freezes one request, such as a segment or a poster, while the test checks
 * progress notifications or cancels the job. Results are read back through getDownload, the files
 * under the external Movies folder and the URIs stored in the record. Most checks wait through
 * idleUntil, because the work completes after the triggering call returns.
 */
package site.cymetor

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.android.externalstorage.FolderDocumentsProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowStatFs

/**
 * The download jobs from their real start: the bridge MainActivity registers, called as the page
 * would, and DownloadService built from the intent MainActivity handed to Android. The picked folder
 * is served by FolderDocumentsProvider (stubs/), the remote files by TestServer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DownloadTest.DocumentsQuery::class])
class DownloadTest {
    /**
     * Robolectric's ContentResolver hands the query DocumentFile makes to the provider's pre-O
     * query, which DocumentsProvider refuses; the system hands it to the Bundle one.
     */
    @Implements(DocumentsProvider::class)
    class DocumentsQuery {
        /**
         * The provider instance that the shadowed call was made on.
         */
        @RealObject private lateinit var provider: DocumentsProvider

        /**
         * Forwards the five-argument query to the Bundle form, passing no query arguments and no
         * cancellation signal, because that is the form DocumentsProvider answers.
         */
        @Implementation
        fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
            provider.query(uri, projection, null as Bundle?, null)
    }

    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The directory that the tree's document id primary:Movies stands for under external storage.
     */
    private val folder = File(Environment.getExternalStorageDirectory(), "Movies")
    private val tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:Movies")
    /**
     * A getter, so each use fetches the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val downloads get() = app.getSharedPreferences("downloads", 0)
    private lateinit var activity: MainActivity
    private lateinit var page: MainActivity.WebAppInterface

    @After
    fun stopServer() = server.close()

    /** Registers the folder's provider and starts MainActivity from the launcher. */
    private fun start() {
        // Registers the folder provider under its authority, so document URIs built from tree
        // resolve to it.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(ProviderInfo().apply {
            authority = FolderDocumentsProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        // The folder must exist, because a folder that is gone makes getDirDownload forget the
        // pick.
        folder.mkdirs()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        page = shadowOf(webView).getJavascriptInterface("MegaFlix") as MainActivity.WebAppInterface
    }

    /** The page asks for a folder, and the tree picker answers with [tree]. */
    private fun pickFolder() {
        page.setDirDownload()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        // Answers the picker with the tree URI as the result's data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    /**
     * Builds a record the way the page sends it. pid is "p-" plus the title, which the pid lookup
     * relies on, and status starts as not completed at 0 percent.
     */
    private fun record(title: String, movie: Boolean, poster: String, episode: JSONObject = JSONObject()) = JSONObject()
        .put("pid", "p-$title").put("movie", movie).put("version", "4.6")
        .put("status", JSONObject().put("completed", false).put("percentage", 0))
        .put("data", JSONObject().put("title", title).put("quality", "1080p").put("lang", "pt-BR")
            .put("poster", poster).put("episode", episode))

    /** The page's newDownload; returns the intent MainActivity asked Android to start. */
    private fun newDownload(src: List<String>, record: JSONObject): Intent {
        // The source list and the record go in as JSON strings, just as the page passes them.
        page.newDownload(JSONArray(src).toString(), record.toString())
        var started: Intent? = null
        // The service may be started after newDownload returns, so the test waits for the start
        // request.
        idleUntil("DownloadService to be started") { shadowOf(app).nextStartedService?.also { started = it } != null }
        return started!!
    }

    /**
     * Creates the service and delivers one start command with startId 1.
     */
    private fun runService(intent: Intent): ServiceController<DownloadService> =
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)

    /**
     * Null when no record exists for the id.
     */
    private fun stored(id: Int) = page.getDownload(id)?.let { JSONObject(it) }

    private fun waitCompleted(id: Int) =
        idleUntil("download $id to complete") { stored(id)?.getJSONObject("status")?.getBoolean("completed") == true }

    private fun read(uri: String) = app.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    /** A server on 127.0.0.1 that answers only when the test accepts and answers its connection. */
    private fun newHeld() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 20_000 }

    private fun heldUrl(held: ServerSocket, path: String) = "http://127.0.0.1:${held.localPort}$path"

    @Test
    fun downloadFolderIsKeptWhileItsPermissionAndFolderLast() {
        start()
        pickFolder()
        assertEquals(tree.toString(), page.getDirDownload())

        val rw = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Once the persisted grant is released the folder is reported as null, and taking the
        // grant again does not bring it back.
        app.contentResolver.releasePersistableUriPermission(tree, rw)
        assertNull(page.getDirDownload())
        app.contentResolver.takePersistableUriPermission(tree, rw)
        assertNull("a folder whose permission went is forgotten", page.getDirDownload())

        pickFolder()
        // Deleting the folder has the same effect: recreating it later does not restore the pick.
        folder.deleteRecursively()
        assertNull(page.getDirDownload())
        folder.mkdirs()
        assertNull("a folder that went is forgotten", page.getDirDownload())
    }

    @Test
    fun newHlsDownloadOfAnEpisodeJoinsItsSegmentsInOrder() {
        start()
        pickFolder()
        page.updateHeaders(JSONObject().put("User-Agent", "MegaFlixTest/1").toString())
        // Three segments with different sizes and contents, so a wrong order or a missing part
        // changes the joined file.
        val parts = (0..2).map { i -> ByteArray(50_000 + i) { (it * 7 + i).toByte() } }
        server.serve("/s0.ts", parts[0], "video/mp2t")
        server.serve("/s2.ts", parts[2], "video/mp2t")
        server.serve("/show.png", byteArrayOf(1, 2, 3), "image/png")
        server.serve("/episode.jpg", byteArrayOf(4, 5), "image/jpeg")
        val episode = JSONObject().put("season_num", 2).put("episode_num", 5).put("poster", server.url("/episode.jpg"))
        val id: Int
        // The folder name is the title with the colon replaced by an underscore, followed by " - "
        // and season x episode, so "Show: One" with season 2 and episode 5 becomes "Show_ One -
        // 2x5".
        val dir = File(folder, "Show_ One - 2x5")
        // An earlier run left its video and log.
        dir.mkdirs()
        File(dir, "video.mp4").writeText("old video")
        File(dir, "log.txt").writeText("old log")
        newHeld().use { held ->
            // The middle segment is held, so it ends last and the others show their progress first.
            val src = listOf(server.url("/s0.ts"), heldUrl(held, "/s1.ts"), server.url("/s2.ts"))
            val intent = newDownload(src, record("Show: One", false, server.url("/show.png"), episode))
            id = intent.getIntExtra("id", 0)
            // src.txt is written by newDownload, before the service runs.
            assertEquals(JSONArray(src).toString(), File(dir, "src.txt").readText())

            runService(intent)
            idleUntil("progress of two segments") {
                // Two of the three segments done gives 66, which is 2 * 100 / 3 in integer
                // division.
                notifications.getNotification(id)?.extras?.getInt(Notification.EXTRA_PROGRESS) == 66
            }
            held.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                assertTrue(request.toString(), "User-Agent: MegaFlixTest/1" in request)
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${parts[1].size}\r\n\r\n".toByteArray() + parts[1])
            }
            waitCompleted(id)
        }

        val download = stored(id)!!
        assertArrayEquals(parts[0] + parts[1] + parts[2], File(dir, "video.mp4").readBytes())
        assertArrayEquals(parts[0] + parts[1] + parts[2], read(download.getString("mp4_dir")))
        // The old log is replaced, not appended to.
        assertTrue(File(dir, "log.txt").readText().startsWith("Downloaded and saved to"))
        assertEquals(100, download.getJSONObject("status").getInt("percentage"))
        // The completed record holds no headers entry.
        assertFalse(download.has("headers"))
        val data = download.getJSONObject("data")
        assertArrayEquals(byteArrayOf(1, 2, 3), read(data.getString("poster_path")))
        assertArrayEquals(byteArrayOf(4, 5), read(data.getJSONObject("episode").getString("poster_path")))
        // Both segments served by TestServer carried the user agent set through updateHeaders; the
        // held segment was checked on its socket above.
        assertEquals(listOf("MegaFlixTest/1", "MegaFlixTest/1"),
            server.requests.filter { it.path.endsWith(".ts") }.map { it.headers["user-agent"] })
    }

    @Test
    fun newMp4DownloadIsFetchedInParallelByteRanges() {
        start()
        pickFolder()
        // 400003 bytes does not divide evenly into five parts, which puts the leftover bytes in
        // the last range.
        val film = ByteArray(400_003) { (it % 251).toByte() }
        server.serve("/film.mp4", film, "video/mp4")
        val id: Int
        val service: ServiceController<DownloadService>
        newHeld().use { held ->
            val intent = newDownload(listOf(server.url("/film.mp4")), record("Film", true, heldUrl(held, "/film.jpg")))
            id = intent.getIntExtra("id", 0)
            // The start command returns while the poster is still being fetched.
            service = runService(intent)
            held.accept().use { socket ->
                socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: 2\r\n\r\n".toByteArray() + byteArrayOf(6, 7))
            }
            waitCompleted(id)
        }

        assertArrayEquals(film, read(stored(id)!!.getString("mp4_dir")))
        assertArrayEquals(byteArrayOf(6, 7), read(stored(id)!!.getJSONObject("data").getString("poster_path")))
        // After its only job ends, the service stops itself.
        idleUntil("the service to stop itself") { shadowOf(service.get()).isStoppedBySelf }
        val ranges = server.requests.filter { it.method == "GET" && it.path == "/film.mp4" }.map { it.headers["range"] }
        // 400003 / 5 = 80000 in integer division, so each range covers 80000 bytes, and the last
        // one runs to byte 400002 and takes the 3 extra bytes. The ranges are sorted by start
        // because the parallel requests arrive in any order.
        assertEquals(listOf("bytes=0-79999", "bytes=80000-159999", "bytes=160000-239999", "bytes=240000-319999", "bytes=320000-400002"),
            ranges.sortedBy { it!!.substringAfter('=').substringBefore('-').toInt() })
    }

    @Test
    fun failedDownloadsStartedTogetherKeepTheirOwnUnfinishedRecords() {
        start()
        pickFolder()
        // An earlier run left a log.
        File(folder, "Gone/log.txt").apply { parentFile!!.mkdirs() }.writeText("old log")
        server.serve("/c0.ts", ByteArray(1000), "video/mp2t")
        // Gone's file is not served, so its size cannot be found. Clip's second segment is not
        // served either.
        page.newDownload(JSONArray(listOf(server.url("/gone.mp4"))).toString(), record("Gone", true, "").toString())
        page.newDownload(JSONArray(listOf(server.url("/c0.ts"), server.url("/c1.ts"))).toString(), record("Clip", true, "").toString())
        val intents = mutableListOf<Intent>()
        // Collects both start intents, one for each download.
        idleUntil("both services to be started") { shadowOf(app).nextStartedService?.let { intents.add(it) }; intents.size == 2 }
        val ids = intents.map { it.getIntExtra("id", 0) }
        // One service instance receives both intents, with startIds 1 and 2, so both jobs run in
        // it at the same time.
        val service = runService(intents[0]).withIntent(intents[1]).startCommand(0, 2)
        idleUntil("both downloads to end") { ids.none { service.get().isDownloadActive(it) } }

        val records = ids.map { stored(it)!! }
        assertEquals(setOf("Gone", "Clip"), records.map { it.getJSONObject("data").getString("title") }.toSet())
        for (download in records) {
            assertFalse(download.getJSONObject("status").getBoolean("completed"))
            assertFalse(download.has("mp4_dir"))
        }
        // The error line replaces the old log.
        assertEquals("Erro geral: Não foi possível obter tamanho do arquivo\n", File(folder, "Gone/log.txt").readText())
        // The failed HLS job leaves no joined video behind.
        assertFalse(File(folder, "Clip/video.mp4").exists())
    }

    @Test
    fun deleteDownloadStopsTheSegmentsOfAnHlsDownload() {
        start()
        pickFolder()
        server.serve("/s0.ts", ByteArray(1000), "video/mp2t")
        newHeld().use { held ->
            val intent = newDownload(listOf(server.url("/s0.ts"), heldUrl(held, "/s1.ts")), record("Clip", true, ""))
            val id = intent.getIntExtra("id", 0)
            val service = runService(intent)
            idleUntil("progress of the first segment") {
                // One of two segments done gives 50 percent.
                notifications.getNotification(id)?.extras?.getInt(Notification.EXTRA_PROGRESS) == 50
            }
            // Accepting the connection keeps the second segment's request open.
            val segment = held.accept()
            page.deleteDownload(id)
            // deleteDownload asks Android to start the service with a delete intent, and the test
            // delivers that intent to the running service.
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            // The segment's server fails: a segment still running would try it again at once.
            segment.use { it.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".toByteArray()) }
            held.soTimeout = 3_000
            // No new connection within 3 seconds shows that the cancelled segment did not try
            // again.
            assertThrows(SocketTimeoutException::class.java) { held.accept().close() }
            assertNull(page.getDownload(id))
        }
    }

    @Test
    fun recordsAreReadBackByIdPidAndAll() {
        start()
        val first = record("Film", true, "").put("id", 4)
        val second = record("Show", false, "").put("id", 5)
        // Records are written straight into the downloads preferences under download_ plus their
        // id.
        downloads.edit().putString("download_4", first.toString()).putString("download_5", second.toString()).commit()

        assertEquals(first.toString(), page.getDownload(4))
        assertNull(page.getDownload(6))
        assertEquals(second.toString(), page.getDownloadByPid("p-Show"))
        assertNull(page.getDownloadByPid("p-None"))
        val all = JSONArray(page.getDownloads())
        assertEquals(setOf(first.toString(), second.toString()), (0 until all.length()).map { all.getJSONObject(it).toString() }.toSet())
    }

    @Test
    fun openDownloadShowsAChooserAndDeleteDownloadUndoesARunningOne() {
        start()
        pickFolder()
        val video = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Movies/Film/video.mp4")
        downloads.edit().putString("download_9", record("Film", true, "").put("id", 9).put("mp4_dir", video.toString()).toString()).commit()
        page.openDownload(9)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(video, view.data)
        assertEquals("video/*", view.type)

        newHeld().use { held ->
            // The poster is missing and the film's server does not answer: the job keeps running.
            val intent = newDownload(listOf(heldUrl(held, "/other.mp4")), record("Other", true, server.url("/none.jpg")))
            val id = intent.getIntExtra("id", 0)
            val service = runService(intent)
            // The running job is taken from downloadJobs so its cancellation can be checked
            // afterwards.
            val job = service.get().downloadJobs[id]!!
            held.accept().use {
                // The job now waits for the film's size, and its progress is shown.
                assertEquals(100, notifications.getNotification(id)!!.extras.getInt(Notification.EXTRA_PROGRESS_MAX))

                page.deleteDownload(id)
                service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
                // Deleting a running job cancels it, clears its notification and removes its
                // record; its folder is removed later.
                assertTrue(job.isCancelled)
                assertNull(notifications.getNotification(id))
                assertNull(page.getDownload(id))
                idleUntil("the download's folder to be removed") { !File(folder, "Other").exists() }
            }
        }
    }

    @Test
    fun startRemovesStaleRecordsAndKeepsCompletedOnes() {
        // Both folders get a video, so the test can see which one start removes.
        for (name in listOf("Stale", "Done")) File(folder, "$name/video.mp4").apply { parentFile!!.mkdirs() }.writeText(name)
        // A directory named after id 8 in the app's external files, holding a segment file.
        val old = File(app.getExternalFilesDir(null), "8").apply { mkdirs() }
        File(old, "0.ts").writeText("old")
        fun stale(id: Int, title: String) = record(title, true, "").put("id", id).apply {
            getJSONObject("data").put("tree_uri", tree.toString()).put("title_dir", title)
        }
        val done = stale(9, "Done").apply { getJSONObject("status").put("completed", true).put("percentage", 100) }
        downloads.edit()
            .putString("download_7", stale(7, "Stale").toString())
            .putString("download_8", stale(8, "Old").apply { remove("version") }.toString())
            .putString("download_9", done.toString())
            .commit()
        // Posts a notification under id 7, so the test can check that start clears it along with
        // the record.
        app.getSystemService(NotificationManager::class.java).notify(7, Notification())

        // MainActivity starts only after all of this is seeded, so its startup cleanup sees it.
        start()
        idleUntil("the stale folder to be removed") { !File(folder, "Stale").exists() }
        assertNull(page.getDownload(7))
        assertNull(notifications.getNotification(7))
        assertNull(page.getDownload(8))
        assertFalse(old.exists())
        // The completed record and its files are left untouched.
        assertEquals(done.toString(), page.getDownload(9))
        assertTrue(File(folder, "Done/video.mp4").exists())
    }

    @Test
    fun appLocalRequestsAreAnsweredFromTheFolderAndStorageIsReported() {
        start()
        pickFolder()
        val poster = byteArrayOf(9, 8, 7, 6)
        File(folder, "Show/poster.png").apply { parentFile!!.mkdirs() }.writeBytes(poster)
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Movies/Show/poster.png")
        val webView = activity.findViewById<WebView>(R.id.webview)
        val request = object : WebResourceRequest {
            // An app.local URL carries the encoded document URI as its path, and the WebView
            // client answers it from the folder with the file's MIME type.
            override fun getUrl() = Uri.parse("https://app.local/" + Uri.encode(uri.toString()))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!
        assertEquals("image/png", response.mimeType)
        assertArrayEquals(poster, response.data.readBytes())

        // Registers 1000 total, 400 free and 300 available blocks. Used storage is total minus
        // available: 1000 - 300 = 700 blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300)
        File(app.getExternalFilesDir(null), "offline.html").writeBytes(ByteArray(1234))
        val storage = JSONObject(page.getStorage())
        val block = ShadowStatFs.BLOCK_SIZE.toLong()
        assertEquals(1000 * block, storage.getLong("totalStorage"))
        assertEquals(700 * block, storage.getLong("usedStorage"))
        assertEquals(300 * block, storage.getLong("availableStorage"))
        // storageInuseApp equals the 1234 bytes of offline.html, the only file this test writes to
        // the app's external files.
        assertEquals(1234L, storage.getLong("storageInuseApp"))
    }
}
