// Stand-in for androidx.core's FileProvider, which no registry here serves: a ContentProvider that shares the files
// under the roots its paths XML names, as content://<authority>/<root name>/<path below the root>.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

open class FileProvider(private val resourceId: Int) : ContentProvider() {

    private val roots = HashMap<String, File>()
    private lateinit var authority: String

    /**
     * Unlike androidx, which throws when the provider is exported or does not grant URI
     * permissions, this stub checks neither.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        authority = info.authority
        val parser = context.resources.getXml(resourceId)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            val base = when (parser.name) {
                "files-path" -> context.filesDir
                "cache-path" -> context.cacheDir
                "external-files-path" -> context.getExternalFilesDir(null)
                "external-cache-path" -> context.externalCacheDir
                else -> null
            } ?: continue
            roots[parser.getAttributeValue(null, "name")] = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalFile
        }
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val root = roots[uri.pathSegments.firstOrNull()] ?: throw FileNotFoundException("No root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator)) throw SecurityException("$uri is outside its root")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun uriFor(file: File): Uri {
        val path = file.canonicalPath
        // Takes the first matching root in map order, while androidx picks the most specific
        // (longest) root.
        val (name, root) = roots.entries.firstOrNull { path.startsWith(it.value.path + File.separator) }
            ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
        val builder = Uri.Builder().scheme("content").authority(authority).appendPath(name)
        path.substring(root.path.length + 1).split(File.separatorChar).forEach { builder.appendPath(it) }
        return builder.build()
    }

    /**
     * Always null here; androidx derives a MIME type from the file extension.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? =
        throw UnsupportedOperationException("No queries")

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No updates")

    /**
     * androidx deletes the file and reports how many it removed; this stub throws.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No deletes")

    companion object {
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val client = context.contentResolver.acquireContentProviderClient(authority)
                ?: throw IllegalArgumentException("No provider for $authority")
            return client.use { (it.localContentProvider as FileProvider).uriFor(file) }
        }
    }
}
