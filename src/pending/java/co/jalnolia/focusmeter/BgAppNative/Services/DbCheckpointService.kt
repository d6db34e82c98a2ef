/*
 * Subclass of BaseDbService that sends its debug output to info-level logging; its checkpoint
 * method does no database work and only writes a debug log line.
 */
package co.jalnolia.focusmeter.BgAppNative.Services

import co.jalnolia.focusmeter.getLogger

class DbCheckpointService : BaseDbService() {
    private val logger = getLogger("DbCheckpointService")
    override fun debugLog(value: String) {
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
