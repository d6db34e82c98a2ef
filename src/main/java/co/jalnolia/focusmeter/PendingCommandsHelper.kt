/*
 * Queues command intents in SharedPreferences so they can be replayed later. save appends one
 * intent to a JSON array stored as a single string. loadAndClear reads that array, deletes it,
 * sorts the entries by save time and drops expired ones. It then rebuilds each entry's extras into
 * a Bundle. Each extra is stored with a one-letter type code, which lets the load side call the
 * matching typed Bundle setter.
 */
package co.jalnolia.focusmeter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Helper class for persisting and restoring pending commands
 * Commands are stored in Android SharedPreferences
 */
object PendingCommandsHelper {
    /**
     * Preferences file shared by save and loadAndClear; both must use the same name and key to see
     * the same queue.
     */
    private const val PREFS_NAME = "bg_service_pending_commands"
    private const val PREFS_KEY = "pending_commands"

    /**
     * Save pending command to SharedPreferences
     */
    fun save(context: Context, intent: Intent) {
        // An intent without a String TYPE extra is not stored at all; when present, TYPE is also
        // copied into the extras below.
        val commandType = intent.extras?.getString("TYPE") ?: return
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Get existing commands list
        val existingJson = prefs.getString(PREFS_KEY, "[]") ?: "[]"
        // The stored array is parsed and extended, so earlier unread commands are kept instead of
        // overwritten.
        val existingCommands = JSONArray(existingJson)
        
        // Serialize current intent
        val command = JSONObject().apply {
            put("type", commandType)
            // Save-time clock value; loadAndClear uses it for both ordering and the age cutoff.
            put("timestamp", System.currentTimeMillis())
            
            // Serialize extras
            val extrasJson = JSONObject()
            // Each extra becomes an object like {"t":"i","v":5} for an Int 5, pairing the value
            // with a code that loadAndClear maps back to putInt.
            intent.extras?.keySet()?.forEach { key ->
                val valueJson = JSONObject()
                val value = intent.extras?.get(key)
                
                when (value) {
                    is String -> {
                        valueJson.put("t", "s")
                        valueJson.put("v", value)
                    }
                    is Int -> {
                        valueJson.put("t", "i")
                        valueJson.put("v", value)
                    }
                    is Long -> {
                        valueJson.put("t", "l")
                        valueJson.put("v", value)
                    }
                    is Boolean -> {
                        valueJson.put("t", "b")
                        valueJson.put("v", value)
                    }
                    is Double -> {
                        valueJson.put("t", "d")
                        valueJson.put("v", value)
                    }
                    is Float -> {
                        // Floats are written as JSON numbers; loading reads them as double and
                        // narrows them back to Float.
                        valueJson.put("t", "f")
                        valueJson.put("v", value)
                    }
                    else -> {
                        // Store other types as their string form
                        valueJson.put("t", "s")
                        // Any other type loses its original type and comes back from loadAndClear
                        // as a String.
                        valueJson.put("v", value?.toString())
                    }
                }
                
                extrasJson.put(key, valueJson)
            }
            put("extras", extrasJson)
        }
        
        // Appended in call order, though loading reorders by timestamp regardless.
        existingCommands.put(command)
        
        // Save back
        prefs.edit()
            .putString(PREFS_KEY, existingCommands.toString())
            .apply()
    }

    /**
     * Load and clear pending commands from SharedPreferences
     * Filters out commands older than maxAgeMs milliseconds
     */
    fun loadAndClear(context: Context, maxAgeMs: Long): List<PendingCommand> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonString = prefs.getString(PREFS_KEY, "[]") ?: "[]"
        val jsonArray = JSONArray(jsonString)
        
        // Clear preferences immediately
        prefs.edit().remove(PREFS_KEY).apply()
        
        if (jsonArray.length() == 0) {
            return emptyList()
        }

        // Create list with timestamps for sorting
        val commandsWithTimestamps = mutableListOf<Pair<Long, JSONObject>>()
        for (i in 0 until jsonArray.length()) {
            val command = jsonArray.getJSONObject(i)
            val timestamp = command.getLong("timestamp")
            commandsWithTimestamps.add(Pair(timestamp, command))
        }
        
        // Sort by timestamp (oldest first)
        commandsWithTimestamps.sortBy { it.first }
        
        val currentTime = System.currentTimeMillis()
        val pendingCommands = mutableListOf<PendingCommand>()

        // With maxAgeMs 60000, a command saved 61000 ms ago is skipped; one saved exactly 60000 ms
        // ago is kept, because the test is strictly greater.
        for ((timestamp, commandJson) in commandsWithTimestamps) {
            // Filter out old commands
            if (currentTime - timestamp > maxAgeMs) continue

            val extras = Bundle()
            val extrasJson = commandJson.getJSONObject("extras")
            
            extrasJson.keys().forEach { key ->
                val typedValueJson = extrasJson.getJSONObject(key)
                val typeChar = typedValueJson.getString("t")
                
                // Only the codes save writes are handled; an unknown code leaves that key out of
                // the Bundle.
                when (typeChar) {
                    "s" -> extras.putString(key, typedValueJson.getString("v"))
                    "i" -> extras.putInt(key, typedValueJson.getInt("v"))
                    "l" -> extras.putLong(key, typedValueJson.getLong("v"))
                    "b" -> extras.putBoolean(key, typedValueJson.getBoolean("v"))
                    "d" -> extras.putDouble(key, typedValueJson.getDouble("v"))
                    "f" -> extras.putFloat(key, typedValueJson.getDouble("v").toFloat())
                }
            }

            pendingCommands.add(
                PendingCommand(
                    commandType = commandJson.getString("type"),
                    timestamp = timestamp,
                    bundle = extras
                )
            )
        }

        // Oldest first; empty if every stored command had expired.
        return pendingCommands
    }

    /**
     * Represents a pending command with its type, timestamp, and extras bundle
     */
    data class PendingCommand(
        val commandType: String,
        val timestamp: Long,
        val bundle: Bundle
    )
}
