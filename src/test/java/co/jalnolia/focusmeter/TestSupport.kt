package co.jalnolia.focusmeter

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import app.session.AsyncStorageAccessor
import app.timer.migration.SchemaMigrator
import app.timer.session.DatabaseManager
import org.robolectric.RuntimeEnvironment

/**
 * The program keeps one storage accessor and one database connection per process; each Robolectric
 * test is a new application, so they are dropped before it starts. The schema is created as the JS
 * app does it.
 */
object TestSupport {
    fun freshApp(): Application {
        for ((owner, field) in listOf(
            AsyncStorageAccessor.Companion::class.java.declaringClass to "instance",
            DatabaseManager::class.java to "helper",
            DatabaseManager::class.java to "database",
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        return RuntimeEnvironment.getApplication()
    }

    fun database(app: Application): SQLiteDatabase {
        val db = DatabaseManager.getDatabase(app)
        SchemaMigrator().apply { setDatabase(db) }.migrate(0, 3)
        return db
    }
}
