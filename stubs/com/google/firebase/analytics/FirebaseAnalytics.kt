// Stand-in for Firebase Analytics: the real SDK does not start without a Google project's configuration,
// which this project has not. Each event that would be reported is written to the log instead.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import org.slf4j.LoggerFactory

class FirebaseAnalytics private constructor() {
    private val log = LoggerFactory.getLogger("FirebaseAnalytics")

    fun logEvent(name: String, params: Bundle?) {
        log.info("event {} {}", name, params?.keySet()?.associateWith { params.get(it) } ?: "{}")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
