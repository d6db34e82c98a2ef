/*
 * Exposes widget setup to the React Native JavaScript side as a native module. getWidgetConfig and
 * removeWidgetConfig work on a JSON string stored through AsyncStorageAccessor under a per-widget
 * key. Each of them starts an IO coroutine and settles its promise from that thread.
 * sendConfigComplete broadcasts the completion action that WidgetConfigActivity's receiver waits
 * for, which ends the host's setup step. requestRefreshWidgets hands off to WidgetHelper to redraw
 * every timer widget.
 */
package co.jalnolia.focusmeter.widget

import co.jalnolia.focusmeter.LoggerFactory
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import app.session.AsyncStorageAccessor

class WidgetConfigModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    val logger = LoggerFactory.createLogger("WidgetConfigModule")
    
    companion object {
        private const val TAG = "WidgetConfigModule"
        // Key shared by get and remove: widget 7 is stored under "widget_config_7".
        private const val WIDGET_CONFIG_KEY_PREFIX = "widget_config_"
        private const val MODULE_NAME = "WidgetConfigModule"
    }

    
    /**
     * The JavaScript side looks the module up by this string, which equals MODULE_NAME.
     */
    override fun getName(): String {
        return "WidgetConfigModule"
    }
    
    @ReactMethod
    fun getWidgetConfig(widgetId: Int, promise: Promise) {
        try {
            logger.info("getWidgetConfig called for widgetId: $widgetId")
            
            val context = reactApplicationContext
            // A new scope is made on each call and nothing cancels it, so the method returns at
            // once and the promise settles later on an IO thread.
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                try {
                    val storage = AsyncStorageAccessor.obtain(context)
                    val configJson = storage.getItem(WIDGET_CONFIG_KEY_PREFIX + widgetId)
                    
                    if (configJson != null) {
                        logger.info("Retrieved widget config for $widgetId: $configJson")
                        // The stored string is passed back as it is, not parsed; JavaScript
                        // receives JSON text.
                        promise.resolve(configJson)
                    } else {
                        logger.info("No configuration found for widget $widgetId")
                        // Resolving null rather than rejecting lets callers tell "no saved config"
                        // apart from a storage failure.
                        promise.resolve(null)
                    }
                } catch (e: Exception) {
                    logger.error("Error getting widget config: ${e.message}", e)
                    promise.reject("GET_CONFIG_ERROR", "Failed to get widget config: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            logger.error("Error in getWidgetConfig: ${e.message}", e)
            // This outer catch covers failures before the coroutine starts; errors inside it are
            // handled by the inner catch with the same code.
            promise.reject("GET_CONFIG_ERROR", "Failed to get widget config: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun removeWidgetConfig(widgetId: Int, promise: Promise) {
        try {
            logger.info("removeWidgetConfig called for widgetId: $widgetId")
            
            val context = reactApplicationContext
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                try {
                    val storage = AsyncStorageAccessor.obtain(context)
                    storage.removeItem(WIDGET_CONFIG_KEY_PREFIX + widgetId)
                    logger.info("Removed widget config for $widgetId")
                    // Resolves true once removeItem returns; any exception inside rejects with
                    // REMOVE_CONFIG_ERROR.
                    promise.resolve(true)
                } catch (e: Exception) {
                    logger.error("Error removing widget config: ${e.message}", e)
                    promise.reject("REMOVE_CONFIG_ERROR", "Failed to remove widget config: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            logger.error("Error in removeWidgetConfig: ${e.message}", e)
            promise.reject("REMOVE_CONFIG_ERROR", "Failed to remove widget config: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun sendConfigComplete(widgetId: Int, success: Boolean, promise: Promise) {
        try {
            logger.info("sendConfigComplete called for widgetId: $widgetId, success: $success")
            
            val context = reactApplicationContext
            
            // Send broadcast to notify configuration completion
            // Use explicit package to ensure it reaches the right receiver
            val intent = Intent("co.jalnolia.focusmeter.WIDGET_CONFIG_COMPLETE").apply {
                // The activity's receiver is registered as not exported on Android 13 and later.
                setPackage(context.packageName)
                putExtra("appWidgetId", widgetId)
                putExtra("config_success", success)
            }
            context.sendBroadcast(intent)
            
            logger.debug("Broadcast sent for widget $widgetId configuration completion (package: ${context.packageName})")
            // Resolves as soon as the broadcast is queued; sendBroadcast is asynchronous, so this
            // does not confirm that a waiting activity matched the ID.
            promise.resolve(true)
            
        } catch (e: Exception) {
            logger.error("Error sending config complete broadcast: ${e.message}", e)
            promise.reject("BROADCAST_ERROR", "Failed to send config complete broadcast: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun requestRefreshWidgets() {
        logger.debug("Request widgets refresh")
        WidgetHelper.refreshAllWidgets(reactApplicationContext)
    }
    
    /**
     * Walks the map key by key and builds a JSONObject, recursing into nested maps.
     */
    private fun readableMapToJson(readableMap: ReadableMap): JSONObject {
        val json = JSONObject()
        val iterator = readableMap.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            when (readableMap.getType(key)) {
                ReadableType.Null -> json.put(key, JSONObject.NULL)
                ReadableType.Boolean -> json.put(key, readableMap.getBoolean(key))
                ReadableType.Number -> {
                    val number = readableMap.getDouble(key)
                    // Whole numbers are stored as Int: 3.0 becomes 3, 2.5 stays 2.5, and 3e10
                    // stays a double because toInt clamps it and the comparison fails.
                    if (number == number.toInt().toDouble()) {
                        json.put(key, number.toInt())
                    } else {
                        json.put(key, number)
                    }
                }
                ReadableType.String -> json.put(key, readableMap.getString(key))
                // A nested map that getMap returns as null adds no entry for that key.
                ReadableType.Map -> readableMap.getMap(key)?.let { 
                    json.put(key, readableMapToJson(it)) 
                }
                ReadableType.Array -> {
                    // Handle arrays if needed
                    logger.info("Array type not fully supported in readableMapToJson")
                }
            }
        }
        return json
    }
}
