/*
 * Downloads one resource as a set of byte ranges at the same time on the IO dispatcher. Each range
 * goes through downloadSegment with the shared progress, log and status objects, and the function
 * returns once every range has finished.
 */
package site.cymetor

import androidx.documentfile.provider.DocumentFile

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import org.json.JSONObject

private suspend fun CoroutineScope.downloadSegments(
    numSegments: Int,
    segmentSize: Long,
    totalSize: Long,
    url: String,
    lastLog: AtomicReference<String>,
    headers: JSONObject,
    service: DownloadService,
    file: DocumentFile,
    progressMap: LongArray,
    lastProgress: AtomicInteger,
    status: JSONObject,
    download: JSONObject,
    id: Int
) {
    val segments = List(numSegments) { i ->
        val start = i * segmentSize
        // The last range runs to totalSize - 1 so it takes any remainder. For example, segmentSize
        // 3, numSegments 3 and totalSize 10 give 0-2, 3-5 and 6-9.
        val end = if (i == numSegments - 1) totalSize - 1 else (start + segmentSize - 1)

        async(Dispatchers.IO) {
            downloadSegment(url, lastLog, headers, service, file, progressMap, totalSize, lastProgress, status, download, id, i, start, end)
        }
    }
    // awaitAll fails as soon as any range throws, so one failed range fails the whole call.
    segments.awaitAll()
}
