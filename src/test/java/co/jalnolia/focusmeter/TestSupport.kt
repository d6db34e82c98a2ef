package co.jalnolia.focusmeter

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import app.session.AsyncStorageAccessor
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.util.ContextInitializer
import ch.qos.logback.core.android.AndroidContextUtil
import app.timer.migration.SchemaMigrator
import app.timer.session.DatabaseManager
import host.AppHost
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import android.os.Build

/**
 * The program keeps one storage accessor, one database connection and one log configuration per
 * process; each Robolectric test is a new application, so they are dropped before it starts. The
 * schema is created as the JS app does it.
 */
object TestSupport {
    fun freshApp(): Application {
        for ((owner, field) in listOf(
            AsyncStorageAccessor.Companion::class.java.declaringClass to "instance",
            DatabaseManager::class.java to "helper",
            DatabaseManager::class.java to "database",
            BgService::class.java to "instance",
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        (org.slf4j.LoggerFactory.getILoggerFactory() as LoggerContext).let {
            it.reset()
            AndroidContextUtil().setupProperties(it)
            ContextInitializer(it).autoConfig()
        }
        return RuntimeEnvironment.getApplication()
    }

    /** Runs [block] as on a phone with Android 11, whose paths differ from Android 12's. */
    fun <T> belowAndroid12(block: () -> T): T {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            return block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    fun database(app: Application): SQLiteDatabase {
        val db = DatabaseManager.getDatabase(app)
        SchemaMigrator().apply { setDatabase(db) }.migrate(0, 3)
        return db
    }
}

/** A started app with its host part, recording what the host reports. */
class StartedApp {
    init {
        TestSupport.freshApp()
    }

    val output = ArrayList<String>()
    val host = AppHost { output.add(it) }

    fun run(vararg lines: String) = host.runScript(lines.toList())

    /** Starts a focus session of [focusSecs] in a flow with a rest of [restSecs], as the JS app does. */
    fun startSession(focusSecs: Int = 60, restSecs: Int = 30, endType: String = "loop") = run(
        "schema",
        "sql INSERT INTO flows (name, type, timers, options) VALUES ('Short', 1, " +
            "'[{\"duration\":$focusSecs,\"type\":\"work\"},{\"duration\":$restSecs,\"type\":\"rest\"}]', '{\"endType\":\"$endType\"}')",
        "storage activeFlow.state {\"activeFlow.id\":2,\"activeFlow.position\":0,\"activeFlow.status\":1,\"activeFlow.completedTimers\":[]}",
        "call BgServiceWrapper requestTimerAction [\"ACTION_START_TIMER\"]",
    ).also {
        waitFor { output.any { it.matches(Regex("notification 1: \\d:\\d\\d .*")) } }
        run("wait 0.5")
    }

    /** Lets time pass until [done] holds, 10 s at most: what goes through the service takes longer on a slow machine. */
    fun waitFor(done: () -> Boolean) = repeat(100) { if (!done()) host.run("wait 0.1") }

    fun since(mark: Int) = output.drop(mark)

    /** The running BgService's controller. */
    fun controller() = BgService::class.java.getDeclaredField("controller").apply { isAccessible = true }
        .get(host.service(BgService::class.java)) as BackgroundService

    /** The last promise that the host reported settled, as it printed it. */
    fun lastPromise() = output.last { it.startsWith("promise ") }

    fun stored(key: String) = runBlocking { AsyncStorageAccessor.obtain(host.app).getItem(key) }

    fun query(sql: String): List<String> = DatabaseManager.getDatabase(host.app).rawQuery(sql, null).use { cursor ->
        generateSequence {
            if (cursor.moveToNext()) (0 until cursor.columnCount).joinToString(",") { cursor.getString(it) ?: "null" } else null
        }.toList()
    }
}
