/*
 * Exposes ringtone selection, playback, storage listing and an ambient background track to React
 * Native, with results delivered as promises and status events. selectRingtone stores the promise
 * and reference name, then launches a picker. mActivityResultListener later receives the pick,
 * optionally validates it and copies it into the app's notifications directory, emits
 * RINGTONE_SELECT_STATUS events, and resolves the stored promise. Play and stop requests go either
 * to RingtonePlayer.dispatch in-process or to RingtonePlayerService or its status receiver,
 * depending on a companion flag. The ambient track's target volume and duck flag are shared by
 * playAmbient, setAmbientVolume, the audio-focus callback and the player stop listener registered
 * in init.
 */
package co.jalnolia.focusmeter

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings

import androidx.core.content.ContextCompat

import co.jalnolia.focusmeter.BgAppNative.RingtoneServiceStatusReceiver

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One module instance holds at most one pending selection promise and one ambient focus request,
 * so calls from JS share that state.
 */
class RingtoneService(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Helpers here need no module instance, so receivers and services can stop playback with only
     * a Context.
     */
    companion object ServiceHelper {
        /**
         * Event name used for every status emitted by emitRingtoneStatus; the payload always has
         * "status" and "referenceName" keys.
         */
        const val JsEventSelectRingtoneStatus = "RINGTONE_SELECT_STATUS"
        /**
         * Request code passed to startActivityForResult; the activity listener ignores results
         * carrying any other code.
         */
        private const val RINGTONE_MANAGER_REQUEST = 10001
        private var TAG = RingtoneService::class.java.simpleName
        
        // CONFIG: true = handle ringtone playing in RN context (non-service), false = in background service
        private var useRingtonePlayerNonService = true
         
        // CONFIG: Audio ducking configuration
        private const val AMBIENT_DUCK_VOLUME_RATIO = 0.2  // Duck ambient to 20% of normal volume

        /**
         * Created once when the companion is first used, from the class's simple name.
         */
        private val logger = LoggerFactory.createLogger(TAG)

        fun log(message: String) {
            logger.info(message)
        }

        fun getTag() = TAG

        /**
         * Routing switch read by both static and instance methods; true sends intents to
         * RingtonePlayer.dispatch, false uses the service and broadcast path.
         */
        fun isUseRingtonePlayerNonService() = useRingtonePlayerNonService


        /**
         * Compares each running service's class name with the given class, scanning up to
         * Integer.MAX_VALUE entries; returns false when no name matches. On newer Android versions
         * getRunningServices reports only the caller's own services.
         */
        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * Sends one "stop-all" request along the same route that playRingtone uses, so both paths
         * stop what they started.
         */
        fun stopAll(context: Context) {
            if (isUseRingtonePlayerNonService()) {
                val stopIntent = Intent(context, RingtonePlayer::class.java)
                stopIntent.putExtra("TYPE", "stop-all")
                RingtonePlayer.dispatch(context, stopIntent)
            } else {
                // In service mode the request goes to the status receiver as a broadcast, flagged
                // to stop the player service, instead of starting the service.
                val stopIntent = Intent(context, RingtoneServiceStatusReceiver::class.java)
                stopIntent.putExtra("ShouldStopRingtonePlayerService", true)
                stopIntent.putExtra("TYPE", "stop-all")
                context.sendBroadcast(stopIntent)
            }
            log("requesting to stop all ringtone")
        }
        
        @JvmStatic
        fun stopAllRingtonesIfActive(context: Context) {
            stopAll(context)
        }
    }

    // CONFIG: true = use the RingtoneManager picker, false = use the document picker
    var useRingtoneManagerPicker = true

    // CONFIG: whether the ringtone select need to copy the file to the app storage,
    // when false, will not copy file but use file uri directly
    // when true, will use the file path 
    var copyRingtoneFileToAppStorage = true

    // CONFIG: true = ask RingtoneServiceStatusReceiver to stop the player service,
    // false = only stop when RingtonePlayerService is found running
    var useQueryStatusMethod = true 

    /**
     * Set by selectRingtone and read when the picker result arrives, so status events name the
     * slot being picked; a second selection before the result overwrites it.
     */
    private var currentReferenceName: String? = null

    // Ambient audio focus state
    private var mAmbientAudioFocusRequest: AudioFocusRequest? = null
    /**
     * Created once by requestAmbientAudioFocus and reused, so later calls to abandon release the
     * same listener that was registered.
     */
    private var mAmbientAudioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * True while the ambient track plays at its reduced level; duckAmbient and
     * restoreAmbientVolume check it, so repeated calls do not compound.
     */
    private var mIsAmbientDucked = false
    /**
     * Undiminished ambient volume, kept in 0.0–1.0 by playAmbient and setAmbientVolume; ducking
     * and restoring both compute from it.
     */
    private var mAmbientTargetVolume = 1.0
    
    private val instanceLogger = LoggerFactory.createLogger(TAG)
    /**
     * Promise of the most recent selectRingtone call; the activity listener resolves it, and a
     * newer selection replaces it.
     */
    private var mPromise: Promise? = null
    /**
     * Assigned in init rather than at declaration; property initializers and init blocks run in
     * source order, so the activity listener declared above can reference it.
     */
    private val logHelper: LogHelper
    
    override fun getName(): String {
        return "RingtoneService"
    }

    /**
     * No-op required by React Native's NativeEventEmitter, which calls it when JS subscribes.
     */
    @ReactMethod
    fun addListener(eventName: String?) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod 
    fun removeListeners(count: Int?) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    /**
     * Sends the map to JS through the device event emitter; listeners subscribed to that name
     * receive it.
     */
    private fun emitEvent(event: String, params: WritableMap) {
        this.reactApplicationContext.getJSModule(
            DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
        ).emit(event, params)
    }

    /**
     * A null referenceName is sent as a null value, so JS always sees both keys.
     */
    private fun emitRingtoneStatus(status: String, referenceName: String?) {
        val params = Arguments.createMap().apply {
            putString("status", status)
            putString("referenceName", referenceName)
        }
        emitEvent(JsEventSelectRingtoneStatus, params)
    }

    /**
     * Needs a current activity: activity!! throws when none is attached, and in that case no
     * result ever resolves the stored promise. The promise and reference name are kept in fields
     * because the answer arrives later in onActivityResult.
     */
    @ReactMethod
    fun selectRingtone(defaultRingtoneUri: String?, referenceName: String?, promise: Promise?) {
        val activity = currentActivity
        mPromise = promise

        val intent: Intent
        
        if (useRingtoneManagerPicker) {
            intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select sound")
                putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                // With the silent option shown, the picker can return a null picked URI, which the
                // result handler treats as an empty selection that still reports didSelect true.
                putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                
                defaultRingtoneUri?.let { uriStr ->
                    if (uriStr.isNotEmpty()) {
                        val origin = Uri.parse(uriStr)
                        if (origin.scheme != null && (origin.scheme == "content" || origin.scheme == "file")) {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, origin)
                        }
                    }
                }
            }
        } else {
            // Use the document picker
            val documentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            documentIntent.type = "audio/*"
            documentIntent.addCategory(Intent.CATEGORY_OPENABLE)
            // The chooser wraps the document request; its result comes back through
            // Intent.getData, not through the ringtone extra.
            intent = Intent.createChooser(documentIntent, "Please select an audio file.")
        }

        currentReferenceName = referenceName
        activity!!.startActivityForResult(intent, RINGTONE_MANAGER_REQUEST)
    }

    /**
     * Ignores calls whose path is null. The intent always names RingtonePlayerService, even when
     * it is handed to RingtonePlayer.dispatch, so both routes read the same extras.
     */
    @ReactMethod
    fun playRingtone(instanceKey: String?, ringtonePath: String?, audioUsageType: Int, audioVolume: Int, playDefault: Boolean) {
        if (ringtonePath == null) {
            log("Not playing ringtone because ringtonePath is null")
            return
        }
        val context = reactApplicationContext
        
        // Duck ambient audio when ringtone starts playing (but not for ambient itself)
        if (useRingtonePlayerNonService && instanceKey != "ambient") {
            val proxy = RingtonePlayer.getOrCreate(context)
            if (proxy.isAmbientPlaying) {
                duckAmbient(context)
            }
        }
        
        // Extra keys and the "play-ringtone" type form the contract the player or service reads;
        // renaming one here requires the same change on the receiving side.
        var intent = Intent(context, RingtonePlayerService::class.java)
        intent.putExtra("TYPE", "play-ringtone")
        intent.putExtra("RINGTONE_PATH", ringtonePath)
        intent.putExtra("INSTANCE_KEY", instanceKey)
        intent.putExtra("AUDIO_USAGE_TYPE", audioUsageType)
        intent.putExtra("AUDIO_VOLUME", audioVolume)
        intent.putExtra("CAN_PLAY_DEFAULT_RINGTONE", playDefault)

        log("Play ringtone: " + ringtonePath)

        // In service mode the request goes through startService, so the service receives it as a
        // start command.
        if (useRingtonePlayerNonService) {
            RingtonePlayer.dispatch(context, intent)
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stops one instance by key. In-process mode dispatches directly; service mode picks a target
     * as described below.
     */
    @ReactMethod
    fun stopRingtone(instanceKey: String?){
        val context = reactApplicationContext

        if (useRingtonePlayerNonService) {
            val stopIntent = Intent(context, RingtonePlayer::class.java)
            stopIntent.putExtra("TYPE", "stop-ringtone")
            stopIntent.putExtra("INSTANCE_KEY", instanceKey)
            RingtonePlayer.dispatch(context, stopIntent)
        } else {
            // With useQueryStatusMethod the request is broadcast to the receiver. Otherwise it
            // goes to the service only if isServiceRunning finds it, and if neither applies
            // nothing is sent, though the request is still logged.
            val deleteIntent: Intent? = if (useQueryStatusMethod) {
                Intent(context, RingtoneServiceStatusReceiver::class.java).apply {
                    putExtra("ShouldStopRingtonePlayerService", true)
                }
            } else if (isServiceRunning(context, RingtonePlayerService::class.java)) {
                Intent(context, RingtonePlayerService::class.java)
            } else {
                null
            }

            if (deleteIntent != null) {
                deleteIntent.putExtra("TYPE", "stop-ringtone")
                deleteIntent.putExtra("INSTANCE_KEY", instanceKey)
                // Broadcast for the receiver target and startService for the service target; the
                // extras are identical.
                if (useQueryStatusMethod) context.sendBroadcast(deleteIntent) else context.startService(deleteIntent)
            }
        }
        log("requesting to stop ringtone")
    }

    // Checks whether each given path still points to a readable, valid ringtone
    @ReactMethod
    fun checkRingtoneFilesExists(ringtonePaths: ReadableArray, promise: Promise) {
        val result = Arguments.createArray()
        val context = reactApplicationContext
        
        // Null entries stay null in the output rather than false, so JS can tell "no path given"
        // apart from "missing file".
        for (i in 0 until ringtonePaths.size()) {
            if (ringtonePaths.isNull(i)) {
                result.pushNull()
                continue
            }
            
            val ringtonePath = ringtonePaths.getString(i) ?: ""
            var ringtoneExists = false
            
            if (ringtonePath.startsWith("content://") || ringtonePath.startsWith("file://")) {
                // For content or file URIs, use the helper to check existence
                ringtoneExists = RingtoneFileHelper.checkRingtoneExists(context, ringtonePath, logHelper)
            } else {
                // For filename-based paths in app storage
                val destinationDir = context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS)
                val file = File(destinationDir, ringtonePath)
                ringtoneExists = if (file.exists() && file.canRead()) {
                    // Passing the parent and name back in rebuilds the same file, so stored files
                    // get the same checks as a freshly copied one: readable, non-empty and
                    // accepted by the helper.
                    validateCopiedRingtoneFile(context, file.parentFile, file.name, logHelper)
                } else {
                    false
                }
            }
            
            result.pushBoolean(ringtoneExists)
            log("Ringtone existence check for '$ringtonePath': $ringtoneExists")
        }
        
        promise.resolve(result)
    }

    @ReactMethod
    fun listStorageFiles(promise: Promise){
        // Requires the app's external notifications directory; the !! throws if the platform
        // returns null for it.
        val destinationDir = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS)
        val files = destinationDir!!.listFiles()

        // The listing is returned as one JSON string under "result", so JS must parse it; each
        // entry has "name" and a byte "size".
        val converted = JSONArray()
        for (file in files) {
            val conv = JSONObject()
            try {
                conv.put("name", file.name)
                conv.put("size", file.length())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The object is appended even if a put threw, so an entry can lack a field.
            converted.put(conv)
        }

        val map = Arguments.createMap().apply {
            putString("result", converted.toString())
        }

        promise.resolve(map)
    }

    @ReactMethod
    fun deleteStorageFile(filename: String?, promise: Promise){
        val destinationDir = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS)
        // The helper's boolean is returned as-is under "result".
        val result = RingtoneFileHelper.deleteFile(destinationDir!!, filename, logHelper)
        val map = Arguments.createMap().apply {
            putBoolean("result", result)
        }

        promise.resolve(map)
    }

    /**
     * Non-document URIs count as not virtual. For document URIs the first row's COLUMN_FLAGS is
     * tested; an empty cursor leaves flags at 0, which counts as not virtual. The query result is
     * forced non-null with !!.
     */
    private fun isVirtualFile(targetUri: Uri): Boolean {
        if (!DocumentsContract.isDocumentUri(reactApplicationContext, targetUri)) {
            return false;
        }

        val queryCursor = reactApplicationContext.getContentResolver().query(
                targetUri,
                Array(1) { DocumentsContract.Document.COLUMN_FLAGS }, null, null, null)!!
        var flags = 0
        if (queryCursor.moveToFirst()) {
            flags = queryCursor.getInt(0)
        }
        queryCursor.close()

        // Kotlin's infix and binds tighter than !=, so this tests (flags and
        // FLAG_VIRTUAL_DOCUMENT) != 0.
        return flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT != 0
    }

    @Throws(FileNotFoundException::class)
    private fun openVirtualFileInputStream(uri: Uri): InputStream? {
        val resolver = reactApplicationContext.getContentResolver()
        val streamTypes = resolver.getStreamTypes(uri, "audio/*")
        if (streamTypes == null || streamTypes.size < 1) {
            throw FileNotFoundException()
        }
        try {
            return resolver.openTypedAssetFileDescriptor(uri, streamTypes[0], null)!!
                    .createInputStream()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }
    
    @ReactMethod
    fun listRingtones(collectionType: String, promise: Promise){
        // An unknown type rejects the promise and returns at once; promise.reject returns Unit,
        // which this return passes out.
        var collection: Uri? = getRingtoneCollection(collectionType)
            ?: return promise.reject("UNKNOWN_COLLECTION", "Unknown collection type: $collectionType")
        // These five columns must match the getColumnIndexOrThrow calls below, otherwise reading
        // the cursor throws IllegalArgumentException.
        val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA
        )

        val context = reactApplicationContext
        val metadataList = JSONArray()

        // Rows come back sorted by display name, ascending. A null cursor throws through the !!,
        // which leaves the promise unsettled.
        context.contentResolver.query(
              collection,
              projection,
              null,
              null,
              "${MediaStore.Audio.Media.DISPLAY_NAME} ASC"
        )!!.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val name = cursor.getString(nameColumn)
                // Duration and size are read as Int, so a value above Int range does not come
                // through unchanged.
                val duration = cursor.getInt(durationColumn)
                val size = cursor.getInt(sizeColumn)
                // DATA can be null; org.json's put with a null value removes the key, so that
                // entry then has no "data" field.
                val data = cursor.getString(dataColumn)

                // Builds the item URI by appending the row id to the collection URI; for example,
                // id 42 becomes ".../42" under that collection.
                var contentUri = ContentUris.withAppendedId(
                    collection,
                    id
                );

                val metadata = JSONObject()

                try {
                    metadata.put("contentUri", contentUri)
                    metadata.put("id", id)
                    metadata.put("name", name)
                    metadata.put("duration", duration)
                    metadata.put("size", size)
                    metadata.put("data", data)


                    metadataList.put(metadata)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            cursor.close()

            // The map carries strings only: the JSON list, "true"/"false" for the read permission,
            // and the legacy-storage flag, which is added only on Android Q and later.
            val map = Arguments.createMap().apply {
                putString("result", metadataList.toString())

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  putString("isExternalStorageLegacy", Environment.isExternalStorageLegacy().toString())
                }

                putString(
                  "readPermission",
                  (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED).toString()
                )
            }

            promise.resolve(map)
        }

    }


    /**
     * Maps "external" and "internal" to the MediaStore audio collection of that volume. Q and
     * later use getContentUri with the volume name, older versions use the fixed constants, and
     * any other string gives null.
     */
    private fun getRingtoneCollection(collectionType: String) = when (collectionType) {
        "external" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        "internal" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_INTERNAL)
        } else {
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI
        }
        else -> null
    }

    @ReactMethod
    fun getDefaultRingtone(promise: Promise) {
        val context = reactApplicationContext
        
        // Try to get the actual default notification URI
        var defaultNotification: Uri? = try {
            // Lookup failures are logged and treated as no value, and the code falls back to the
            // generic default URI below.
            RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
        } catch (e: Exception) {
            logHelper.logException(TAG, e)
            null
        }
        // Fall back to the system default notification URI
        if (defaultNotification == null) {
            defaultNotification = Settings.System.DEFAULT_NOTIFICATION_URI
        }
        
        var defaultNotificationPath = ""
        var defaultNotificationName = ""
        // When the URI cannot be resolved to a Ringtone, both fields stay empty strings.
        val defaultRingtone = defaultNotification?.let { RingtoneManager.getRingtone(context, it) }
        
        if (defaultNotification != null && defaultRingtone != null) {
            try {
                // The path is assigned before the title is read, so a failing getTitle leaves a
                // non-empty uriString with an empty name.
                defaultNotificationPath = defaultNotification.toString()
                defaultNotificationName = defaultRingtone.getTitle(context)
            } catch (e: Exception) {
                logHelper.logException(TAG, e)
            }
        }

        val params = Arguments.createMap()
        params.putString("uriString", defaultNotificationPath)
        params.putString("name", defaultNotificationName)
        promise.resolve(params)
    }
    
    /**
     * Duck (reduce volume of) the ambient track for alarm priority.
     * The ambient volume is reduced to AMBIENT_DUCK_VOLUME_RATIO (20%) of its normal volume.
     */
    private fun duckAmbient(context: Context) {
        // Does nothing if already ducked or in service mode. The flag is set before the volume
        // change, so a re-entrant call returns early.
        if (mIsAmbientDucked || !useRingtonePlayerNonService) return
        mIsAmbientDucked = true
        
        // The reduced level is always computed from the stored target, not from the current
        // volume; a target of 0.5 gives 0.5 × 0.2 = 0.1.
        val duckedVolume = mAmbientTargetVolume * AMBIENT_DUCK_VOLUME_RATIO
        val proxy = RingtonePlayer.getOrCreate(context)
        proxy.setVolume("ambient", duckedVolume)
    }
    
    /**
     * Restore the ambient track to its normal volume after alarm/timer stops.
     */
    private fun restoreAmbientVolume(context: Context) {
        // Acts only after a duck in in-process mode, so stop events without a prior duck change
        // nothing.
        if (!mIsAmbientDucked || !useRingtonePlayerNonService) return
        mIsAmbientDucked = false
        
        val proxy = RingtonePlayer.getOrCreate(context)
        proxy.setVolume("ambient", mAmbientTargetVolume)
    }
    
    /**
     * Handle audio focus changes for ambient track.
     */
    private fun handleAmbientAudioFocusChange(context: Context, focusChange: Int) {
        // Focus changes not listed, such as transient gains, are ignored.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Temporary loss (e.g., phone call, notification) - duck volume
                log("Ambient audio focus lost transiently (e.g. phone call), ducking ambient")
                duckAmbient(context)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Permanent loss - stop ambient
                log("Ambient audio focus lost permanently, stopping ambient")
                // The flag is cleared because the track is stopped rather than lowered, so a later
                // playAmbient starts unducked.
                mIsAmbientDucked = false
                if (useRingtonePlayerNonService) {
                    RingtonePlayer.getOrCreate(context).stopAmbient(context)
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Regained focus - restore volume
                restoreAmbientVolume(context)
            }
        }
    }
    
    /**
     * Request audio focus for ambient playback.
     */
    private fun requestAmbientAudioFocus(context: Context) {
        // The listener is created once and captures this context; later requests reuse it, so
        // abandonAmbientAudioFocus can release it.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        
        // Create listener if not already created
        if (mAmbientAudioFocusChangeListener == null) {
            mAmbientAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                handleAmbientAudioFocusChange(context, focusChange)
            }
        }
        
        // On O and later a new AudioFocusRequest replaces the stored one on each call, and abandon
        // releases only the latest. The grant result is not checked on either branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            
            mAmbientAudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(mAmbientAudioFocusChangeListener!!)
                .build()
            
            audioManager.requestAudioFocus(mAmbientAudioFocusRequest!!)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                mAmbientAudioFocusChangeListener!!,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }
    
    /**
     * Abandon audio focus when ambient stops.
     */
    private fun abandonAmbientAudioFocus(context: Context) {
        // Does nothing if focus was never requested, because both stored values are then null.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAmbientAudioFocusRequest?.let {
                audioManager.abandonAudioFocusRequest(it)
            }
        } else {
            @Suppress("DEPRECATION")
            mAmbientAudioFocusChangeListener?.let {
                audioManager.abandonAudioFocus(it)
            }
        }
    }
    
    /**
     * Play ambient audio track.
     * @param trackKey The key for the ambient track
     * @param volume Volume level (0.0 to 1.0)
     */
    @ReactMethod
    fun playAmbient(trackKey: String, volume: Double, promise: Promise) {
        // Only in-process mode supports ambient playback; service mode resolves false instead of
        // rejecting. Step order: clamp and store the volume, clear the duck flag, start the loop,
        // then request focus.
        try {
            val context = reactApplicationContext
            
            if (!useRingtonePlayerNonService) {
                log("playAmbient is only supported with useRingtonePlayerNonService enabled")
                promise.resolve(false)
                return
            }
            
            // Store target volume for ducking restoration
            mAmbientTargetVolume = volume.coerceIn(0.0, 1.0)
            mIsAmbientDucked = false
            
            // Play the ambient track as looping
            val proxy = RingtonePlayer.getOrCreate(context)
            // The track plays under the fixed key "ambient", the key that playRingtone, the
            // ducking code and the stop listener all check.
            val success = proxy.playLooping(context, "ambient", trackKey, 2, mAmbientTargetVolume)
            if (!success) {
                promise.reject("AMBIENT_TRACK_NOT_FOUND", "No playable audio found for ambient track key: $trackKey")
                return
            }
            
            // Request audio focus for ambient playback
            requestAmbientAudioFocus(context)
            
            log("Playing ambient sound: $trackKey")
            promise.resolve(true)
        } catch (e: Exception) {
            logHelper.logException(TAG, e)
            promise.reject("PLAY_AMBIENT_ERROR", e)
        }
    }
    
    /**
     * Stop ambient audio track.
     */
    @ReactMethod
    fun stopAmbient(promise: Promise) {
        // Stops the track, clears the duck flag and releases focus. Abandoning runs even in
        // service mode, where nothing was started.
        try {
            val context = reactApplicationContext
            
            if (useRingtonePlayerNonService) {
                RingtonePlayer.getOrCreate(context).stopAmbient(context)
            }
            mIsAmbientDucked = false
            
            // Abandon audio focus
            abandonAmbientAudioFocus(context)
            
            promise.resolve(true)
        } catch (e: Exception) {
            logHelper.logException(TAG, e)
            promise.reject("STOP_AMBIENT_ERROR", e)
        }
    }
    
    /**
     * Set ambient volume level.
     * @param volume Volume level (0.0 to 1.0)
     */
    @ReactMethod
    fun setAmbientVolume(volume: Double, promise: Promise) {
        try {
            val context = reactApplicationContext
            // The target is always stored. While ducked the new level is not applied, and
            // restoreAmbientVolume applies it later; for example, setting 0.8 while ducked keeps
            // the reduced level until restore sets 0.8.
            mAmbientTargetVolume = volume.coerceIn(0.0, 1.0)
            
            if (useRingtonePlayerNonService && !mIsAmbientDucked) {
                val proxy = RingtonePlayer.getOrCreate(context)
                proxy.setVolume("ambient", mAmbientTargetVolume)
            }
            
            promise.resolve(true)
        } catch (e: Exception) {
            logHelper.logException(TAG, e)
            promise.reject("SET_AMBIENT_VOLUME_ERROR", e)
        }
    }

    /**
     * JS entry point for the companion's stopAll, using the same routing flag.
     */
    @ReactMethod
    fun stopAllRingtones() {
        stopAll(reactApplicationContext)
    }

    /**
     * Builds a name from the current time using the pattern shown, so two calls within the same
     * second return the same string.
     */
    private fun getRandomFileName() : String {
        val sdf = SimpleDateFormat("yyyy-mm-dd_HH-mm-ss")
        return sdf.format(Date())
    }

    private val mActivityResultListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            // Acts only on this module's request code and only when a selection promise is
            // pending; other results pass through untouched.
            if (requestCode == RINGTONE_MANAGER_REQUEST && mPromise != null) {
                if (resultCode == Activity.RESULT_OK) {
                    // The URI's source depends on which picker was launched, so
                    // useRingtoneManagerPicker must not change between launch and result. The
                    // data!! assumes an OK result always carries an intent.
                    var ringtoneUri: Uri? = if (useRingtoneManagerPicker) {
                        data!!.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    } else {
                        data!!.getData()
                    }
                    // Defaults are empty strings, so a null pick, for example the silent choice,
                    // resolves with empty fields and didSelect true.
                    var ringtonePath: String? = ""
                    var ringtoneOriginalUri = ""
                    var ringtoneName = ""

                    val defRefName = currentReferenceName

                    if (ringtoneUri != null) {
                        // LOADING is emitted only when a URI was chosen; COMPLETED follows at the
                        // end either way.
                        emitRingtoneStatus("LOADING", defRefName)
                        // handle default ringtone: resolve it to the actual ringtone uri
                        if (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) == ringtoneUri){
                            val actualUri = RingtoneManager.getActualDefaultRingtoneUri(reactApplicationContext, RingtoneManager.TYPE_NOTIFICATION)
                            // Ensure not overwriting the ringtoneUri with null in case it fails to get the actual default ringtone URI.
                            if(actualUri != null) {
                                ringtoneUri = actualUri;
                            }
                        }

                        // Fallback order: unavailable directory, then pre-copy validation failure,
                        // then copy failure, then failed validation of the copy. Each falls back
                        // to the original URI string. The first three also emit a status; the last
                        // deletes the bad copy without a status.
                        if (copyRingtoneFileToAppStorage) {
                            val destinationDir = reactApplicationContext.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS)
                            if (destinationDir == null || !isDestinationDirectoryAvailable(destinationDir, logHelper)) {
                                ringtonePath = ringtoneUri.toString()
                                log("Destination directory unavailable, using original URI")
                                logHelper.logError(TAG, "DIRECTORY_NOTIFICATIONS unavailable: ${destinationDir?.absolutePath}")
                                emitRingtoneStatus("STORAGE_UNAVAILABLE", defRefName)
                            } else if (!validateRingtoneFile(reactApplicationContext, ringtoneUri, logHelper)) {
                                ringtonePath = ringtoneUri.toString()
                                log("Selected file validation failed, using original URI without copying")
                                logHelper.logError(TAG, "Pre-copy validation failed for URI: $ringtoneUri")
                                emitRingtoneStatus("VALIDATION_FAILED", defRefName)
                            } else {
                                val destinationFileName = RingtoneFileHelper.copyToAppStorage(
                                    reactApplicationContext, 
                                    ringtoneUri, 
                                    destinationDir,
                                    logHelper
                                )

                                if (destinationFileName != null) {
                                    // Validate the copied file before accepting it
                                    if (validateCopiedRingtoneFile(reactApplicationContext, destinationDir, destinationFileName, logHelper)) {
                                        // On success the stored path is just the file name,
                                        // resolved later against the notifications directory by
                                        // checkRingtoneFilesExists.
                                        ringtonePath = destinationFileName
                                        log("Successfully copied and validated ringtone: $ringtonePath")
                                    } else {
                                        log("Copied file validation failed, falling back to original URI")
                                        logHelper.logError(TAG, "Copied file validation failed for: $destinationFileName")
                                        // Clean up invalid file and fall back to original URI
                                        RingtoneFileHelper.deleteFile(destinationDir, destinationFileName, logHelper)
                                        ringtonePath = ringtoneUri.toString()
                                    }
                                } else {
                                    ringtonePath = ringtoneUri.toString()
                                    log("Copy operation failed, using original URI")
                                    logHelper.logError(TAG, "Copy to DIRECTORY_NOTIFICATIONS failed for: $ringtoneUri")
                                    emitRingtoneStatus("COPY_FAILED", defRefName)
                                }
                            }
                        } else {
                          ringtonePath = ringtoneUri.toString()
                        }

                        logHelper.logKeyValue("ringtonePath", ringtonePath)
                        // originalUri is always the picked URI, after any default resolution, even
                        // when uriString holds a copied file name.
                        ringtoneOriginalUri = ringtoneUri.toString()

                        // The path is declared nullable, so it falls back to the URI string before
                        // being sent.
                        if (ringtonePath == null) {
                            ringtonePath = ringtoneUri.toString()
                        }

                        // The title source follows the picker type: RingtoneManager for picker
                        // URIs, the helper's display name for documents, and an empty string when
                        // either gives null.
                        if (useRingtoneManagerPicker) {
                            ringtoneName = RingtoneManager.getRingtone(reactApplicationContext, ringtoneUri)?.getTitle(reactApplicationContext) ?: ""
                        } else {
                            ringtoneName = RingtoneFileHelper.getDisplayName(reactApplicationContext, ringtoneUri) ?: ""
                        }

                    }
                    log("Selected ringtone uri: " + ringtoneUri)
                    log("Selected ringtone path: " + ringtonePath)

                    val params = Arguments.createMap().apply {
                        putString("uriString", ringtonePath)
                        putString("originalUri", ringtoneOriginalUri)
                        putString("name", ringtoneName)
                        putBoolean("didSelect", true)
                    }

                    // COMPLETED is sent even after a failure status, so JS may see, for example,
                    // COPY_FAILED followed by COMPLETED for the same reference name.
                    emitRingtoneStatus("COMPLETED", defRefName)
                    mPromise!!.resolve(params)
                } else {
                    // On cancel or any other non-OK result, no status event is emitted and only
                    // didSelect false is returned.
                    val params = Arguments.createMap().apply {
                        putBoolean("didSelect", false)
                    }

                    mPromise!!.resolve(params)
                }
            }
        }
    }

    init {
        // Assigned first, because the listener and the validation helpers below log through it.
        logHelper = LogHelper.getOrCreate(reactContext)
        reactContext.addActivityEventListener(mActivityResultListener)
        
        // Registers a stop callback on the player returned by getOrCreate, tying the ducking state
        // of this module to that player's stop events.
        val proxy = RingtonePlayer.getOrCreate(reactContext)
        proxy.setStopListener { key ->
            // if player get stopped, and not ambient(note: stopping ambient won't call the listener), restore volume from ambient
            if (key != "ambient") {
                restoreAmbientVolume(reactContext)
            }
        }
    }

    /**
     * Checks in order: create the directory if missing, require it to be writable, then require
     * external storage to be MEDIA_MOUNTED. Any failed step or thrown exception gives false.
     */
    private fun isDestinationDirectoryAvailable(destinationDir: File, logHelper: LogHelper): Boolean {
        return try {
            if (!destinationDir.exists()) {
                val dirCreated = destinationDir.mkdirs()
                log("Created directory: $dirCreated at ${destinationDir.absolutePath}")
                if (!dirCreated) {
                    logHelper.logError(TAG, "Failed to create directory: ${destinationDir.absolutePath}")
                    return false
                }
            }
            
            // Check if directory is writable
            if (!destinationDir.canWrite()) {
                logHelper.logError(TAG, "Directory not writable: ${destinationDir.absolutePath}")
                return false
            }
            
            // Check if external storage is mounted
            val state = Environment.getExternalStorageState()
            if (state != Environment.MEDIA_MOUNTED) {
                logHelper.logError(TAG, "External storage not mounted: $state")
                return false
            }
            
            true
        } catch (e: Exception) {
            logHelper.logException(TAG, e)
            false
        }
    }

    /**
     * Validate that a copied ringtone file is accessible and playable
     */
    private fun validateCopiedRingtoneFile(context: Context, directory: File, fileName: String, logHelper: LogHelper): Boolean {
        // Checks in order: exists and readable, length above zero, then the helper's ringtone
        // check. The first failure is logged and returns false, and exceptions also give false.
        return try {
            val file = File(directory, fileName)
            
            // Basic file existence and readability check
            if (!file.exists() || !file.canRead()) {
                logHelper.logError(TAG, "Copied file not accessible: ${file.absolutePath}")
                return false
            }
            
            // File size check (ensure it's not empty)
            if (file.length() <= 0) {
                logHelper.logError(TAG, "Copied file is empty: ${file.absolutePath}")
                return false
            }
            
            // Check that the file can be used as a ringtone
            val fileUri = Uri.fromFile(file)
            if (!RingtoneFileHelper.checkRingtoneExists(context, fileUri.toString(), logHelper)) {
                logHelper.logError(TAG, "Copied file fails ringtone validation: ${file.absolutePath}")
                return false
            }
            
            log("Copied file validation successful: $fileName")
            true
        } catch (e: Exception) {
            logHelper.logException(TAG, e)
            false
        }
    }

    /**
     * Validate that a selected file can be used as a ringtone before copying
     */
    private fun validateRingtoneFile(context: Context, ringtoneUri: Uri, logHelper: LogHelper): Boolean {
        // Checks in order: the stream opens, the stream's available() count is above zero and at
        // most 10 MB, RingtoneManager returns a Ringtone, and its title can be read.
        // SecurityException is logged as a plain error; any other exception is logged with its
        // trace.
        return try {
            log("Validating ringtone file: $ringtoneUri")
            
            // Basic input stream check
            val inputStream = context.contentResolver.openInputStream(ringtoneUri)
            if (inputStream == null) {
                logHelper.logError(TAG, "Cannot open input stream for: $ringtoneUri")
                return false
            }
            
            // use closes the stream even when a size check returns early.
            inputStream.use { stream ->
                // Check if we can read from the stream
                val available = stream.available()
                if (available <= 0) {
                    logHelper.logError(TAG, "File appears to be empty or inaccessible: $ringtoneUri")
                    return false
                }
                
                // Check file size (reasonable limit for ringtones - max 10MB)
                if (available > 10 * 1024 * 1024) {
                    logHelper.logError(TAG, "File too large for ringtone: ${available / 1024 / 1024}MB")
                    return false
                }
            }
            
            // Try to get ringtone using RingtoneManager
            val ringtone = RingtoneManager.getRingtone(context, ringtoneUri)
            if (ringtone == null) {
                logHelper.logError(TAG, "RingtoneManager cannot handle file: $ringtoneUri")
                return false
            }
            
            // Additional validation: check if ringtone has a valid title
            try {
                val title = ringtone.getTitle(context)
                log("Ringtone validation successful, title: $title")
            } catch (e: Exception) {
                logHelper.logError(TAG, "Cannot get ringtone title: ${e.message}")
                return false
            }
            
            true
        } catch (e: SecurityException) {
            logHelper.logError(TAG, "Security exception validating ringtone: ${e.message}")
            false
        } catch (e: Exception) {
            logHelper.logException(TAG, e)
            false
        }
    }
}
