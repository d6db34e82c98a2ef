/*
 * Starts a flow for the session built from a context. It loads the flow details and applies the
 * do-not-disturb policy for the session type. It then runs the scheduled step with a callback that
 * starts a timer for each response, and finally starts the background tick.
 */
package app.session

import android.content.Context
import co.jalnolia.focusmeter.TimeUtils
import org.json.JSONObject

class FlowRunner {

    suspend fun setupFlow(context: Context) {
        val session = TimerActionHandler.create(context)
        TimerActionHandler.loadFlowDetails(session)

        val activeSession = session.session!!
        val flowId = activeSession.sessionType

        val dndHelper = session.doNotDisturbHelper
        val settings = session.userSettingsService
        dndHelper.applyDndPolicy(settings, flowId)

        // Forwards every response to the timer action handler of this session
        val responseCallback = object : TimerActionHandler.StepAction {
            override suspend fun run(responseMap: JSONObject): Boolean {
                // The start time is taken when the callback runs, not when the flow was set up.
                return TimerActionHandler.startTimer(
                    TimerActionHandler.ServiceCallbacks(context), session, responseMap, TimeUtils.nowMillis()
                )
            }
        }

        TimerActionHandler.runScheduledStep(session, responseCallback, true)
        // Started only after runScheduledStep returns with the listener handed over.
        session.bgServiceCaller.startAndEnableTick()
    }
}
