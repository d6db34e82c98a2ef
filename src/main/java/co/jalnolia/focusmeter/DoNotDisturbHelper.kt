package co.jalnolia.focusmeter

import android.app.NotificationManager
import android.content.Context
import app.timer.session.TimerSettings

// Helper responsible for applying DnD policies and toggling DnD state.
open class DoNotDisturbHelper(private val context: Context)  {
    private val logger = LoggerFactory.createLogger("DoNotDisturbHelper")

    // No-op by default.
    open fun log(message: String) {
    }

    open fun getContext(): Context {return context}

    /**
     * Mode 1 checks the work setting and mode 2 the rest setting. Any other mode leaves result
     * false, so DnD is left unchanged.
     */
    open suspend fun applyDndPolicy(settings: TimerSettings, mode: Int) {
        log("disable DnD if managed")
        var result = false
        when(mode) {
            1 -> {
                result = settings.getEnableWorkDoNotDisturb()
            }

            2 -> {
                result = settings.getEnableRestDoNotDisturb()
            }
        }

        log("got result: " + result)
        if(result) {
            // false selects INTERRUPTION_FILTER_ALL, which turns DnD off.
            setDndMode(false)
        }
    }

    open fun enableDnd() {
        log("enable DnD")
        setDndMode(true)
    }

    // Set Do Not Disturb mode if notification policy access is granted
    // In test mode, sets an override flag instead of making actual calls
    open fun setDndMode(enabled: Boolean) {
        log("request set dnd mode: "+enabled+" "+AppDndState.isTestMode())
        if(!AppDndState.isTestMode()) {
            val notificationManager = getContext().getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            // Without policy access the request is skipped silently. setInterruptionFilter throws
            // SecurityException without that access.
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                notificationManager.setInterruptionFilter(
                    if (enabled) NotificationManager.INTERRUPTION_FILTER_PRIORITY else NotificationManager.INTERRUPTION_FILTER_ALL
                )
            }
        }
        else{
            AppDndState.setDndOverride(enabled)
        }
    }
}
