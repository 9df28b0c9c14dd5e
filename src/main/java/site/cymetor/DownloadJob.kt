/*
 * Runs one download job through the HLS path unless its "mp4" flag is true, then removes the id
 * from downloadJobs and stops the service once none remain.
 */
package site.cymetor

import org.json.JSONArray
import org.json.JSONObject

suspend fun DownloadService.runDownloadJob(download: JSONObject, src: JSONArray, id: Int) {
    if (!download.getBoolean("mp4")) {
        processHls(download, src)
    } else {
        processMp4(download, src)
    }
    println("process finalizado")
    downloadJobs.remove(id)
    if (downloadJobs.isEmpty()) {
        stopSelf()
    }
}
