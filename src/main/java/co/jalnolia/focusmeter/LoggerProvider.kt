package co.jalnolia.focusmeter

object LoggerProvider {
    /**
     * All loggers in this package come from here with the tag passed through unchanged.
     */
    fun createLogger(tag: String): kd.c_2 = kd.e_2.k(tag)
}
