// Stand-in for Firebase Crashlytics: the real SDK does not start without a Google project's configuration,
// which this project has not. What would be reported is written to the log instead.
package com.google.firebase.crashlytics

import org.slf4j.LoggerFactory

class FirebaseCrashlytics private constructor() {
    private val log = LoggerFactory.getLogger("FirebaseCrashlytics")

    fun log(message: String) = log.info(message)

    fun setCustomKey(key: String, value: String) = log.info("key {} = {}", key, value)

    fun setCustomKey(key: String, value: Int) = setCustomKey(key, value.toString())

    fun setCustomKey(key: String, value: Long) = setCustomKey(key, value.toString())

    fun setUserId(id: String) = log.info("user {}", id)

    fun recordException(throwable: Throwable) = log.warn("exception recorded", throwable)

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
