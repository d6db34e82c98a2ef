/*
 * Gathers what an app widget shows: its theme settings and the current timer state. Both suspend
 * methods read from an AsyncStorage obtained once at construction, and both fall back to defaults
 * when it is missing. loadWidgetData keeps any session, settings or flow the caller passes. It
 * loads only the missing ones, from storage and from a FlowRepository bound to the shared
 * database.
 */
package widget

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.session.ActiveFlowData
import app.session.AsyncStorage
import app.session.AsyncStorageAccessor
import app.session.FlowHelpers
import app.session.TimerSession
import app.session.TimerSettings
import app.timer.session.ActiveFlowService
import app.timer.session.DatabaseManager
import app.timer.session.FlowRepository
import app.timer.session.TimerSettings as SettingsRepository
import app.timer.session.TagStore
import co.jalnolia.focusmeter.LoggerFactory
import org.json.JSONArray
import org.json.JSONObject
import co.jalnolia.focusmeter.widget.WidgetThemeStyles
import java.io.Closeable

class WidgetDataLoader(private val context: Context) : Closeable {

    companion object {
        private val LOG = LoggerFactory.createLogger("WidgetDataLoader")
    }

    private val database: SQLiteDatabase = DatabaseManager.getDatabase(context)
    private var storage: AsyncStorage? = null

    init {
        try {
            storage = AsyncStorageAccessor.obtain(context)
        } catch (e: Exception) {
            // leave storage null - loadWidgetData will handle the null case
        }
    }

    suspend fun loadWidgetConfig(appWidgetId: Int): WidgetConfig {
        // Without storage, every widget gets the light, opaque default.
        val s = storage ?: return WidgetConfig(WidgetThemeStyles.Theme.LIGHT, false)
        return try {
            val key = "widget_config_$appWidgetId"
            val json = s.getItem(key)
            if (!json.isNullOrEmpty()) {
                val obj = JSONObject(json)
                val theme = obj.optString("theme", null)
                val transparent = obj.optBoolean("backgroundTransparent", false)
                // A missing or empty theme also drops the transparency flag, so
                // {"backgroundTransparent":true} yields LIGHT and false.
                if (!theme.isNullOrEmpty()) {
                    WidgetConfig(WidgetThemeStyles.parseTheme(theme), transparent)
                } else {
                    WidgetConfig(WidgetThemeStyles.Theme.LIGHT, false)
                }
            } else {
                WidgetConfig(WidgetThemeStyles.Theme.LIGHT, false)
            }
        } catch (e: Exception) {
            // Malformed JSON or a storage error ends here with the same default.
            LOG.error("Error reading widget config for $appWidgetId: ${e.message}", e)
            WidgetConfig(WidgetThemeStyles.Theme.LIGHT, false)
        }
    }

    suspend fun loadWidgetData(
        session: TimerSession?,
        userSettings: TimerSettings?,
        flow: ActiveFlowData?
    ): WidgetData {
        var currentSession = session
        var currentUserSettings = userSettings
        // Starts with no current timer and both flags false, which is returned if the try block
        // fails before the flow is resolved.
        var activeFlow = ActiveFlowData(null, false, false)
        var tags: JSONArray = JSONArray()

        val s = storage
        if (s == null) {
            LOG.error("AsyncStorage failed to initialize")
            // Caller-supplied session and settings are discarded too in this case.
            return WidgetData(null, null, null, false, false, JSONArray())
        }

        try {
            val repository = FlowRepository()
            repository.attachDatabase(database)

            // A flow passed by the caller wins; otherwise it is fetched through storage and the
            // repository.
            activeFlow = flow ?: queryStorage(s, repository)

            if (currentSession == null) {
                currentSession = loadActiveSession(s)
            }
            val tagStore = TagStore(s)
            // The session must be resolved first because its type picks the tag list: type 2 loads
            // rest tags, and any other type or a null session loads active tags.
            tags = if (currentSession?.sessionType == 2) {
                tagStore.loadRestTags()
            } else {
                tagStore.loadActiveTags()
            }

            if (currentUserSettings == null) {
                val timerSettings = SettingsRepository(s, context)
                currentUserSettings = FlowHelpers.loadTimerSettings(timerSettings)
            }
        } catch (e: Exception) {
            // Values loaded before the failure are kept; later steps keep their caller values or
            // defaults.
            LOG.error("Error loading widget data", e)
        }

        return WidgetData(
            session = currentSession,
            userSettings = currentUserSettings,
            currentTimer = activeFlow.currentTimer,
            hasNextTimer = activeFlow.hasNextTimer,
            hasDefaultFlows = activeFlow.hasDefaultFlows,
            tags = tags
        )
    }

    /**
     * Returns null both when the activeSession key is absent or empty and when reading or parsing
     * throws, logging each case.
     */
    private suspend fun loadActiveSession(storage: AsyncStorage): TimerSession? {
        return try {
            val json = storage.getItem("activeSession")
            if (json == null || json.isEmpty()) {
                LOG.warn("No active session in AsyncStorage")
                null
            } else {
                TimerSession.parse(json)
            }
        } catch (e: Exception) {
            LOG.error("Error loading session from AsyncStorage", e)
            null
        }
    }

    suspend fun queryStorage(storage: AsyncStorage, repository: FlowRepository): ActiveFlowData {
        return ActiveFlowService.fetchFlowState(storage, repository)
    }

    /**
     * Has no body, so closing the loader leaves its database and storage fields untouched.
     */
    override fun close() {
    }
}
