// Stand-in for Firebase's app setup: the real SDK does not start without a Google project's
// configuration, which this project has not. It only notes that Firebase was asked to start.
package com.google.firebase

import android.content.Context
import org.slf4j.LoggerFactory

class FirebaseApp private constructor() {
    companion object {
        private val instance = FirebaseApp()

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            LoggerFactory.getLogger("FirebaseApp").info("initialized for {}", context.packageName)
            return instance
        }
    }
}
