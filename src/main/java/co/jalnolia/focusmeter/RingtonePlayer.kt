/*
 * Plays alarm ringtones and looping ambient tracks, and tracks each playback in a map keyed by an
 * instance key. Requests come in as intents through dispatch and handleIntent, or through direct
 * calls to playLooping, playRingtone, setVolume and stop. Ringtone paths are resolved to a
 * DocumentFile and checked, then loaded into a MediaPlayer; when that fails, a MediaStore lookup
 * or a bundled default ringtone is tried. Each start, stop and failure is broadcast to
 * BgEventEmitter as a JSON payload. Starting a key first stops whatever already runs under it, and
 * a stop removes the map entry before the handle is released.
 */
package co.jalnolia.focusmeter

import androidx.media3.datasource.RawResourceDataSource
import co.jalnolia.focusmeter.RingtoneFileHelper.AudioFileAccess as FileUtils
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.documentfile.provider.DocumentFile
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import kotlin.math.ln

/**
 * One object is shared by the whole process through getOrCreate; the context given to the
 * constructor is used only to obtain the LogHelper.
 */
class RingtonePlayer(context: Context) {
    companion object {
        /**
         * Created lazily on the first getOrCreate call and kept for the life of the process.
         */
        private var instance: RingtonePlayer? = null

        /**
         * Once the instance exists, the context passed to later calls is ignored.
         */
        fun getOrCreate(context: Context): RingtonePlayer {
            if (instance == null) {
                instance = RingtonePlayer(context)
            }
            return instance!!
        }

        fun dispatch(context: Context, intent: Intent?) {
            getOrCreate(context).handleIntent(context, intent)
        }

        /**
         * Only the six listed keys map to raw resource names, e.g. "rain" becomes "ambient_rain";
         * any other key returns 0 without a lookup, and getIdentifier also yields 0 when the named
         * resource is not packaged.
         */
        fun getTrackResourceId(context: Context, trackKey: String): Int {
            val name = when (trackKey) {
                "rain" -> "ambient_rain"
                "forest" -> "ambient_forest"
                "cafe" -> "ambient_cafe"
                "white_noise" -> "ambient_white_noise"
                "night_field" -> "ambient_night_field"
                "clock_tick" -> "ambient_clock_tick"
                else -> return 0
            }
            return context.resources.getIdentifier(name, "raw", context.packageName)
        }

        /**
         * A downloaded copy takes precedence, e.g. key "forest" is first looked for at
         * filesDir/ambient/forest.mp3; otherwise the bundled raw resource URI is used, and null
         * means neither exists.
         */
        fun getTrackUri(context: Context, trackKey: String): Uri? {
            val file = File(context.filesDir, "ambient/$trackKey.mp3")
            if (file.exists()) return Uri.fromFile(file)
            val resId = getTrackResourceId(context, trackKey)
            return if (resId != 0) RawResourceDataSource.buildRawResourceUri(resId) else null
        }
    }

    private val logger: LogHelper = LogHelper.getOrCreate(context)
    private val tag = RingtonePlayer::class.java.simpleName
    /**
     * Active playbacks keyed by instance key; each entry pairs a playback handle with the path or
     * "track:" label reported in events.
     */
    private val players = HashMap<String, PlayerInstance>()
    /**
     * Told the instance key each time stop removes an entry.
     */
    private var stopListener: ((String) -> Unit)? = null

    private fun log(message: String) {
        logger.logInfo(tag, message)
    }

    /**
     * Callers treat MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY as usable external storage and any
     * other state as unavailable.
     */
    private fun checkStorageState(context: Context): String {
        val storageState = Environment.getExternalStorageState()
        log("External storage state: $storageState")
        logger.logInfo(tag, "External storage state: $storageState")
        return storageState
    }

    /**
     * Stop and release sit in separate try blocks, so a handle whose stop throws is still
     * released.
     */
    private fun releaseHandle(handle: PlaybackHandle?) {
        if (handle == null) return
        try {
            if (handle.isPlaying()) handle.stop()
        } catch (e: Exception) {
            log("error while clean up handle, stop: ${e.message}")
            logger.logException(tag, e)
        }
        try { handle.release() } catch (e: Exception) {
            log("error while clean up handle, release: ${e.message}")
            logger.logException(tag, e)
        }
    }

