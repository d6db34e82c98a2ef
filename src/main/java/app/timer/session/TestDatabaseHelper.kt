/*
 * Opens test.db at schema version 3 with migrations off, so creation and upgrade leave the schema
 * untouched.
 */
package app.timer.session

import android.content.Context

class TestDatabaseHelper(context: Context, enableWAL: Boolean) : BaseDatabaseHelper(
    context, "test.db",
    TEST_DATABASE_VERSION, false, enableWAL
) {
    override val logPrefix = "BgTimerService-"

    companion object {
        const val TEST_DATABASE_VERSION = 3
    }
}
