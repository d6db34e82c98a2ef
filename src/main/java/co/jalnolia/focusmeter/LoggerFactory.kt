package co.jalnolia.focusmeter

import ch.qos.logback.core.status.Status
import ch.qos.logback.core.status.StatusListener
import org.slf4j.Logger

object LoggerFactory {
    /**
     * All loggers in this package come from here with the tag passed through unchanged.
     */
    fun createLogger(tag: String): Logger = org.slf4j.LoggerFactory.getLogger(tag)
}

/**
 * logback's own report on its configuration (assets/logback.xml names this listener): only errors
 * are printed, so that the console shows the app's log alone.
 */
class LogStatusListener : StatusListener {
    override fun addStatusEvent(status: Status) {
        if (status.level == Status.ERROR) System.err.println(status)
    }
}
