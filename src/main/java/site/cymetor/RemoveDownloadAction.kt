/*
 * Deletes one named subdirectory inside a storage access framework tree, with the tree URI and
 * folder name read from a JSON payload and MainActivity supplying the context. Each failed check
 * logs under the DeleteDownload tag and returns, so the caller gets no result.
 */
package site.cymetor

import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import org.json.JSONObject

internal class RemoveDownloadAction(
    private val data: JSONObject,
    private val activity: MainActivity
) {

    fun execute() {
        try {
            // getString throws when a key is absent, and the catch below handles that. The blank
            // checks only reject empty or whitespace values.
            val treeUri = data.getString("tree_uri")
            val titleDir = data.getString("title_dir")

            if (treeUri.isNullOrBlank()) {
                Log.e("DeleteDownload", "tree_uri está nulo/vazio")
                return
            }

            if (titleDir.isNullOrBlank()) {
                Log.e("DeleteDownload", "title_dir está nulo/vazio")
                return
            }

            val rootUri = Uri.parse(treeUri)

            // Needs both read and write grants on this exact URI. If they are missing, it only
            // logs a warning and still tries to delete.
            val hasPersistedWritePermission = activity.contentResolver.persistedUriPermissions.any {
                (it.uri == rootUri) && it.isWritePermission && it.isReadPermission
            }

            if (!hasPersistedWritePermission) {
                Log.w("DeleteDownload", "Sem persisted permission para $rootUri")
            }

            val tree = DocumentFile.fromTreeUri(activity, rootUri)

            if (tree == null) {
                Log.e("DeleteDownload", "fromTreeUri retornou null para $rootUri")
                return
            }

            // findFile matches a direct child by display name only, not a nested path.
            val target = tree.findFile(titleDir)
            if (target == null) {
                Log.w("DeleteDownload", "Diretório não encontrado: $titleDir dentro de $rootUri")
                return
            }

            if (!target.isDirectory) {
                Log.w("DeleteDownload", "Encontrado, mas não é diretório: $titleDir")
                return
            }

            val ok = with(activity) { target.deleteRecursively() }
            // The boolean result is only logged, and nothing is returned to the caller.
            Log.i("DeleteDownload", "deleteRecursively() => $ok")

        } catch (t: Throwable) {
            // Catching Throwable means JSON, permission and provider failures all end here as a
            // log entry.
            Log.e("DeleteDownload", "Erro ao deletar", t)
        }
    }
}
