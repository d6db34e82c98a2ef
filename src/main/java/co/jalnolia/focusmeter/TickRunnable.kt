/*
 * Repeats eventHandler.onTick at a fixed interval on the given Handler. start removes pending
 * posts and schedules the first run, and each run ticks and then reposts itself. pause only clears
 * running, so the run already posted returns without reposting and the chain ends. stop also sets
 * stopped for good and drops pending posts, so a later start posts runs that return at once.
 */
package co.jalnolia.focusmeter

import android.os.Handler
import java.text.SimpleDateFormat
import java.util.Date

class TickRunnable(
    /**
     * The interval between ticks in milliseconds.
     */
    private var intervalMillis: Long,

    /**
     * The event handler that receives tick events.
     */
    private var eventHandler: TickEventHandler,

    /**
     * Handler used to schedule the runnable execution.
     */
    private var currentHandler: Handler,
) : Runnable {

    private val logger = LoggerFactory.createLogger(TAG)
    private var running = false
    private var stopped = false
    private var tickSequence = 0L
    private var tickCount = 0L
    private var lastTickMillis = 0L
    private var debugLogging = false
    private var startCount = 0

    fun stop() {
        pause()
        stopped = true
        currentHandler.removeCallbacks(this)
    }

    fun pause() {
        running = false
    }

    fun start() {
        running = true
        // Clearing pending posts first keeps a second start call from running two tick chains in
        // parallel.
        currentHandler.removeCallbacks(this)
        this.scheduleNext()
        startCount++;
    }

    fun isRunning(): Boolean {
        return running
    }

    /**
     * Schedules the next run.
     */
    fun scheduleNext() {
        currentHandler.postDelayed(this, this.intervalMillis)
    }

    override fun run() {
        // Do nothing once stopped or while paused
        if (stopped || !running) {
            return
        }

        // Tick
        eventHandler.onTick()

        // Schedule the next tick
        currentHandler.postDelayed(this, this.intervalMillis)

        if (debugLogging) {
            val now = System.currentTimeMillis()
            // This is the gap since the previous logged tick, and the first logged tick reports
            // +0. For example, lastTickMillis 5000 and now 5250 log +250.
            val timeSinceLastTick = if (lastTickMillis > 0L) {
                now - lastTickMillis
            } else {
                0L
            }
            val currentTime = SimpleDateFormat("HH:mm:ss.SSS").format(Date())
            logger.info("ticker #${tickSequence} at $currentTime #${tickCount} +$timeSinceLastTick")

            lastTickMillis = now
            tickCount++
        }
    }

    companion object {
        var TAG = "TickRunnable"
    }
}
