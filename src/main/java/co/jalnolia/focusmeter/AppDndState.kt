package co.jalnolia.focusmeter

abstract class AppDndState {
    companion object {
        // Test mode flag - when true, skips actual DND calls and uses overrides
        private var testMode = false
        /**
         * In test mode this records the last state passed to setDndMode.
         */
        private var dndOverride = false

        fun isTestMode(): Boolean {
            return testMode
        }

        fun setDndOverride(enabled: Boolean) {
            dndOverride = enabled
        }
    }
}
