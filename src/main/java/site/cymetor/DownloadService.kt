/*
 * Runs an Android foreground service that downloads videos described by records in the "downloads"
 * preferences and writes them into a folder granted through the storage access framework. Each
 * start intent carries a download id. startDownload merges the app's stored headers into that
 * record and reads the link list from src.txt. It then launches a coroutine that fetches posters
 * and hands the links to processMp4 or processHls. The MP4 path splits one file into byte ranges
 * fetched in parallel by downloadSegment, while the HLS path fetches numbered .ts files with
 * retries and joins them in order in convertDownload. Every progress step rewrites the record and
 * refreshes a notification keyed by the download id, and the service stops itself once
 * downloadJobs is empty.
 */
package site.cymetor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.documentfile.provider.DocumentFile

import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one coroutine job per download id in downloadJobs, and the public instance field lets
 * other code reach the running service, for example to call isDownloadActive; instance is set in
 * onCreate and cleared in onDestroy.
 */
class DownloadService : Service() {
    companion object {
        // instância atual do serviço, acessível de fora dele
        var instance: DownloadService? = null
    }
    // banco para salvar os dados de cada download
    lateinit var dbDownloads: SharedPreferences
    // dados do app, de onde vêm os headers das requisições
    private lateinit var dataApp: SharedPreferences

    /**
     * The IO dispatcher suits the blocking network and file work, and SupervisorJob keeps a
     * failure in one download's coroutine from cancelling the other downloads or the scope itself.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // mapeamento de downloads para consulta; jobs end on IO threads while the main thread adds others
    internal val downloadJobs: MutableMap<Int, Job> = ConcurrentHashMap()

    override fun onCreate() {
        super.onCreate()
        // Published on create, so instance is non-null only between onCreate and onDestroy.
        instance = this
    }

    /**
     * Runs for every start request, so createAlert and startForeground are called again each time,
     * before any download work begins.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createAlert()
        // The preferences are assigned here rather than in onCreate, so the lateinit fields exist
        // only after the first start command; downloadSegment and the processing methods depend on
        // that.
        dbDownloads = getSharedPreferences("downloads", MODE_PRIVATE)
        // para detalhes do app
        dataApp = getSharedPreferences("data_app", MODE_PRIVATE)

        if (intent != null && intent.hasExtra("id")) {
            // hasExtra was checked first, so the default 0 is never used; a missing action means
            // "start", and any other action string is ignored while the service stays sticky.
            val id = intent.getIntExtra("id", 0)
            val action = intent.getStringExtra("action") ?: "start"

            if (action == "start") {
                startDownload(id)
            } else if (action == "cancel") {
                cancelDownload(id)
            }
        } else {
            // Fecha o serviço se não houver id de download
            stopSelf()
            // Without an id there is nothing to run, so the service stops and asks not to be
            // recreated.
            return START_NOT_STICKY
        }

        // START_STICKY asks the system to recreate the service if it is killed while downloads
        // remain registered.
        return START_STICKY
    }

    /**
     * Removing an id that is absent does nothing, so calling this for an unknown or finished
     * download only checks whether the service should stop; stopSelf leads to onDestroy, which
     * cancels serviceScope.
     */
    private fun cancelDownload(id: Int) {
        downloadJobs[id]?.cancel()
        downloadJobs.remove(id)
        if (downloadJobs.isEmpty())
            stopSelf()
    }

    /**
     * Cancelling serviceScope here cancels every download coroutine that is still running, because
     * all of them are launched in that scope.
     */
    override fun onDestroy() {
        Log.e("DownloadService", "Serviço foi destruído!")
        super.onDestroy()
        serviceScope.cancel() // Cancela todas as corrotinas
        instance = null
    }

    fun isDownloadActive(id: Int): Boolean {
        // False both for an unknown id and for a job that has been removed or has finished; true
        // only while a registered job is still active.
        return downloadJobs[id]?.isActive == true
    }

