package co.jalnolia.focusmeter.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import co.jalnolia.focusmeter.LoggerFactory
import app.session.ActiveFlowData
import app.session.TimerSettings

/**
 * This is never instantiated. Everything runs through the companion as static helpers.
 */
internal abstract class WidgetHelper {
    companion object {
        val TAG = "WidgetHelper"
        private val logger = LoggerFactory.createLogger("WidgetHelper")

        private fun getWidgetIds(context: Context?, appWidgetManager: AppWidgetManager): IntArray {
            // Only MainWidgetProviderTimer instances are returned, so widgets of other providers
            // are not refreshed.
            val componentName = ComponentName(context!!, MainWidgetProviderTimer::class.java)
            return appWidgetManager.getAppWidgetIds(componentName)
        }

        /**
         * @param context The context of the application.
         * @param intent The intent to be used to send the broadcast.
         * @param activeSession The active session of the user.
         * @param userSettings The settings of the user.
         * @param activeFlow The active flow of the user.
         *
         * Sends a broadcast to update the widgets of the application.
         *
         * The userSettings parameter is an object of type TimerSettings.
         *
         * The activeFlow parameter is an object of type ActiveFlowData.
         */
        private fun sendUpdateBroadcast(
            context: Context,
            intent: Intent,
            activeSession: String?,
            userSettings: TimerSettings?,
            activeFlow: ActiveFlowData?
        ) {
            // This custom action goes to the explicit provider component, which must handle it
            // separately from the standard update.
            intent.action = MainWidgetProvider.UPDATE_ACTION
            // Only non-null values are added, so the receiver must treat a missing extra as
            // absent.
            if (activeSession != null) intent.putExtra("activeSession", activeSession)
            // Settings and the current timer are sent as toString text. The receiver must parse
            // that exact format.
            if (userSettings != null) intent.putExtra("userSettings", userSettings.toString())
            if (activeFlow != null) {
                activeFlow.currentTimer?.let { intent.putExtra("currentTimer", it.toString()) }
                // The flow flags are sent only when activeFlow is non-null. If they are absent,
                // the receiver sees its own default.
                intent.putExtra("hasNextTimer", activeFlow.hasNextTimer)
                intent.putExtra("hasDefaultFlows", activeFlow.hasDefaultFlows)
            }
            context.sendBroadcast(intent)
        }

        /**
         * @param context The context of the application.
         * @param activeSession The active session of the user.
         * @param userSettings The settings of the user.
         * @param activeFlow The active flow of the user.
         *
         * Sends an update to the widget.
         *
         * The userSettings parameter is an object of type TimerSettings.
         *
         * The activeFlow parameter is an object of type ActiveFlowData.
         */
        fun sendUpdate(
            context: Context,
            activeSession: String? = null,
            userSettings: TimerSettings? = null,
            activeFlow: ActiveFlowData? = null
        ) {
            // Below API 26 no update is sent at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(context, MainWidgetProviderTimer::class.java)
                sendUpdateBroadcast(context, intent, activeSession, userSettings, activeFlow)
            }
        }
        
        /**
         * Refresh all widget instances by triggering a standard appwidget update
         */
        fun refreshAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val allWidgetIds = getWidgetIds(context, appWidgetManager)
            
            // Force update all widgets
            for (widgetId in allWidgetIds) {
                updateWidget(context, widgetId)
            }
        }

        private fun updateWidget(context: Context, widgetId: Int) {
            // Each widget is handled in its own try, so one failing lookup or class load does not
            // stop the rest.
            try {
                // Get the widget info to find the correct provider
                val widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)
                if (widgetInfo != null) {
                    // Get the provider class name from widget info
                    val providerClassName = widgetInfo.provider.className
                    val providerClass = Class.forName(providerClassName)

                    // Trigger update for the specific widget
                    val updateIntent = Intent(context, providerClass)
                    updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                    context.sendBroadcast(updateIntent)

                    logger.debug("Triggered update for widget $widgetId with provider $providerClassName")
                } else {
                    logger.warn("Could not find widget info for $widgetId")
                }
            } catch (e: Exception) {
                logger.error("Error triggering widget update: ${e.message}", e)
            }
        }
    }
}