    /**
     * Stop, reset and release are each guarded on their own, so a player in a bad state still gets
     * released even if an earlier step throws.
     */
    private fun releasePlayer(player: MediaPlayer?) {
        if (player == null) return
        try {
            if (player.isPlaying) player.stop()
        } catch (e: Exception) {
            log("error while clean up media player, stop player: ${e.message}")
            logger.logException(tag, e)
        }
        try {
            player.reset()
        } catch (e: Exception) {
            log("error while clean up media player, reset player: ${e.message}")
            logger.logException(tag, e)
        }
        try {
            player.release()
        } catch (e: Exception) {
            log("error while clean up media player, release player: ${e.message}")
            logger.logException(tag, e)
        }
    }

    private fun emitEvent(context: Context, eventType: String, instanceKey: String, ringtone: String) {
        broadcastEvent(context, eventType, instanceKey, ringtone, null)
    }

    /**
     * The explicit intent targets BgEventEmitter with two extras, EVENT holding the event type and
     * params holding a JSON string such as
     * {"instanceKey":"alarm1","ringtonePath":"a.mp3","subEventType":"PARSE_ERROR"}; subEventType
     * is left out when additionalData is null.
     */
    private fun broadcastEvent(context: Context, eventType: String, instanceKey: String, ringtone: String, additionalData: String?) {
        val intent = Intent(context, BgEventEmitter::class.java)
        val eventData = JSONObject()
        try {
            eventData.put("instanceKey", instanceKey)
            eventData.put("ringtonePath", ringtone)
            if (additionalData != null) {
                eventData.put("subEventType", additionalData)
            }
            val bundle = Bundle()
            bundle.putString("EVENT", eventType)
            bundle.putString("params", eventData.toString())
            intent.putExtras(bundle)
            context.sendBroadcast(intent)
            log("Emitting event..." + eventType)
        } catch (e: JSONException) {
            log("Failed to emit event")
        }
    }

    // Ringtone file lookup with multiple fallback locations
    private fun findRingtoneFile(context: Context, path: String): DocumentFile? {
        // First, check storage state
        val storageState = checkStorageState(context)

        // Primary location
        val primaryDir = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS)
        // The primary directory is used only when the external storage is mounted, either writable
        // or read-only.
        if (primaryDir != null && (storageState == Environment.MEDIA_MOUNTED || storageState == Environment.MEDIA_MOUNTED_READ_ONLY)) {
            val primaryFile = File(primaryDir, path)
            if (primaryFile.exists() && primaryFile.canRead()) {
                log("Found ringtone in primary location (NOTIFICATIONS): ${primaryDir.absolutePath}")
                return DocumentFile.fromFile(primaryFile)
            } else {
                log("Ringtone not found in primary location: ${primaryFile.absolutePath}")
            }
        } else {
            log("DIRECTORY_NOTIFICATIONS unavailable - ${if (primaryDir == null) "directory null" else "storage state: $storageState"}")
        }

