package co.jalnolia.focusmeter

/**
 * Turns the texts of notifications before they are shown; the default shows them as they are.
 * Subclasses (TestNotificationTransformer) change the texts or stop the updates.
 */
open class NotificationTransformer {
    open fun parseTitle(title: String): String = title

    open fun parseMessage(message: String): String = message

    open fun parseButton(button: String): String = button

    open fun canUpdateNotification(): Boolean = true
}
