// Stand-in for androidx.core's FileProvider, which no registry here serves: only what this app
// calls, mapping files under the cache-path roots of the provider's paths meta-data to content URIs.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileNotFoundException

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /**
     * Opens read-only whatever the mode, unlike androidx.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val root = roots(context!!, uri.authority!!)[uri.pathSegments.firstOrNull()]
            ?: throw FileNotFoundException("No root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.path + "/")) throw FileNotFoundException("Outside its root: $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Null here; androidx returns a cursor with the display name and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    /**
     * Null here; androidx gives a MIME type from the extension.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                if (path.startsWith(root.path + "/")) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.substring(root.path.length + 1), "/"))
                        .build()
                }
            }
            throw IllegalArgumentException("No configured root covers $file")
        }

        /** The cache-path roots, by name, that the provider's paths meta-data sets out. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            // Only cache-path entries count here; androidx also reads files-path, external-path
            // and other root tags.
            val parser = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No FileProvider with paths for $authority")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "cache-path") {
                    roots[parser.getAttributeValue(null, "name")] =
                        File(context.cacheDir, parser.getAttributeValue(null, "path") ?: "").canonicalFile
                }
            }
            return roots
        }
    }
}