    /**
     * Runs on the thread that delivered the start command and does the record, folder and src.txt
     * work synchronously; only the downloads themselves move to serviceScope, and a missing folder
     * or file throws straight out of this method.
     */
    private fun startDownload(id: Int) {
        // se já existe pode retornar, via cancelar antes de repetir
        if (downloadJobs.contains(id)) return

        // A missing record falls back to "{}", and the getJSONObject("data") call below then
        // throws because that object has no data key.
        var download: JSONObject
        // pega do banco de download os dados
        dbDownloads.getString("download_$id", "{}").let {
            download = JSONObject(it!!)
        }

        // pega os headers do banco de dados do app
        val heads = JSONObject(dataApp.getString("headers", "{}") ?: "{}")
        // atualiza em memoria
        download.put("headers", heads)

        // data carries tree_uri, title_dir, title, quality, lang, the episode object and the
        // poster URLs that the other methods read.
        val data = download.getJSONObject("data")

        // os headers ficam fora do log
        println(JSONObject(download.toString()).apply { remove("headers") })


        // salva alteracoes no banco de dados
        val editor = dbDownloads.edit()
        // The saved record now contains the headers. processHls and processMp4 remove them when
        // the download completes.
        editor.putString("download_$id", download.toString())
        // apply queues the write in the background, so the record with headers is in memory at
        // once even before it reaches disk.
        editor.apply()

        // atualiza notificacao com dados do banco de dados
        updateNotification(download)

        // Criar uma referência para a pasta do conteudo
        val rootDirectory = DocumentFile.fromTreeUri(this, Uri.parse(data.getString("tree_uri")))
            ?: throw IllegalStateException("Sem permissão")
        // The title folder is found by display name inside the granted tree; every later method
        // repeats this same lookup from tree_uri and title_dir.
        val directory = rootDirectory.findFile(data.getString("title_dir"))
            ?: throw IllegalStateException("Pasta não encontrada")

        // Reabrir o arquivo src.txt para leitura
        val srcFile = directory.findFile("src.txt")
            ?: throw IllegalStateException("src.txt não encontrado")
        // src.txt holds a JSON array of links; a null stream becomes an empty string, which
        // JSONArray rejects with an exception.
        val inputStream = contentResolver.openInputStream(srcFile.uri)
        val jsonString = inputStream?.bufferedReader().use { it?.readText() } ?: ""
        val array = JSONArray(jsonString)

        // apos ler os links podemos deletar o arquivo de links
        srcFile.delete()

        // cria um trabalho no escopo para executar o download e gerenciar
        val job = serviceScope.launch {
            // faz download das imagens da serie e episodio e salva o caminho na variavel de
            // conteudo data. Off the main thread, so the record and the notification get
            // poster_path with the first progress.
            imagesDownloadJob(download)
            // direciona para processar HLS ou MP4
            if (array.optString(0).contains(".mp4"))
                // The choice rests on the first link only: if it contains ".mp4" the whole
                // download is one MP4 file, otherwise every entry is treated as an HLS segment; an
                // empty array gives optString an empty string and so takes the HLS path.
                processMp4(download, array)
            else
                processHls(download, array)
            // Runs once processing returns, including after an early return on failure, so a
            // finished or failed job frees its id and the last one stops the service.
            downloadJobs.remove(id)
            if (downloadJobs.isEmpty())
                stopSelf()
        }
        // Registered after launch; the contains check at the top of startDownload refuses a second
        // start for this id until the entry is removed.
        downloadJobs[id] = job
    }

