package co.jalnolia.focusmeter

import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Utility class for audio file access in scoped storage environment.
 * Provides permission checking, URI validation, and fallback access methods.
 */
abstract class RingtoneFileHelper {
    /**
     * Shared by every helper below; logTag is also the tag passed to LogHelper, so log lines and
     * Crashlytics entries group under one name.
     */
    companion object AudioFileAccess {
        val logTag = "FileUtils"
        private val logger = LoggerFactory.createLogger(logTag)

        /**
         * Checks if the app has the necessary permissions to access audio files.
         * @param context Application context
         * @param logHelper LogHelper for logging
         * @return PermissionStatus containing permission details
         */
        fun checkAudioPermissions(
            context: Context,
            logHelper: LogHelper
        ): PermissionStatus {
            val requiredPermissions = mutableListOf<String>()
            val missingPermissions = mutableListOf<String>()
            
            log("Checking permissions for audio access...")

            // Exactly one permission is ever required, so missingPermissions ends up with zero or
            // one entry.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    requiredPermissions.add(Manifest.permission.READ_MEDIA_AUDIO)
                    log("Android 13+: READ_MEDIA_AUDIO required for MediaStore fallback")
                }
                else -> {
                    requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    log("Android 6-12: READ_EXTERNAL_STORAGE required for MediaStore fallback")
                }
            }

