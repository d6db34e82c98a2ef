/*
 * Runs the host's setup step for a newly placed widget and decides whether the host keeps it.
 * onCreate first sets a cancelled result, then reads the widget ID. Widgets from other providers
 * are accepted at once. For the timer provider it registers a receiver and opens the in-app screen
 * through a deep link. It then waits for the completion broadcast sent by
 * WidgetConfigModule.sendConfigComplete; when one arrives for the same ID, finishConfiguration
 * sets the final result, refreshes the widget on success and closes. widgetId and configLaunched
 * are carried across recreation through the saved bundle.
 */
package co.jalnolia.focusmeter.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import co.jalnolia.focusmeter.LoggerFactory

class WidgetConfigActivity : Activity() {
    /**
     * Stays INVALID until onCreate reads the launching intent; the receiver compares each incoming
     * ID against this value.
     */
    private var widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Set true only after startActivity returns without throwing, and carried through
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private var configLaunched = false
    
    private val logger = LoggerFactory.createLogger("WidgetConfigActivity")
    
    /**
     * Inner class, so it can read the activity's widgetId and call finishConfiguration on the
     * activity that registered it.
     */
    private inner class WidgetConfigReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            logger.debug("onReceive")
            if (intent?.action == "co.jalnolia.focusmeter.WIDGET_CONFIG_COMPLETE") {
                // These extra keys match the ones sendConfigComplete puts on the intent; a
                // broadcast that lacks them reads as INVALID and false, so it cannot match a valid
                // widgetId.
                val configuredWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
                val success = intent.getBooleanExtra("config_success", false)
                
                // Example: an activity configuring widget 17 ignores a completion broadcast for
                // widget 23 and keeps waiting.
                if (configuredWidgetId == widgetId) {
                    logger.debug("Received config completion for widget $widgetId, success=$success")
                    finishConfiguration(success)
                }
            }
        }
    }
    
    private val configReceiver = WidgetConfigReceiver()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Always set result to cancel first (will be overridden if configuration succeeds)
        setResult(RESULT_CANCELED)
        
        // Get the widget ID from the intent
        widgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        
        // A missing intent or missing extra falls through the safe calls and the elvis to INVALID,
        // so the activity ends with the cancelled result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            logger.warn("Invalid widget ID received")
            finish()
            return
        }
        
        logger.debug("Configuring widget with ID: $widgetId")
        
        // Check if this is a MainWidgetProviderTimer
        if (!isTimerWidget(widgetId)) {
            logger.debug("Widget $widgetId is not a MainWidgetProviderTimer, skipping configuration")
            // Return success immediately for non-timer widgets
            val resultValue = Intent()
            // The host expects the result intent to carry the widget ID; without it, a RESULT_OK
            // is not tied to this widget.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            setResult(RESULT_OK, resultValue)
            finish()
            return
        }
        
        // Register for config completion broadcast
        val filter = IntentFilter("co.jalnolia.focusmeter.WIDGET_CONFIG_COMPLETE")
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(configReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(configReceiver, filter)
        }
        logger.debug("Registered broadcast receiver for widget config completion")
        
        // Launch configuration on first creation
        if (savedInstanceState == null) {
            launchConfigActivity()
        }
    }
    
    /**
     * Backing out while the in-app screen is pending ends setup as cancelled.
     */
    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
    
    /**
     * Check if the widget with the given ID is a MainWidgetProviderTimer
     */
    private fun isTimerWidget(widgetId: Int): Boolean {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
            val widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId)
            
            if (widgetInfo != null) {
                val providerClassName = widgetInfo.provider.className
                // The string must equal MainWidgetProviderTimer's fully qualified name. If that
                // class is renamed or moved, every widget takes the immediate-accept path in
                // onCreate.
                val isTimer = providerClassName == "co.jalnolia.focusmeter.widget.MainWidgetProviderTimer"
                logger.debug("Widget $widgetId provider: $providerClassName, isTimer: $isTimer")
                return isTimer
            } else {
                logger.warn("Could not find widget info for $widgetId")
                return false
            }
        } catch (e: Exception) {
            logger.error("Error checking widget type: ${e.message}", e)
            // A failed lookup returns false, so onCreate treats the widget as non-timer and
            // accepts it without configuration.
            return false
        }
    }
    
    private fun launchConfigActivity() {
        // Navigate to the widget configuration screen
        val uri = Uri.parse("focusmeter://widget-config/$widgetId")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        
        try {
            // If no activity handles the link, the exception is caught and the activity closes
            // with a cancelled result.
            startActivity(intent)
            configLaunched = true
            logger.debug("Launched configuration for widget $widgetId")
        } catch (e: Exception) {
            logger.error("Failed to launch configuration activity: ${e.message}", e)
            // If we can't open the config screen, cancel the configuration
            setResult(RESULT_CANCELED)
            finish()
        }
    }
    
    /**
     * Reached only from the receiver after an ID match. The result set here replaces the cancelled
     * one from onCreate, and finish hands it to the host.
     */
    private fun finishConfiguration(success: Boolean) {
        if (success) {
            // Set the result to RESULT_OK to indicate successful configuration
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // The host keeps the widget only when it gets RESULT_OK together with the widget ID
            // extra.
            setResult(RESULT_OK, resultValue)
            
            logger.debug("Widget $widgetId configured successfully")
            
            // Trigger a widget update to refresh the UI
            triggerWidgetUpdate(widgetId)
        } else {
            setResult(RESULT_CANCELED)
            logger.debug("Widget $widgetId configuration cancelled")
        }
        
        finish()
    }
    
    private fun triggerWidgetUpdate(widgetId: Int) {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
            
            // Get the widget info to find the correct provider
            val widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId)
            if (widgetInfo != null) {
                // Get the provider class name from widget info
                val providerClassName = widgetInfo.provider.className
                // Loads the provider class named by the host; a ClassNotFoundException lands in
                // the catch below, and the already-set OK result is kept.
                val providerClass = Class.forName(providerClassName)
                
                // Trigger update for the specific widget
                val updateIntent = Intent(applicationContext, providerClass)
                // An explicit ACTION_APPWIDGET_UPDATE carrying just this one ID makes an
                // AppWidgetProvider run onUpdate for this widget only, not for every instance.
                updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
                sendBroadcast(updateIntent)
                
                logger.debug("Triggered update for widget $widgetId with provider $providerClassName")
            } else {
                logger.warn("Could not find widget info for $widgetId")
            }
        } catch (e: Exception) {
            logger.error("Error triggering widget update: ${e.message}", e)
        }
    }
    
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore widget ID and configuration state
        widgetId = savedInstanceState.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
        configLaunched = savedInstanceState.getBoolean("isConfigLaunched", false)
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("appWidgetId", widgetId)
        outState.putBoolean("isConfigLaunched", configLaunched)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        try {
            // On the early-finish paths (invalid ID, non-timer widget) registerReceiver was never
            // called, so the IllegalArgumentException thrown here is expected and ignored.
            unregisterReceiver(configReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver was not registered
        }
    }
}
