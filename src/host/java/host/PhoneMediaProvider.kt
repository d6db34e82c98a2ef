/*
 * Serves the files in the "phone-media" folder next to the app's files directory as content URIs.
 * query returns a row with name and size, or no rows for a missing file; openFile opens the file
 * read-only. Every item reports audio/wav, and writes change nothing.
 */
package host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/**
 * The phone's media library, as the system's sound picker hands its items to the app:
 * content://phone.media/<file> serves the files of one folder with their name and size.
 */
class PhoneMediaProvider : ContentProvider() {
    /**
     * Worked out again on each use from the attached context.
     */
    private val folder get() = File(context!!.filesDir.parentFile, "phone-media")

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = File(folder, uri.lastPathSegment!!)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            if (file.exists()) addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "audio/wav"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
