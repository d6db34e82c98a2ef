package host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app under Robolectric, its Android host here, and plays the script given as argument.
 */
object Host {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("host.script", args[0])
        // Robolectric reports each broadcast it delivers on standard error; those lines are dropped.
        val errors = System.err
        System.setErr(java.io.PrintStream(object : java.io.OutputStream() {
            private val line = java.io.ByteArrayOutputStream()
            override fun write(b: Int) {
                line.write(b)
                if (b == '\n'.code) {
                    if (!line.toString().contains("Matching wrappers")) errors.write(line.toByteArray())
                    line.reset()
                }
            }
        }, true))
        val result = JUnitCore.runClasses(HostRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class HostRun {
    @Test
    fun run() {
        val host = AppHost()
        try {
            host.runScript(File(System.getProperty("host.script")).readLines())
        } catch (e: Exception) {
            // As on a device, an uncaught exception ends the app.
            println("app crashed: $e")
            if (System.getProperty("host.trace") != null) e.printStackTrace()
        }
    }
}
