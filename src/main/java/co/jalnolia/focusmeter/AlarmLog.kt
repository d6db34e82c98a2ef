/*
 * Holds one shared logger, named with the same tag string as WorkManagerAlarmScheduler, which
 * alarm code writes to through static calls.
 */
package co.jalnolia.focusmeter

import org.slf4j.Logger

abstract class AlarmLog {
    companion object {
        private val logger = LoggerFactory.createLogger("WorkManagerAlarmService")

        fun log(message: String) {
            logger.info(message)
        }

        fun getLogger(): Logger {
            return logger
        }
    }
}
