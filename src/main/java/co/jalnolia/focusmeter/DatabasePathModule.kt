/*
 * Gives JavaScript the absolute path Android uses for a named database, creating its parent folder
 * first so a file can then be opened there; any exception becomes a DATABASE_PATH_ERROR rejection.
 */
package co.jalnolia.focusmeter

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DatabasePathModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    
    override fun getName(): String {
        return "DatabasePathModule"
    }
    
    @ReactMethod
    fun getDatabasePath(databaseName: String, promise: Promise) {
        try {
            val context = reactApplicationContext
            // Only computes the path inside the app's database folder; no database file is created
            // here.
            val databasePath = context.getDatabasePath(databaseName)
            
            // Ensure the parent directory exists
            databasePath.parentFile?.mkdirs()
            
            promise.resolve(databasePath.absolutePath)
        } catch (e: Exception) {
            promise.reject("DATABASE_PATH_ERROR", "Failed to get database path: ${e.message}", e)
        }
    }
}
