package co.jalnolia.focusmeter

import org.slf4j.Logger

object LoggerFactory {
    /**
     * All loggers in this package come from here with the tag passed through unchanged.
     */
    fun createLogger(tag: String): Logger = org.slf4j.LoggerFactory.getLogger(tag)
}