            // Check which permissions are missing
            for (permission in requiredPermissions) {
                // Any result other than PERMISSION_GRANTED counts as missing.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(permission)
                    log("Missing permission: $permission")
                }
            }

            // hasAppSpecificStorageAccess is always true here, so the log line below always reads
            // "accessible".
            val status = PermissionStatus(
                hasAllRequiredPermissions = missingPermissions.isEmpty(),
                missingPermissions = missingPermissions,
                providedPermissions = requiredPermissions,
                hasAppSpecificStorageAccess = true
            )

            logHelper.logInfo(
                tag = logTag,
                value = "Permission check result: hasAll=${status.hasAllRequiredPermissions}, " +
                          "missing=${status.missingPermissions}, " +
                          "appSpecific=${if (status.hasAppSpecificStorageAccess) "accessible" else "not accessible"}"
            )

            return status
        }

        /**
         * Copy a file to internal storage
         * @param context Application context
         * @param targetUri content uri from which a copy is made
         * @param dstFileDir directory where the file will be copied
         * @param logHelper LogHelper for logging
         */
        fun copyToAppStorage(context: Context, targetUri: Uri, dstFileDir: File, logHelper: LogHelper): String? {
            // Returns the destination file name on success and null otherwise. Only FileNotFound,
            // NullPointer, Security and IO exceptions are caught. A null from the source lookup
            // throws at the next line, before the try, and propagates to the caller.
            log("Making a copy for app storage: $targetUri")
            val srcFile = DocumentFile.fromSingleUri(context, targetUri)
            val dstFilename = srcFile!!.name
            
            // Keys are set before the copy so a crash during it carries them; a null name is
            // recorded as "[null value]".
            logHelper.setCrashKey(tag = "dstFilename", value = dstFilename)
            logHelper.setCrashKey(tag = "targetUri", value = targetUri.toString())
        
            // With no name there is nothing to copy to, so this returns null.
            if (dstFilename != null) {
                val candidateFile = File(dstFileDir, dstFilename)
                // Rejects names that resolve outside dstFileDir, such as "../x.mp3", before any
                // file is created or written.
                if (!isInsideDirectory(dstFileDir, candidateFile)) {
                    log("Destination file name resolves outside the target directory")
                    logHelper.logInfo(
                        tag = logTag,
                        value = "Copy skipped - invalid destination name for: $targetUri"
                    )
                    return null
                }
                val dstFile = DocumentFile.fromFile(candidateFile)
                try
                {
                    val resolver = context.contentResolver
                    val outputStream = resolver.openOutputStream(dstFile.uri)
                    val inputStream = resolver.openInputStream(targetUri)
                    // A null stream from either open turns into a NullPointerException here and is
                    // handled by its own catch below.
                    copyStream(inputStream!!, outputStream!!)
                    
                    return dstFilename
                } catch (e: FileNotFoundException) {
                    log("File not found exception during copy")
                    logHelper.logInfo(
                        tag = logTag,
                        value = "Copy failed - source file not found: $targetUri"
                    )
                    logHelper.logException(tag = logTag, t = e)
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    log("Null pointer exception during copy - likely invalid stream")
                    logHelper.logInfo(
                        tag = logTag,
                        value = "Copy failed - null stream for: $targetUri"
                    )
                    logHelper.logException(tag = logTag, t = e)
                    e.printStackTrace()
                } catch (e: SecurityException) {
                    log("Security exception during copy")
                    logHelper.logInfo(
                        tag = logTag,
                        value = "Copy failed - security/permission issue: $targetUri"
                    )
                    logHelper.logException(tag = logTag, t = e)
                    e.printStackTrace()
                } catch (e: IOException) {
                    log("IO exception during copy")
                    logHelper.logInfo(
                        tag = logTag,
                        value = "Copy failed - IO error (storage full?): $targetUri"
                    )
                    logHelper.logException(tag = logTag, t = e)
                    e.printStackTrace()
                }
            }
            return null
        }

        private fun isInsideDirectory(dir: File, file: File): Boolean {
            return try {
                // File(dir, ".") canonicalizes to dir itself, with symlinks and ".." resolved on
                // both sides. The trailing separator keeps a sibling such as "/data/tones2" from
                // matching "/data/tones".
                val basePath = File(dir, ".").canonicalPath
                val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
                file.canonicalPath.startsWith(prefix)
            } catch (e: IOException) {
                // If the paths can't be resolved, the file is treated as outside.
                false
            }
        }

        fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
            // Both streams are closed even if the copy throws, the output first and then the
            // input.
            inputStream.use {
                outputStream.use {
                    inputStream.copyTo(outputStream)
                }
            }
        }

        fun log(message: String) {
            logger.info(message)
        }

        /**
         * Returns true only when a file was actually removed. A null id or a missing file returns
         * false and leaves the disk untouched. A SecurityException is logged and also gives false.
         */
        fun deleteFile(
            dstFileDir: File,
            targetNotificationImportId: String?,
            logHelper: LogHelper
        ): Boolean {
            var didDeleteTargetFile = false
            val targetFile = targetNotificationImportId?.let { File(dstFileDir, it) }

            if (targetFile?.exists() == true) {
                try {
                    if (targetFile.delete()) {
                        didDeleteTargetFile = true
                        log("Deleted file: $targetNotificationImportId")
                    } else {
                        log("Did not delete file: $targetNotificationImportId")
                    }
                } catch (e: SecurityException) {
                    log("Error while trying to delete file: $targetNotificationImportId")
                    logHelper.logException(logTag, e)
                }
            }

            return didDeleteTargetFile
        }

        /**
         * Checks if a ringtone file exists by trying multiple validation methods.
         *
         * @param context Application context
         * @param path Path to the ringtone file
         * @return `true` if the ringtone file exists and is accessible, else `false`
         */
        fun checkRingtoneExists(
            context: Context,
            path: String,
            logHelper: LogHelper
        ): Boolean {
            // True only when the URI opens to a non-null stream and RingtoneManager yields a
            // ringtone whose title can be read. Any exception gives false.
            var exists = false

            try {
                // The probe stream is closed by use before RingtoneManager touches the same URI.
                val uri = Uri.parse(path)
                // Try to open the file
                exists = context.contentResolver
                    .openInputStream(uri).use { inputStream ->
                        inputStream != null
                    }
                
                // If file exists, perform additional validation
                if (exists) {
                    try {
                        // Check if RingtoneManager can access this file
                        val ringtone = RingtoneManager.getRingtone(context, uri)
                        if (null != ringtone) {
                            ringtone.getTitle(context) // This will throw SecurityException if access is denied
                            logHelper.logInfo(tag = logTag, value = "Ringtone validation successful for: $path")
                        } else {
                            logHelper.logInfo(tag = logTag, value = "RingtoneManager returned null for: $path")
                            exists = false
                        }
                    } catch (rmEx: SecurityException) {
                        logHelper.logInfo(tag = logTag, value = "SecurityException accessing ringtone: $path - " + rmEx.message)
                        exists = false
                    }
                }
            } catch (e: SecurityException) {
                logHelper.logInfo(tag = logTag, value = "SecurityException accessing file: $path - " + e.message)
                exists = false
            } catch (e: FileNotFoundException) {
                logHelper.logInfo(tag = logTag, value = "File not found: $path")
                exists = false
            } catch (e: Exception) {
                e.printStackTrace()
                logHelper.logException(tag = logTag, t = e)
                logHelper.logInfo(tag = logTag, value = "Generic exception accessing ringtone: $path - " + e.message)
                exists = false
            }
            logHelper.logInfo(tag = logTag, value = "Ringtone existence check for '$path': $exists")
            return exists
        }

        /**
         * Looks up an audio file in MediaStore by the file name of the given path,
         * also trying common audio extensions when the name has none.
         * MediaStore lookups are only made on Android 10+.
         *
         * @param context Application context
         * @param originalPath Original file path
         * @param logHelper LogHelper for logging
         * @return URI for accessing the audio file, or null if not accessible
         */
        fun findAlternativeUri(context: Context, originalPath: String, logHelper: LogHelper): Uri? {
            // Returns the first MediaStore match, or null. On API levels below 29 no lookup is
            // made, so this always returns null there.
            log("Trying alternative audio access for: $originalPath")
            
            // Extract filename from path
            val filename = originalPath.substringAfterLast("/")
            // A path ending in "/" leaves an empty name, e.g. "/a/b/" gives "". Such paths give up
            // here.
            if (filename.isEmpty()) {
                log("Could not extract filename from path: $originalPath")
                return null
            }
            
            // Try MediaStore lookup on Android 10+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val mediaStoreUri = findMediaStoreUri(context, filename, logHelper)
                if (mediaStoreUri != null) {
                    return mediaStoreUri
                }
            }
            
            // Try common audio file extensions
            val extensions = if (filename.contains(".")) {
                listOf(filename)
            } else {
                listOf("$filename.mp3", "$filename.wav", "$filename.m4a", "$filename.ogg", filename)
            }
            
            for (ext in extensions) {
                // Try MediaStore for this extension
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val mediaStoreUri = findMediaStoreUri(context, ext, logHelper)
                    if (mediaStoreUri != null) {
                        return mediaStoreUri
                    }
                }
            }
            
            log("No alternative audio access found for: $originalPath")
            return null
        }
        
        /**
         * Attempts to find an audio file in MediaStore.
         * This can provide access to files that are not accessible via direct file paths.
         *
         * @param context Application context
         * @param filename The filename to search for
         * @param logHelper LogHelper for logging
         * @return URI from MediaStore, or null if not found
         */
        fun findMediaStoreUri(context: Context, filename: String, logHelper: LogHelper): Uri? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                log("MediaStore search not available on this Android version")
                return null
            }
            
            return queryMediaStoreUri(context, filename, logHelper)
        }
        
        /**
         * Internal method to query MediaStore for audio file by name.
         */
        private fun queryMediaStoreUri(context: Context, filename: String, logHelper: LogHelper): Uri? {
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE
            )
            
            // Exact match on DISPLAY_NAME. The name is bound as an argument, so quotes or
            // wildcards in it are taken literally.
            val selection = "${MediaStore.Audio.Media.DISPLAY_NAME} = ?"
            val selectionArgs = arrayOf(filename)
            
            try {
                // A null cursor or an empty result falls through to the not-found return below.
                // Any exception is logged and also gives null.
                context.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // Only the first row is used. With no sort order given, the provider
                        // decides which row comes first when several files share a name.
                        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                        val id = cursor.getLong(idColumn)
                        // The URI is the collection URI plus the row id; id 42 gives
                        // EXTERNAL_CONTENT_URI/42.
                        val contentUri = Uri.withAppendedPath(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toString()
                        )
                        log("Found audio file in MediaStore: $filename -> $contentUri")
                        logHelper.logInfo(
                            tag = logTag,
                            value = "MediaStore found: $filename at $contentUri"
                        )
                        return contentUri
                    }
                }
            } catch (e: Exception) {
                log("Error searching MediaStore for $filename: ${e.message}")
                logHelper.logException(tag = logTag, t = e)
            }
            
            log("Audio file not found in MediaStore: $filename")
            return null
        }


        /**
         * Gets the display name of an audio file from a URI.
         *
         * @param context Application context
         * @param uri URI of the audio file
         * @return Display name of the audio file
         */
        fun getDisplayName(context: Context, uri: Uri): String? {
            // Reads DISPLAY_NAME from the first row only.
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            
            val displayNameIndex = cursor!!.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            val displayName: String? = cursor.getString(displayNameIndex)
            cursor.close()
            
            return displayName
        }


        /**
         * Gets a summary of permission issues for troubleshooting.
         *
         * @param context Application context
         * @param logHelper LogHelper for logging
         * @return String describing permission issues
         */
        fun getPermissionIssueMessage(context: Context, logHelper: LogHelper): String {
            // This also logs the permission check through logHelper.
            val permissionStatus = checkAudioPermissions(context, logHelper)
            
            // Branch order sets priority: missing permissions are reported first, then scoped
            // storage on API 29+, then the generic message.
            return when {
                !permissionStatus.hasAllRequiredPermissions -> {
                    "Missing required permissions: ${permissionStatus.missingPermissions.joinToString(", ")}"
                }
                
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    "Scoped storage restrictions may prevent access to this file location"
                }
                
                else -> {
                    "File access denied for unknown reason"
                }
            }
        }


    }
}
