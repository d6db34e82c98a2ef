/*
 * Builds the data a widget displays by combining a Redux-free key-value store (RNAsyncStorage)
 * with the app's SQLite database, and also reads each widget's theme settings. loadWidgetData
 * works in a fixed order: flow timer state, then the active session, then active tags (chosen by
 * the session's type), then user settings. Callers can pass in any of the session, settings or
 * flow data they already hold, and those reads are then skipped. Failures are logged rather than
 * thrown, so callers always get a WidgetData or WidgetConfig, possibly partial or default.
 */
package co.jalnolia.focusmeter.widget

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import co.jalnolia.focusmeter.BgAppNative.ActiveFlowData
import co.jalnolia.focusmeter.BgAppNative.ActiveSession
import co.jalnolia.focusmeter.BgAppNative.IRNAsyncStorage
import co.jalnolia.focusmeter.BgAppNative.RNAsyncStorage
import co.jalnolia.focusmeter.BgAppNative.Services.ActiveFlowService
import co.jalnolia.focusmeter.BgAppNative.Services.ActiveTagService
import co.jalnolia.focusmeter.BgAppNative.Services.DatabaseManager
import co.jalnolia.focusmeter.BgAppNative.Services.FlowService
import co.jalnolia.focusmeter.BgAppNative.Services.UserSettingsService
import co.jalnolia.focusmeter.BgAppNative.UserSettingsValues
import co.jalnolia.focusmeter.BgAppNative.getSettingsForBackgroundService2
import co.jalnolia.focusmeter.getLogger

import java.io.Closeable

import org.json.JSONArray
import org.json.JSONObject

class WidgetDataLoader(private val context: Context) : Closeable {
    /**
     * Stays null if getInstance throws in init. loadWidgetData then returns an empty result, and
     * loadWidgetConfig falls back to its default through the safe call.
     */
    var asyncStorage: IRNAsyncStorage? = null
    /**
     * Fetched once per loader and handed to every FlowService that loadWidgetData creates.
     */
    val db: SQLiteDatabase? = DatabaseManager.getDatabase(context)

    init {
        try {
            asyncStorage = RNAsyncStorage.getInstance(context)
        } catch (e: Exception) {
            // Error will be logged when we try to use it
        }
    }

    /**
     * Load all widget data in a single call
     */
    suspend fun loadWidgetData(providedSession: ActiveSession? = null, providedUserSettings: UserSettingsValues?, providedActiveFlowData: ActiveFlowData? = null): WidgetData {
        var currentSession: ActiveSession? = providedSession
        var userSettings: UserSettingsValues? = providedUserSettings
        var activeTags: JSONArray = JSONArray()
        // Placeholder kept when an exception occurs before flow data is assigned, so the returned
        // timer fields read null, false and false.
        var activeFlowData: ActiveFlowData = ActiveFlowData(null, false, false)


        // One try covers every step, so an exception ends the remaining steps. For example, if
        // fetching tags throws, settings stay whatever was provided, possibly null.
        try {
            val storage = asyncStorage
            if (storage == null) {
                logger.error("AsyncStorage failed to initialize")
                // This early exit drops any session, settings or flow data the caller passed in.
                return WidgetData(null, null, null, false, false, JSONArray())
            }

            // Load flow data
            val flowService = FlowService()
            flowService.setDb(db)
            // Flow data passed in by the caller avoids reading the database and storage.
            activeFlowData = if (providedActiveFlowData != null) {
                providedActiveFlowData
            } else {
                loadCurrentFlow(storage, flowService)
            }

            // Load session if not provided
            if (currentSession == null) {
                currentSession = loadActiveSession(storage)
            }

            // Get active tags based on session type
            val tagService = ActiveTagService(storage)
            // A session of type 2 gets rest tags; no session, or any other type, gets the regular
            // active tags.
            activeTags = when {
                currentSession == null -> {
                    // No session - show regular active tags
                    tagService.getActiveTags()
                }
                currentSession.sessionType == 2 -> {
                    // Rest session - show active rest tags
                    tagService.getActiveRestTags()
                }
                else -> {
                    // Other session types - show regular active tags
                    tagService.getActiveTags()
                }
            }

            // Load user settings if not provided
            if (userSettings == null) {
                val settingsService = UserSettingsService(storage, context)
                userSettings = getSettingsForBackgroundService2(settingsService)
            }
        } catch (e: Exception) {
            logger.error("Error loading widget data", e)
        }

        // Reached after both success and a caught failure, and carries whatever was gathered
        // before the failure.
        return WidgetData(
            session = currentSession,
            userSettings = userSettings,
            currentTimer = activeFlowData.currentTimer,
            hasNextTimer = activeFlowData.hasNextTimer,
            hasDefaultFlows = activeFlowData.hasDefaultFlows,
            activeTags = activeTags
        )
    }

    /**
     * Load widget configuration from AsyncStorage
     * Returns WidgetConfig with theme and background transparency
     */
    suspend fun loadWidgetConfig(widgetId: Int): WidgetConfig {
        return try {
            // A widget id of 42 gives the key "widget_config_42".
            val key = "${WIDGET_CONFIG_KEY_PREFIX}$widgetId"
            val value = asyncStorage?.get(key)
            // A stored value that is not a String is treated the same as a missing one.
            val configJson = if (value is String) value else null

            if (configJson != null && configJson.isNotEmpty()) {
                val config = JSONObject(configJson)
                val themeString = config.optString("theme", null)
                val backgroundTransparent = config.optBoolean("backgroundTransparent", false)
                
                // A missing or empty theme discards the parsed transparency, so
                // {"backgroundTransparent":true} still yields LIGHT with transparency off.
                if (themeString != null && themeString.isNotEmpty()) {
                    val theme = WidgetThemeStyles.parseTheme(themeString)
                    return WidgetConfig(theme, backgroundTransparent)
                }
            }
            // Default configuration
            WidgetConfig(WidgetThemeStyles.Theme.LIGHT, false)
        } catch (e: Exception) {
            // Malformed JSON and failures from parseTheme or storage end up here.
            logger.error("Error reading widget config for $widgetId: ${e.message}", e)
            // Fall back to default configuration
            WidgetConfig(WidgetThemeStyles.Theme.LIGHT, false)
        }
    }

    /**
     * Load current flow data (current timer, next timer, default flows status)
     */
    private suspend fun loadCurrentFlow(asyncStorage: IRNAsyncStorage, flowService: FlowService): ActiveFlowData {
        // Delegates entirely to ActiveFlowService, which reads both storage and the FlowService's
        // database.
        return ActiveFlowService.loadActiveFlowData(asyncStorage, flowService);
    }

    /**
     * Load active session from AsyncStorage
     */
    private suspend fun loadActiveSession(asyncStorage: IRNAsyncStorage): ActiveSession? {
        try {
            // Read only when loadWidgetData was not given a session.
            val value = asyncStorage.get("activeSession")
            val sessionString = if (value is String) value else null

            return if (sessionString != null && sessionString.isNotEmpty()) {
                // If parsing throws, the catch below turns it into a null session, and
                // loadWidgetData then shows regular active tags.
                ActiveSession.ParseString(sessionString)
            } else {
                logger.warn("No active session in AsyncStorage")
                null
            }
        } catch (e: Exception) {
            logger.error("Error loading session from AsyncStorage", e)
            return null
        }
    }

    companion object {
        private const val TAG = "WidgetDataLoader"
        private const val WIDGET_CONFIG_KEY_PREFIX = "widget_config_"
        private val logger = getLogger(TAG);
    }

    override fun close() {
    }
}
