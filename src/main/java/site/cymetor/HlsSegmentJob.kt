/*
 * Downloads one HLS segment into "<index>.ts" in the temp folder. Under a shared mutex, it then
 * updates the stored percentage, saves the download JSON and refreshes the notification. Every
 * run, whether it succeeds, fails or is cancelled, adds one to totalDownloads and releases one
 * semaphore permit. This assumes a permit was taken before it started.
 */
package site.cymetor

import androidx.documentfile.provider.DocumentFile

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

private suspend fun CoroutineScope.hlsSegmentJob(
    index: Int,
    tempFolder: DocumentFile,
    service: DownloadService,
    urlFile: String?,
    logFile: DocumentFile,
    download: JSONObject,
    progressMutex: Mutex,
    totalDownloads: AtomicInteger,
    semaphore: Semaphore,
    totalLength: Int,
    status: JSONObject,
    id: Int
) {
    try {
        ensureActive()
        var tsFile = tempFolder.findFile("$index.ts")

        // A file left by an earlier attempt is deleted, so the segment is written from scratch.
        if (tsFile != null) {
            tsFile.delete()
        }
        tsFile = tempFolder.createFile("video/MP2T", "$index.ts")!!

        println("Iniciando download ts${index}")
        val success = service.downloadFileHls(urlFile!!, tsFile, logFile, download)
        // A result other than "OK" is only logged, and the segment still counts toward progress.
        if (success == "OK") {
            println("ts $index ok ${download.getInt("id")}")
        }  else {
            println("ts $index ERRORRRR")
        }

        progressMutex.withLock {
            ensureActive()
            // This reads the count before this segment's own increment in finally. For example, 49
            // done of 100 gives 49. Values of 98 or more are not written.
            val percentage = totalDownloads.get().toFloat() / totalLength * 100f
            if (percentage < 98)
                status.put("percentage", percentage)
            with(service.dbDownloads.edit()) {
                putString("download_${id}", download.toString())
                apply()
            }
            service.updateNotification(download)
        }
    } catch (e: CancellationException) {
        println("cancelamentooo")
        with(service.dbDownloads.edit()) {
            remove("download_${id}")
            apply()
        }
        throw e
    } finally {
        totalDownloads.incrementAndGet()
        semaphore.release()
    }
}
