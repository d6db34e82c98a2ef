/*
 * Bundles a serialized session with the settings used to render it.
 */
package notification

import app.session.TimerSettings

class Payload(val sessionJson: String, val settings: TimerSettings)
