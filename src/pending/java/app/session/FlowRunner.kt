package app.session

import android.content.Context
import org.json.JSONObject

class FlowRunner {

    suspend fun setupFlow(context: Context) {
        val session = AlertManager.createSession(context)
        AlertManager.prepare(session)

        // Throws NullPointerException if no active session exists after prepare.
        val activeSession = session.getSession()!!
        val flowId = activeSession.getFlowId()

        val dndHelper = session.getDoNotDisturbHelper()
        val settings = session.getUserSettingsService()
        dndHelper.applyDndPolicy(settings, flowId)

        // Forwards every response to the timer action handler of this session
        val responseCallback = object : AlertManager.ResponseNodeListener {
            override suspend fun onResponseReceived(responseMap: JSONObject) {
                // The timestamp is taken as each response arrives, not at setup.
                AlertManager.handleTimerAction(
                    AlertManager.AlertContext(context), session, responseMap, TimeProvider.nowMillis()
                )
            }
        }

        AlertManager.start(session, responseCallback, true)
        // Started only after AlertManager.start returns with the listener handed over.
        session.getBackgroundService().start()
    }
}