        // Alternative locations to check
        val alternativeLocations = listOf(
            context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES),
            context.getExternalFilesDir(Environment.DIRECTORY_MUSIC),
            context.getExternalFilesDir(null), // Root external files dir
            File(context.filesDir, "notifications"), // Internal storage alternative
            File(context.filesDir, "ringtones")
        )

        // Tried in list order: external ringtones, external music, the external files root, then
        // internal notifications and ringtones. The first readable match wins, and null external
        // directories are skipped.
        for (altDir in alternativeLocations) {
            if (altDir != null) {
                val altFile = File(altDir, path)
                if (altFile.exists() && altFile.canRead()) {
                    log("Found ringtone in fallback location: ${altDir.absolutePath}")
                    return DocumentFile.fromFile(altFile)
                }
            }
        }

        log("Ringtone not found in any storage location: $path")
        return null
    }

    private fun parseRingtonePath(context: Context, path: String): DocumentFile? {
        log("Parsing ringtone path: $path")

        return try {
            when {
                // URIs and content provider paths
                path.startsWith("content://") || path.startsWith("file://") -> {
                    val uri = Uri.parse(path)
                    val file = DocumentFile.fromSingleUri(context, uri)

                    if (file == null) {
                        log("Failed to create DocumentFile from URI")
                        return file
                    }

                    log("Created DocumentFile from URI: ${file.uri}")

                    // For content URIs, test that the stream can be opened
                    if (path.startsWith("content://")) {
                        try {
                            context.contentResolver.openInputStream(uri)?.use { }
                            log("Content URI accessibility verified")
                        } catch (e: Exception) {
                            log("Content URI not accessible: ${e.message}")
                            logger.logException(tag, e)
                            return null
                        }
                    }

                    file
                }

                // Try to find file in multiple storage locations
                else -> {
                    findRingtoneFile(context, path)
                }
            }
        } catch (e: Exception) {
            // Any unexpected failure while resolving is logged and reported as null, the same as a
            // missing file.
            log("Exception parsing ringtone path: ${e.message}")
            logger.logException(tag, e)
            null
        }
    }

    /**
     * Maps the caller's codes, for example 1 to USAGE_ALARM and 4 to USAGE_NOTIFICATION_RINGTONE;
     * 0, negative or unknown codes fall back to USAGE_MEDIA.
     */
    private fun mapAudioUsage(audioUsage: Int): Int {
        return when(audioUsage) {
            1 -> AudioAttributes.USAGE_ALARM
            2 -> AudioAttributes.USAGE_MEDIA
            3 -> AudioAttributes.USAGE_NOTIFICATION
            4 -> AudioAttributes.USAGE_NOTIFICATION_RINGTONE
            else -> AudioAttributes.USAGE_MEDIA
        }
    }

    /**
     * Dispatches on the TYPE extra. Intents without extras, or with an unrecognised TYPE, are
     * ignored silently.
     */
    fun handleIntent(context: Context, intent: Intent?) {
        if (intent == null) {
            log("RingtonePlayerService started without any intent")
            return
        }

        val extras = intent.extras
        if (extras != null) {
            when (extras.getString("TYPE")) {
                "play-ringtone" -> {
                    // Every active playback, ambient tracks included, is faded out before a new
                    // ringtone starts, even when INSTANCE_KEY turns out to be missing.
                    stopAll(context)

                    val instanceKey = extras.getString("INSTANCE_KEY")
                    val ringtone = extras.getString("RINGTONE_PATH")
                    val audioUsageType = extras.getInt("AUDIO_USAGE_TYPE")
                    // A missing AUDIO_VOLUME reads as 0, which is not -1, so the volume curve
                    // still applies and clamps it to level 1.
                    val audioVolume = extras.getInt("AUDIO_VOLUME")
                    val canPlayDefaultRingtone = extras.getBoolean("CAN_PLAY_DEFAULT_RINGTONE", false)

                    log("Play ringtone: $ringtone")

                    if (instanceKey != null) {
                        playRingtone(context, instanceKey, ringtone, audioUsageType, audioVolume, canPlayDefaultRingtone)
                    }
                }
                "stop-ringtone" -> {
                    log("handleIntent stop ringtone")
                    val instanceKey = extras.getString("INSTANCE_KEY")
                    if (instanceKey != null) {
                        stop(context, instanceKey)
                    }
                }
                "stop-all" -> stopAll(context)
            }
        }
    }

    /**
     * A handle that throws while being queried counts as not playing.
     */
    @Synchronized
    fun isPlaying(instanceKey: String): Boolean {
        val instance = players[instanceKey] ?: return false
        return try {
            instance.handle.isPlaying()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns false only when the track has no file or resource; true means playback was handed to
     * AmbientPlayer, and a later error arrives through the callback.
     */
    @Synchronized
    fun playLooping(context: Context, instanceKey: String, trackKey: String, audioUsage: Int, volume: Double): Boolean {
        // Stop an existing instance with the same key
        val prev = players[instanceKey]
        if (prev != null) {
            // The previous instance under this key is faded out, not cut off.
            stop(context, instanceKey, true)
        }
        val uri = getTrackUri(context, trackKey) ?: run {
            emitEvent(context, "RINGTONE_FILE_ERROR", instanceKey, "track:$trackKey")
            return false
        }
        val usage = mapAudioUsage(audioUsage)
        // usage, then content type 2 (music)
        val attrs = androidx.media3.common.AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(2)
            .build()
        // Clamped to the float range 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        val normalizedVolume = volume.toFloat().coerceIn(0.0f, 1.0f)
        val ambient = AmbientPlayer()
        // The entry is registered and RINGTONE_PLAYING is sent before preparation, so isPlaying
        // and stop can already reach it while it loads.
        players[instanceKey] = PlayerInstance(ambient, "track:$trackKey")
        emitEvent(context, "RINGTONE_PLAYING", instanceKey, "track:$trackKey")
        log("Playing looping audio (ExoPlayer) - track $trackKey, instanceKey $instanceKey")

        ambient.prepareAndPlay(context, uri, attrs, normalizedVolume) {
            log("ambient ExoPlayer error - instanceKey $instanceKey")
            // On a playback error the entry is dropped without going through stop, so no
            // RINGTONE_STOPPED event is sent, only RINGTONE_FILE_ERROR.
            players.remove(instanceKey)
            emitEvent(context, "RINGTONE_FILE_ERROR", instanceKey, "track:$trackKey")
        }
        return true
    }

    /**
     * Ambient playback is expected under the fixed key "ambient".
     */
    val isAmbientPlaying: Boolean get() = isPlaying("ambient")

    fun stopAmbient(context: Context) = stop(context, "ambient", fadeOut = true)

    /**
     * The chosen data source goes through four stages in order: validate the given path, set it as
     * the source, optionally look it up through MediaStore, optionally fall back to the bundled
     * default. Only a player that starts successfully is stored in players.
     */
    fun playRingtone(context: Context, instanceKey: String, ringtone: String?, audioUsageType: Int, audioVolume: Int, canPlayDefaultRingtone: Boolean) {
        val mountedInstance = players[instanceKey]
        if (mountedInstance != null) {
            stop(context, instanceKey)
        }

        // Permission check with detailed logging (for MediaStore fallback)
        val permissionStatus = FileUtils.checkAudioPermissions(context, logger)
        log("Permission status: appSpecific=${permissionStatus.hasAppSpecificStorageAccess}, hasAll=${permissionStatus.hasAllRequiredPermissions}")

        // A missing permission only produces a log line; validation and playback continue.
        if (!permissionStatus.hasAllRequiredPermissions) {
            log("Warning: Some permissions missing (affects MediaStore fallback only): ${FileUtils.getPermissionIssueMessage(context, logger)}")
            // Note: We'll still try to play the ringtone as the file might exist
            // The permission is mainly needed for MediaStore fallback
        }

        // Ringtone file validation
        var ringtoneFile: DocumentFile? = null
        var validationPassed = false

        // A null ringtone skips validation, which leaves validationPassed false, so only the
        // default fallback can produce sound.
        if (ringtone != null) {
            try {
                log("Validating ringtone file: $ringtone")
                ringtoneFile = parseRingtonePath(context, ringtone)

                if (ringtoneFile == null) {
                    log("parseRingtonePath returned null for: $ringtone")
                    broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone, "PARSE_ERROR")
                    // Each throw in this block also lands in the generic catch below, so listeners
                    // receive this specific sub type followed by a second RINGTONE_FILE_ERROR with
                    // VALIDATION_ERROR.
                    throw Exception("Failed to parse ringtone path: $ringtone")
                }

                // File existence check with multiple methods
                val fileExists = try {
                    ringtoneFile.exists()
                } catch (e: Exception) {
                    log("DocumentFile.exists() failed, using alternative check")
                    // Alternative check for content URIs
                    try {
                        context.contentResolver.openInputStream(ringtoneFile.uri)?.use { true } ?: false
                    } catch (e2: Exception) {
                        false
                    }
                }

                if (!fileExists) {
                    log("Ringtone file does not exist: $ringtone")
                    broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone, "FILE_NOT_FOUND")
                    throw Exception("Ringtone file does not exist: $ringtone")
                }

                // Validation with context access
                validationPassed = FileUtils.checkRingtoneExists(context, ringtoneFile.uri.toString(), logger)
                if (!validationPassed) {
                    log("Ringtone validation failed: $ringtone")
                    broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone, "VALIDATION_FAILED")
                    throw Exception("Ringtone file validation failed: $ringtone")
                }

                log("Ringtone file validation successful: $ringtone")

            } catch (e: SecurityException) {
                log("Security exception accessing ringtone: ${e.message}")
                logger.logException(tag, e)
                broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone, "PERMISSION_DENIED")
            } catch (e: Exception) {
                log("Failed to validate ringtone: ${e.message}")
                logger.logException(tag, e)
                broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone, "VALIDATION_ERROR")
            }
        }

        // MediaPlayer setup with detailed error handling
        var mediaPlayer: MediaPlayer? = null
        var dataSourceSet = false

        // validationPassed implies that ringtone and ringtoneFile were both non-null, which is
        // what the !! operators in this block rely on.
        if (validationPassed) {
            log("Ringtone uri: ${ringtoneFile!!.uri}")
            mediaPlayer = MediaPlayer()

            try {
                log("Setting MediaPlayer data source for: ${ringtoneFile.uri}")
                mediaPlayer.setDataSource(context, ringtoneFile.uri)
                dataSourceSet = true
                log("MediaPlayer data source set successfully")
            } catch (e: IOException) {
                log("IOException setting data source: ${e.message}")
                e.printStackTrace()
                logger.logException(tag, e)
                releasePlayer(mediaPlayer)
                mediaPlayer = null
                broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone!!, "IO_ERROR")
            } catch (e: SecurityException) {
                log("SecurityException setting data source - likely permission issue: ${e.message}")
                e.printStackTrace()
                logger.logException(tag, e)
                releasePlayer(mediaPlayer)
                mediaPlayer = null
                // On Android 10 (API 29) and later the denial is reported as a scoped storage
                // restriction; earlier releases report a plain permission denial.
                val errorSubType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    "SCOPED_STORAGE_RESTRICTION"
                } else {
                    "PERMISSION_DENIED"
                }
                broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone!!, errorSubType)
            } catch (e: IllegalArgumentException) {
                log("IllegalArgumentException setting data source - invalid URI format: ${e.message}")
                e.printStackTrace()
                logger.logException(tag, e)
                releasePlayer(mediaPlayer)
                mediaPlayer = null
                broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone!!, "INVALID_URI")
            } catch (e: Exception) {
                log("Unexpected exception setting data source: ${e.message}")
                e.printStackTrace()
                logger.logException(tag, e)
                releasePlayer(mediaPlayer)
                mediaPlayer = null
                broadcastEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone!!, "UNKNOWN_ERROR")
            }
        }

        // Audio attributes for playback
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(mapAudioUsage(audioUsageType))
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        // MediaStore fallback (only for true file access issues)
        if ((!validationPassed || !dataSourceSet) && ringtone != null && !canPlayDefaultRingtone) {
            // Only use MediaStore fallback if external storage is unavailable
            // (If external storage is available, the issue is likely with the copied file, not storage access)
            val storageState = checkStorageState(context)
            // The MediaStore lookup runs only when no validated source was set, a path was given,
            // the default fallback is not allowed and external storage is neither mounted nor
            // mounted read-only.
            val isExternalStorageAvailable = storageState == Environment.MEDIA_MOUNTED ||
                                            storageState == Environment.MEDIA_MOUNTED_READ_ONLY

            if (!isExternalStorageAvailable) {
                log("External storage unavailable ($storageState), trying MediaStore as last resort for: $ringtone")
                val alternativeUri = FileUtils.findAlternativeUri(context, ringtone, logger)
                if (alternativeUri != null) {
                    log("Found alternative URI via MediaStore: $alternativeUri")
                    try {
                        if (mediaPlayer == null) {
                            mediaPlayer = MediaPlayer()
                        }
                        mediaPlayer.setDataSource(context, alternativeUri)
                        dataSourceSet = true
                        log("Successfully set data source using MediaStore URI")
                    } catch (e: Exception) {
                        log("Failed to use MediaStore URI: ${e.message}")
                        logger.logException(tag, e)
                        // A player that rejects the MediaStore URI is released and left null, so
                        // the method ends at the "not created" branch.
                        releasePlayer(mediaPlayer)
                        mediaPlayer = null
                    }
                } else {
                    log("MediaStore could not find alternative for: $ringtone")
                }
            } else {
                log("External storage is available, skipping MediaStore (issue likely with copied file)")
            }
        }

        // Default ringtone fallback
        var needsPrepare : Boolean
        // MediaPlayer.create returns a player that is already prepared, with the attributes and
        // new session id passed in, which is why needsPrepare is false here; create returns null
        // on failure.
        if (canPlayDefaultRingtone && (!validationPassed || !dataSourceSet)) {
            log("Using default ringtone fallback")
            val audioManager =
                context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val audioSessionId = audioManager.generateAudioSessionId()
            needsPrepare = false
            mediaPlayer = MediaPlayer.create(context, R.raw.default_ringtone, audioAttributes, audioSessionId)
            if (mediaPlayer != null) {
                log("Default ringtone MediaPlayer created successfully")
            } else {
                log("Failed to create default ringtone MediaPlayer")
            }
        } else {
            // Players built by this method from a path still need attributes applied and prepare
            // called before they can start.
            needsPrepare = true
        }

        // Setup and start playback
        if (mediaPlayer != null) {
            try {
                // Looping is off, so the completion callback runs once at the end and routes
                // through stop, which removes the entry and emits RINGTONE_STOPPED.
                mediaPlayer.setOnCompletionListener {
                    log("Ringtone completed playing")
                    stop(context, instanceKey)
                }

                mediaPlayer.isLooping = false

                if (needsPrepare) {
                    mediaPlayer.setAudioAttributes(audioAttributes)
                    // Attributes must be set before prepare; prepare here is synchronous and
                    // throws into the catch below if the source cannot be decoded.
                    mediaPlayer.prepare()
                }

                // -1 keeps the player's default volume. Any other level is clamped to 1..10 and
                // mapped as 1 - ln(11 - level) / ln(11), so level 10 gives 1.0, level 5 gives
                // about 0.25 and level 1 gives about 0.04.
                if (audioVolume != -1) {
                    // Logarithmic volume curve for levels 1..10
                    val volume = (1 - ln((11.0f - audioVolume.coerceIn(1, 10)).toDouble()) / ln(11.0)).toFloat()
                    mediaPlayer.setVolume(volume, volume)
                }

                mediaPlayer.start()
                // The entry is stored only after start succeeds; with the default fallback and no
                // path, the reported ringtone path is empty.
                val handle = MediaPlayerAdapter(mediaPlayer)
                players[instanceKey] = PlayerInstance(handle, ringtone.orEmpty())
                emitEvent(context, "RINGTONE_PLAYING", instanceKey, ringtone.orEmpty())
                if (!canPlayDefaultRingtone) {
                    log("Playing ringtone - $ringtone")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                logger.logException(tag, e)
                // A player that fails to prepare or start is released and never stored, so stop
                // and isPlaying will not see it.
                releasePlayer(mediaPlayer)
                emitEvent(context, "RINGTONE_FILE_ERROR", instanceKey, ringtone.orEmpty())
            }
        } else {
            log("Could not play ringtone, MediaPlayer was not created")
        }
    }

    /**
     * Replaces any earlier listener; only one can be set at a time.
     */
    fun setStopListener(listener: (String) -> Unit) {
        stopListener = listener
    }

    @Synchronized
    fun setVolume(instanceKey: String, volume: Double) {
        val instance = players[instanceKey] ?: return
        try {
            // The same 0..1 clamp as playLooping; an unknown key is ignored.
            val v = volume.toFloat().coerceIn(0.0f, 1.0f)
            instance.handle.setVolume(v)
        } catch (e: Exception) {
            log("error while setting volume for $instanceKey: ${e.message}")
            logger.logException(tag, e)
        }
    }

    @Synchronized
    fun stopAll(context: Context) {
        log("Stop all ringtones")
        // The keys are copied first because stop removes entries from the map while the loop runs.
        val instanceKeys = HashSet(players.keys)
        for (instanceKey in instanceKeys.toList()) {
            stop(context, instanceKey, true)
        }
    }

    /**
     * An unknown key does nothing. The entry is removed, RINGTONE_STOPPED is emitted and the
     * listener is told before the handle is touched, so a second stop for the same key, such as
     * one from a completion callback, finds nothing and returns.
     */
    @Synchronized
    fun stop(context: Context, instanceKey: String, fadeOut: Boolean = false) {
        val instance = players[instanceKey] ?: return
        val player = instance.handle
        val ringtone = instance.ringtonePath
        players.remove(instanceKey)
        emitEvent(context, "RINGTONE_STOPPED", instanceKey, ringtone)
        log("Stopped ringtone - $instanceKey, $fadeOut")
        stopListener?.invoke(instanceKey)
        if (fadeOut) {
            try {
                // With fade-out, release is deferred to the callback passed along with 500; if
                // stopAfter throws, the handle is released at once.
                player.stopAfter(500) {
                    releaseHandle(player)
                }
            } catch (e: Exception) {
                log("error while fading out ringtone $instanceKey: ${e.message}")
                logger.logException(tag, e)
                releaseHandle(player)
            }
        } else {
            try {
                // A failed stop is only logged; releaseHandle still runs afterwards.
                player.stop()
            } catch (e: Exception) {
                log("error while stopping ringtone $instanceKey: ${e.message}")
                logger.logException(tag, e)
            }
            releaseHandle(player)
        }
    }
}
