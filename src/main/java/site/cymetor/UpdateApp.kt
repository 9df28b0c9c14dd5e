/*
 * Downloads the file named by the "url" extra into update.apk under filesDir, on an IO coroutine.
 * It then switches to the main thread and either launches an ACTION_VIEW intent for the file as a
 * package archive or shows an error toast; it finishes in both cases. The file is exposed through
 * FileProvider under the authority packageName plus ".provider", with a read grant, because
 * another app cannot open the app's private files by path.
 */
package site.cymetor

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Started by MainActivity.updateApp with the extra "url": fetches that file into the app's files
 * and hands it to the package installer through the FileProvider of the manifest.
 */
class UpdateApp : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // toString() turns a missing extra into the text "null". URL() rejects that text for lack
        // of a protocol, the catch turns it into false, and the error toast is shown.
        val url = intent.getStringExtra("url").toString()
        val file = File(filesDir, "update.apk")

        // lifecycleScope cancels this coroutine if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            val ok = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 60000
                connection.connect()
                // Only a 200 response is written to disk. Any other status leaves an earlier
                // update.apk as it was and reports failure.
                val found = connection.responseCode == HttpURLConnection.HTTP_OK
                if (found) {
                    connection.inputStream.use { input ->
                        FileOutputStream(file).use { output -> input.copyTo(output) }
                    }
                }
                connection.disconnect()
                found
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            // Starting activities and showing toasts happen on the main thread. finish() runs in
            // both branches, so this screen never stays open.
            withContext(Dispatchers.Main) {
                if (ok) {
                    val uri = FileProvider.getUriForFile(this@UpdateApp, "$packageName.provider", file)
                    val install = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(install)
                } else {
                    Toast.makeText(this@UpdateApp, "Erro ao baixar a atualização", Toast.LENGTH_LONG).show()
                }
                finish()
            }
        }
    }
}