    /**
     * Returns the decoded bitmap through the inner return; null comes back when the stream cannot
     * be opened, when decoding yields nothing, or when parsing or opening throws.
     */
    private fun loadBitmapFromUri(uriString: String): Bitmap? {
        return try {
            val uri = Uri.parse(uriString)
            contentResolver.openInputStream(uri)?.use { inputStream ->
                return BitmapFactory.decodeStream(inputStream)
            }
            // Reached only when openInputStream returned null, since a successful use block has
            // already returned.
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Called from the main thread in startDownload and from IO coroutines during progress, so it
     * reads everything from the passed record and catches all errors to keep callers running; the
     * notification id is the download id, so each download replaces its own entry.
     */
    fun updateNotification(download: JSONObject) {
        val data = download.getJSONObject("data")
        val status = download.getJSONObject("status")
        val episode = data.getJSONObject("episode")

        try {
            // Cria o layout personalizado (RemoteViews)
            val remoteView = RemoteViews(packageName, R.layout.notify_download)

            // Movies show only the title, while episodes append season and episode, for example
            // title "Show", season 2 and episode 5 give "Show - 2x5".
            if (download.getBoolean("movie"))
                remoteView.setTextViewText(R.id.notification_title, data.getString("title"))
            else
                remoteView.setTextViewText(
                    R.id.notification_title,
                    "${data.getString("title")} - ${
                        episode.getString("season_num")
                    }x${
                        episode.getString("episode_num")
                    }"
                )

            // The completed flag selects the message here and also the builder below.
            if (!status.getBoolean("completed"))
                remoteView.setTextViewText(
                    R.id.notification_message,
                    "Download em andamento..."
                )
            else
                remoteView.setTextViewText(
                    R.id.notification_message,
                    "Download concluido"
                )

            remoteView.setTextViewText(
                R.id.notification_message_quality,
                "${data.getString("quality")} - ${data.getString("lang")}"
            )

            // A poster that could not be fetched leaves no poster_path: the path is then empty and
            // the notification has no image.
            val posterPath = data.optString("poster_path")
            // A null bitmap clears the image view instead of failing.
            val bitmap = loadBitmapFromUri(posterPath)
            remoteView.setImageViewBitmap(
                R.id.notification_icon,
                bitmap
            )

            // Constrói a notificação
            val notification = if (!status.getBoolean("completed")) {
                // While running, the bar uses a maximum of 100 with the stored percentage, and
                // setOnlyAlertOnce keeps the many progress reposts from alerting again.
                NotificationCompat.Builder(this, "channel_downloads")
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)  // Ícone pequeno
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle()) // Estilo aprimorado
                    .setCustomContentView(remoteView) // Aplicar layout customizado
                    .setProgress(100, status.getInt("percentage"), false) // Barra de progresso
                    .setOngoing(false)
                    .setOnlyAlertOnce(true)
                    .build()
            } else {
                // The completed form drops the progress bar and the alert-once flag.
                NotificationCompat.Builder(this, "channel_downloads")
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)  // Ícone pequeno
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle()) // Estilo aprimorado
                    .setCustomContentView(remoteView) // Aplicar layout customizado
                    .setOngoing(false)
                    .build()
            }

            // Envia a notificação usando NotificationManagerCompat
            NotificationManagerCompat.from(this)
                .notify(
                    download.getInt("id"),
                    notification
                )
        } catch (e: Exception) {
            e.printStackTrace()  // Capturar erros para depuração
        }
    }

    /**
     * Creates two channels on API 26 and later: channel_downloads for the per-download
     * notifications and service_download for the foreground one, then promotes the service with
     * notification id 1.
     */
    private fun createAlert() {
        // Cria o canal de notificação (necessário no Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "channel_downloads",
                "test",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // Cria o canal para serviço em segundo plano
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "service_download"
            val channel = NotificationChannel(
                channelId,
                "Meu Serviço",
                NotificationManager.IMPORTANCE_LOW
            )
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

        // Cria a notificação para manter o serviço rodando
        val notification: Notification = NotificationCompat.Builder(this, "service_download")
            .setContentTitle("Download em andamento...")
            .setContentText("Seu app continua funcionando em segundo plano.")
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .build()

        // Inicia o serviço em segundo plano (foreground)
        startForeground(1, notification)
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Learns the size with a HEAD request, fills the file with zeros to that size, then fetches
     * numSegments byte ranges concurrently into their own offsets; it returns true only when the
     * summed segment counts reach the total, and on any other outcome appends the last message to
     * logFile and returns false.
     */
    private suspend fun downloadFileMp4(
        url: String,
        file: DocumentFile,
        logFile: DocumentFile,
        download: JSONObject,
        numSegments: Int = 5
    ): Boolean {
        val id = download.getInt("id")
        val status = download.getJSONObject("status")
        val headers = download.getJSONObject("headers")
        // Shared by all segment coroutines, so the message logged on failure is whichever one was
        // written last.
        val lastLog = AtomicReference("Error")
        try {
            // Descobrir o tamanho total via HEAD request
            val headConn = (URL(url).openConnection() as HttpURLConnection).apply {
                headers.keys().forEach { key ->
                    setRequestProperty(key, headers.getString(key))
                }
                connectTimeout = 20_000
                readTimeout = 20_000
                requestMethod = "HEAD"
                connect()
            }
            // The header value is preferred; contentLengthLong is the fallback and is -1 when the
            // length is unknown, which the check below rejects.
            val totalLength = headConn.getHeaderField("Content-Length")
                ?.toLongOrNull() ?: headConn.contentLengthLong
            // The HEAD connection is closed before the body requests so it does not stay open
            // during the download.
            headConn.disconnect()

            if (totalLength <= 0) {
                lastLog.set("Não foi possível obter tamanho do arquivo")
                throw Exception(lastLog.get())
            }

            // Pré-alocar arquivo do tamanho certo
            contentResolver.openOutputStream(file.uri, "w")?.use { out ->
                val zero = ByteArray(8192)
                var written = 0L
                while (written < totalLength) {
                    // Writes in chunks no larger than the zero buffer, for example a length of
                    // 20000 is written as 8192, 8192 and 3616 bytes; the full-length file lets
                    // each segment write at its absolute offset later.
                    val toWrite = minOf(zero.size.toLong(), totalLength - written).toInt()
                    out.write(zero, 0, toWrite)
                    written += toWrite
                }
            }

            // Preparar segmentos
            val downloadedBytes = LongArray(numSegments) { 0L }
            // Holds the last percentage reported, shared by all segments so a value already
            // reported by one segment is not saved again by another.
            val lastPercent = AtomicInteger()

            // Integer division leaves the remainder for the last segment.
            val segmentSize = totalLength / numSegments

            // coroutineScope returns only after every segment finishes; when one segment throws
            // after its retries, the others are cancelled and the exception reaches the general
            // catch below.
            coroutineScope {
                for (i in 0 until numSegments) {
                    val start = i * segmentSize
                    // For 1003 bytes and 5 segments the size is 200 and the inclusive ranges are
                    // 0-199, 200-399, 400-599, 600-799 and 800-1002.
                    val end = if (i == numSegments - 1) totalLength - 1 else (start + segmentSize - 1)
                    launch {
                        downloadSegment(
                            url,
                            lastLog,
                            headers,
                            this@DownloadService,
                            file,
                            downloadedBytes,
                            totalLength,
                            lastPercent,
                            status,
                            download,
                            id,
                            i,
                            start,
                            end
                        )
                    }
                }
            }

            // Verificando
            val totalDownloaded = downloadedBytes.sum()
            // The counts are bytes received per segment, so a full download sums to exactly the
            // total.
            if (totalDownloaded >= totalLength) {
                return true
            } else {
                lastLog.set("Download incompleto: $totalDownloaded / $totalLength")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled download is neither logged nor reported
            // as a failure.
            throw e
        } catch (e: Exception) {
            lastLog.set("Erro geral: ${e.message}")
            e.printStackTrace()
        }

        // Mode "wa" appends, so this final message follows any entries already in the log file.
        contentResolver.openOutputStream(logFile.uri, "wa")?.bufferedWriter(
            Charsets.UTF_8
        )?.use { writer ->
            writer.write("${lastLog.get()}\n")
        }
        return false
    }

    /**
     * Downloads each link to _temp as "<index>.ts" with at most maxWorkers in flight, updates
     * progress under a mutex, waits for all of them, and only when every segment succeeded joins
     * them with convertDownload and marks the record completed.
     */
    internal suspend fun processHls(download: JSONObject, src: JSONArray) {
        val maxWorkers = 8
        val id = download.getInt("id")
        val data = download.getJSONObject("data")
        val status = download.getJSONObject("status")
        // faz download dos arquivos .ts do series em formato .ts
        val rootDirectory = DocumentFile.fromTreeUri(this, Uri.parse(data.getString("tree_uri")))
            ?: throw IllegalStateException("Sem permissão")
        val directory = rootDirectory.findFile(data.getString("title_dir"))
            ?: throw IllegalStateException("Pasta não encontrada")

        // Criar subdiretório temporário
        val subDir = directory.findFile("_temp") ?: directory.createDirectory("_temp")!!

        // limpa o diretorio _temp de arquivos antigos
        subDir.listFiles().forEach { file ->
            if (file.isFile) {
                // Only files are removed, so leftovers from an earlier run cannot be picked up by
                // the join step; subfolders are left alone.
                file.delete()
            }
        }

        // Variaveis para logs
        val totalFiles = src.length()
        var completedFiles = 0
        directory.findFile("log.txt")?.delete()
        // Deleting first means the log holds only this run's entries.
        val logFile = directory.createFile("text/plain", "log.txt")!!

        // Executar as atualizações usando corrotinas e paralelismo
        val semaphore = Semaphore(maxWorkers)
        val deferredList = mutableListOf<Deferred<Any>>()
        // The mutex makes the counter increment, the percentage and the saved record change
        // together for one segment at a time.
        val progressMutex = Mutex() // Mutex para proteger a atualização do percentual
        for (i in 0 until totalFiles) {
            val url = src.getString(i)
            println("URL $i: $url")
            // Suspends the loop itself once eight downloads are running, so, for example, the
            // ninth URL is not started until one of the first eight releases its permit in the
            // finally below.
            semaphore.acquire()
            // Started as children of the calling job, so cancelling the download stops them too.
            val deferred = CoroutineScope(coroutineContext).async(Dispatchers.IO) {
                try {
                    // cada segmento vira um arquivo numerado para a concatenacao em ordem
                    val segmentFile = subDir.createFile("video/mp2t", "$i.ts")!!
                    // A segment that failed every retry is not counted, and the video is not joined.
                    if (downloadFileHls(url, segmentFile, logFile, download) != "OK") return@async false
                    progressMutex.withLock {
                        // Checked under the lock so a cancelled download does not save progress or
                        // repost its notification after cancellation.
                        ensureActive()
                        // Percentage is integer progress, for example the third of 8 files gives 3
                        // * 100 / 8 = 37.
                        completedFiles++
                        status.put("percentage", completedFiles * 100 / totalFiles)
                        val edit = dbDownloads.edit()
                        edit.putString("download_$id", download.toString())
                        edit.apply()
                        updateNotification(download)
                    }
                    true
                } finally {
                    // Released in finally so that a failing or cancelled segment still frees its
                    // permit and the loop can continue.
                    semaphore.release()
                }
            }
            deferredList.add(deferred)
        }
        try {
            println("Aguardando finalizar os downloads")
            deferredList.onEach {
                println(it)
            }
            // A false result means a segment used up its retries; the method then returns without
            // joining, leaving the segments in _temp and the record uncompleted.
            if (deferredList.awaitAll().contains(false)) {
                println("Download falhou")
                return
            }


            // Após baixar todos os arquivos .ts, concatenar em ordem
            val isConvertedDownload = convertDownload(download)
            if (isConvertedDownload)
                println("convert ok")
            else {
                println("convert errorrr")
                return
            }

            // Atualizar o status e salvar o JSON
            download.remove("headers")
            // Set to 100 explicitly because the last progress step may not reach exactly 100.
            status.put("percentage", 100)
            status.put("completed", true)
            // Salva no shared preferences
            val edit = dbDownloads.edit()
            edit.putString("download_$id", download.toString())
            edit.apply()
            // atualiza notificacao de download
            updateNotification(download)
        } catch (e: CancellationException) {
            // The cancellation is caught here, so processHls returns normally and the launching
            // coroutine goes on to remove the id.
            println("Downloads cancelados")
        }
    }

    /**
     * Uses only the first link: it downloads into _temp/download.mp4 through downloadFileMp4,
     * copies the result to video.mp4 in the title folder and marks the record completed; on
     * cancellation the stored record is removed, whereas processHls keeps it.
     */
    internal suspend fun processMp4(download: JSONObject, src: JSONArray) {
        val id = download.getInt("id")
        try {
            val data = download.getJSONObject("data")
            val status = download.getJSONObject("status")

            // localiza a pasta do conteudo
            val rootDirectory = DocumentFile.fromTreeUri(this, Uri.parse(data.getString("tree_uri")))
                ?: throw IllegalStateException("Sem permissão")
            val directory = rootDirectory.findFile(data.getString("title_dir"))
                ?: throw IllegalStateException("Pasta não encontrada")

            // Criar subdiretório temporário
            val subDir = directory.findFile("_temp") ?: directory.createDirectory("_temp")!!

            // limpa o diretorio _temp de arquivos antigos
            subDir.listFiles().forEach { file ->
                if (file.isFile) {
                    file.delete()
                }
            }

            // Variaveis para logs
            val url = src.get(0).toString()
            val file = subDir.findFile("download.mp4")?.apply { delete() }
                ?: subDir.createFile("video/mp4", "download.mp4")!!
            directory.findFile("log.txt")?.delete()
            // Recreated for each run so the log reflects only this attempt.
            val logFile = directory.createFile("text/plain", "log.txt")!!

            // Executar as atualizações usando corrotinas e paralelismo
            val result = downloadFileMp4(
                url,
                file,
                logFile,
                download,
            )
            // On failure the method returns before the completion steps, so the record keeps its
            // last percentage and the notification stays in its running form.
            if (!result) {
                println("Download falhou")
                return
            } else {
                println("Download concluído!")

                // Salvar video.mp4 no diretorio principal
                val videoFile = directory.createFile("video/mp4", "video.mp4")!!
                // mp4_dir holds the Uri string of the final file, the same key that
                // convertDownload fills for HLS downloads.
                download.put("mp4_dir", videoFile.uri.toString())
                contentResolver.openInputStream(file.uri)?.use { input ->
                    contentResolver.openOutputStream(videoFile.uri, "w")?.use { output ->
                        input.copyTo(output)
                    }
                }
                with(NotificationManagerCompat.from(this)) {
                    // The running notification is removed here, and updateNotification below posts
                    // it again in its completed form under the same id.
                    cancel(id)
                }

                file.delete()
                // Removes the temporary folder after its only file has been deleted.
                subDir.delete()
            }


            // Atualizar o status e salvar o JSON
            download.remove("headers")
            status.put("percentage", 100)
            status.put("completed", true)
            // Salva no shared preferences
            val edit = dbDownloads.edit()
            edit.putString("download_$id", download.toString())
            edit.apply()
            // atualiza notificacao de download
            updateNotification(download)
        } catch (e: CancellationException) {
            println("Download cancelado")
            // limpar sharedpfreferences
            val edit = dbDownloads.edit()
            edit.remove("download_$id")
            // Removing the key drops the download's stored record entirely.
            edit.apply()
        }

    }

    // retorna "OK" se deu certo ou a mensagem do ultimo erro
    internal suspend fun downloadFileHls(
        url: String,
        file: DocumentFile,
        logFile: DocumentFile,
        download: JSONObject
    ): String {
        // Uses the merged headers that startDownload stored in the record.
        val headers = download.getJSONObject("headers")
        var sucessoLog = "Error"


        // tentar baixar o arquivo 30 vezes antes de desistir
        val maxRetries = 30

        // Makes up to 30 attempts; cancellation is checked before each one, a non-200 reply
        // retries at once, and an exception waits 3 seconds before the next attempt.
        for (attempt in 1..maxRetries) {
            coroutineContext.ensureActive()
            var connection: HttpURLConnection? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 30000  // Timeout de conexão
                connection.readTimeout = 60000     // Timeout de leitura
                headers.keys().forEach { key ->
                    connection.setRequestProperty(
                        key,
                        headers.getString(key)
                    )
                }
                connection.connect()

                // Only 200 counts as success, so a 206 or an error code leads to another attempt.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // Usando ContentResolver para salvar o arquivo no SAF
                    val outputStream: OutputStream? =
                        contentResolver.openOutputStream(file.uri, "w")
                    // A file that cannot be opened returns at once without retrying, and
                    // processHls treats the message as a failure.
                    if (outputStream != null) {
                        outputStream.use { output ->
                            connection.inputStream.use { inputStream ->
                                inputStream.copyTo(output)
                            }
                        }
                        sucessoLog = "Downloaded and saved to ${file.uri}"
                        appendLog(logFile, sucessoLog)
                        println(sucessoLog)
                        return "OK"
                    } else {
                        sucessoLog = "Falha ao abrir OutputStream para ${file.uri}"
                        appendLog(logFile, sucessoLog)
                        return sucessoLog
                    }
                } else {
                    sucessoLog =
                        "Failed to download: ${file.uri} ${url} with response code ${connection.responseCode}"
                    println(sucessoLog)
                }
            } catch (e: Exception) {
                sucessoLog = "Error downloading file: ${file.uri} ${e.message}"
                e.printStackTrace()
                println(sucessoLog)
                // delay can throw on cancellation; finally still closes the connection and writes
                // the log before the exception leaves the method.
                delay(3000)
            } finally {
                connection?.disconnect() // Garante que a conexão será fechada, mesmo se houver exceção
                // Runs after every attempt, so each failed attempt leaves its message in the log
                // file.
                appendLog(logFile, sucessoLog)
            }
        }
        // After the last failed attempt the final message is returned, and callers take anything
        // other than "OK" as failure.
        return sucessoLog
    }

    private fun appendLog(logFile: DocumentFile, text: String) {
        try {
            // Mode "wa" appends each line; errors are only printed so logging can never stop a
            // download.
            contentResolver.openOutputStream(logFile.uri, "wa")?.bufferedWriter(Charsets.UTF_8)
                ?.use { writer ->
                    writer.write(text)
                    writer.newLine()
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Joins the numbered .ts files in _temp into video.mp4 in the title folder and then deletes
     * the segments and the folder; any failure, including a missing _temp, is caught and reported
     * as false.
     */
    private fun convertDownload(download: JSONObject): Boolean {
        try {
            val data = download.getJSONObject("data")
            // localiza a pasta do conteudo
            val rootDirectory = DocumentFile.fromTreeUri(this, Uri.parse(data.getString("tree_uri")))
                ?: throw IllegalStateException("Sem permissão")
            val directory = rootDirectory.findFile(data.getString("title_dir"))
                ?: throw IllegalStateException("Pasta não encontrada")

            // The assertion throws when _temp is missing, which the catch below turns into a false
            // result.
            val subDir = directory.findFile("_temp")!!
            directory.findFile("video.mp4")?.delete()
            // Any earlier video.mp4 is deleted first so the new file takes that name.
            val file = directory.createFile("video/mp4", "video.mp4")!!
            download.put("mp4_dir", file.uri.toString())

            // ordena os segmentos pelo numero do nome
            val files =
                subDir.listFiles().sortedBy { it.name?.substringBefore('.')?.toIntOrNull() }

            // Sorting by the number before the dot puts "10.ts" after "9.ts" instead of after
            // "1.ts"; a name without a numeric prefix gets a null key, which sorts before the
            // numbered files.
            contentResolver.openOutputStream(file.uri, "w")?.use { outputStream ->
                files.forEach { file ->
                    contentResolver.openInputStream(file.uri)?.use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            }

            // The segments are deleted only after the output stream has closed, so a failed copy
            // leaves them for another run.
            subDir.listFiles().forEach {
                it.delete()
            }
            subDir.delete()
            println("Concatenação concluída: ${file.uri}")


            with(NotificationManagerCompat.from(this)) {
                cancel(download.getInt("id"))
            }
            // The record is not marked completed yet, so this repost shows the running form;
            // processHls posts the completed form after saving.
            updateNotification(download)
            return true
        } catch (e: Exception) {
            println("Erro ao concatenar arquivos .ts: ${e.message}")
            e.printStackTrace()
        }
        return false
    }

    /**
     * Fetches the series poster and, for episodes, the episode poster into the title folder and
     * stores each saved file's Uri as poster_path; each fetch catches its own errors, so a missing
     * image never stops the download, and these requests send none of the stored headers.
     */
    internal fun imagesDownload(download: JSONObject) {
        val data = download.getJSONObject("data")
        val episode = data.getJSONObject("episode")
        try {
            val url = URL(data.getString("poster"))
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000

            connection.connect()

            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // Detectar o tipo MIME para determinar a extensão do arquivo
                val mimeType = connection.contentType
                // Matches by substring, so a type such as "image/jpeg; charset=binary" still gives
                // jpg; any type not listed falls back to png.
                val extension = if (mimeType.contains("image/png")) {
                    "png"
                } else if (mimeType.contains("image/jpeg")) {
                    "jpg"
                } else if (mimeType.contains("image/webp")) {
                    "webp"
                } else {
                    "png"
                }

                // getString throws when folder_dir is missing, and the catch below then abandons
                // the series poster.
                println(data.getString("folder_dir"))

                val rootDirectory =
                    DocumentFile.fromTreeUri(this, Uri.parse(data.getString("tree_uri")))!!
                val directory = rootDirectory.findFile(data.getString("title_dir"))!!

                // A previous poster with the same name is removed before the new file is created.
                val arquivo = directory.findFile("poster.$extension")
                if (arquivo != null)
                    arquivo.delete()

                val file = directory.createFile(mimeType, "poster.$extension")!!
                connection.inputStream.use { inputStream ->
                    contentResolver.openOutputStream(file.uri, "w")?.use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                println("Downloaded and saved to ${file.uri}")
                // Stored on data, where updateNotification reads poster_path for the notification
                // image.
                data.put("poster_path", file.uri.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            println("Erro ao baixar imagem: ${e.javaClass.name} - ${e.message}")
        }

        // Movies have no episode image, so only series entries fetch the second poster.
        if (!download.getBoolean("movie")) {
            try {
                val url = URL(episode.getString("poster"))
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                connection.connect()

                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // Detectar o tipo MIME para determinar a extensão do arquivo
                    val mimeType = connection.contentType
                    val extension = if (mimeType.contains("image/png")) {
                        "png"
                    } else if (mimeType.contains("image/jpeg")) {
                        "jpg"
                    } else if (mimeType.contains("image/webp")) {
                        "webp"
                    } else {
                        "png"
                    }

                    val rootDirectory =
                        DocumentFile.fromTreeUri(this, Uri.parse(data.getString("tree_uri")))!!
                    val directory = rootDirectory.findFile(data.getString("title_dir"))!!

                    val arquivo = directory.findFile("poster_episode.$extension")
                    if (arquivo != null)
                        arquivo.delete()

                    val file = directory.createFile(mimeType, "poster_episode.$extension")!!
                    connection.inputStream.use { inputStream ->
                        contentResolver.openOutputStream(file.uri, "w")?.use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                    println("Downloaded and saved to ${file.uri}")
                    // Stored on the episode object rather than on data, keeping the two posters
                    // apart.
                    episode.put("poster_path", file.uri.toString())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                println("Erro ao baixar imagem episodio: ${e.javaClass.name} - ${e.message}")
            }
        }
    }
}

// baixa um intervalo do arquivo, retomando de onde parou em ate 5 tentativas
internal suspend fun downloadSegment(
    url: String,
    lastLog: AtomicReference<String>,
    headers: JSONObject,
    service: DownloadService,
    file: DocumentFile,
    downloadedBytes: LongArray,
    totalLength: Long,
    lastPercent: AtomicInteger,
    status: JSONObject,
    download: JSONObject,
    id: Int,
    index: Int,
    start: Long,
    end: Long
) {
    // One attempt is the first request plus up to four resumptions.
    val maxRetries = 5
    var attempts = 0
    // Counts only this segment's bytes and persists across attempts, so a retry resumes rather
    // than restarting.
    var downloaded = 0L // bytes já baixados neste segmento

    while (attempts < maxRetries) {
        attempts++
        coroutineContext.ensureActive()
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            headers.keys().forEach { key ->
                conn.setRequestProperty(key, headers.getString(key))
            }
            // The range starts past bytes already written, for example a segment of 200-399 that
            // failed after 150 bytes asks for bytes=350-399.
            conn.setRequestProperty("Range", "bytes=${start + downloaded}-$end")
            conn.requestMethod = "GET"
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            conn.connect()

            // Both partial and full replies are accepted; any other code counts as a failed
            // attempt.
            if (conn.responseCode != 206 && conn.responseCode != 200) {
                throw Exception("Erro HTTP ${conn.responseCode}")
            }

            conn.inputStream.buffered().use { input ->
                service.contentResolver.openFileDescriptor(file.uri, "rw")?.use { pfd ->
                    val out = FileOutputStream(pfd.fileDescriptor)
                    // Opened "rw" and positioned at the absolute offset, so each segment writes
                    // into its own part of the file written by downloadFileMp4 without truncating
                    // the rest.
                    out.channel.position(start + downloaded)
                    val buf = ByteArray(256 * 1024)
                    var len: Int
                    while (input.read(buf).also { len = it } != -1) {
                        coroutineContext.ensureActive()
                        out.write(buf, 0, len)
                        downloaded += len
                        downloadedBytes[index] = downloaded

                        // Progress covers all segments, for example 375 of 1000 bytes gives 37,
                        // and the record and notification are updated only when that whole number
                        // changes.
                        val total = downloadedBytes.sum()
                        val percent = (total * 100 / totalLength).toInt()
                        if (percent != lastPercent.get()) {
                            lastPercent.set(percent)
                            status.put("percentage", percent)
                            val edit = service.dbDownloads.edit()
                            edit.putString("download_$id", download.toString())
                            edit.apply()
                            service.updateNotification(download)
                        }
                    }
                    out.flush()
                }
            }
            conn.disconnect()
            // Returns after the stream ends, which ends this segment's loop.
            return
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            lastLog.set("Segmento $index falhou: ${e.message}, tentativa $attempts")
            if (attempts >= maxRetries) {
                // After the fifth failed attempt the exception is rethrown, failing the
                // coroutineScope in downloadFileMp4 and cancelling the other segments.
                throw e
            }
            // Waits 3 seconds between attempts; cancellation during this wait ends the segment.
            delay(3000)
        }
    }
}
