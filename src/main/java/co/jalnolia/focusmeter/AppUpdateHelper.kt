/*
 * Asks the Play update service, synchronously, whether a newer version can be installed. The call
 * blocks the thread until the answer arrives, and any failure leads to false.
 */
package co.jalnolia.focusmeter

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateHelper {
    private val tag = "AppUpdateHelper"
    private val logger = LoggerFactory.createLogger(tag)

    private fun log(message: String) {
        logger.info(message)
    }

    fun isUpdateAvailable(context: Context): Boolean {
        log("Checking if update is available")

        // Tasks.await blocks until the info arrives. It throws when called on the main thread or
        // when the task fails, and the catch below turns either case into false.
        try {
            val appUpdateManager = AppUpdateManagerFactory.create(context)
            // request app update info
            val resultTask = appUpdateManager.appUpdateInfo
            
            // wait for result
            Tasks.await(resultTask)
            
            if (resultTask.isSuccessful) {
                val appUpdateInfo = resultTask.result
                val versionCode = appUpdateInfo.availableVersionCode()
                log("app update info version code: $versionCode")
                // Only UPDATE_AVAILABLE returns true; every other availability state falls through
                // to false.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // update is available
                    log("Update is available!")
                    return true
                }
            } else {
                log("failed to get app update info")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            log("Error checking for update")
        }
        log("No update available")
        return false
    }
}
