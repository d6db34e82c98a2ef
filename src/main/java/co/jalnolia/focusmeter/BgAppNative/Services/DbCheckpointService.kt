/*
 * Subclass of BaseDbService that sends its debug output to info-level logging; its checkpoint
 * method does no database work and only writes a debug log line.
 */
package co.jalnolia.focusmeter.BgAppNative.Services

import app.timer.session.BaseDbService
import co.jalnolia.focusmeter.LoggerFactory

class DbCheckpointService : BaseDbService() {
    private val logger = LoggerFactory.createLogger("DbCheckpointService")
    override fun logMessage(value: String) {
      logger.info(value)
    }
  
    /**
     * Checkpointing is skipped since WAL mode is disabled.
     */
    suspend fun saveCheckpoint() {
      try {
        logger.debug("WAL mode disabled - checkpoint skipped")
      } catch (e: Exception) {
        logger.error("Failed to save checkpoint: ${e.message}", e)
      }
    }
  }
