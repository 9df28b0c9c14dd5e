/*
 * Starts an image download by passing the job unchanged to imagesDownload.
 */
package site.cymetor

import org.json.JSONObject

suspend fun DownloadService.imagesDownloadJob(download: JSONObject) {
    imagesDownload(download)
}
