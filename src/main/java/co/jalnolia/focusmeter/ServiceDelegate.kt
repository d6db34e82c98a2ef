/*
 * Exposes a service's package name, foreground start and stop, and self-stop through an interface
 * instead of the service itself.
 */
package co.jalnolia.focusmeter

import android.app.Notification

/**
 * Delegate interface for service method invocation
 */
interface ServiceDelegate {
    fun getServicePackageName(): String
    fun callServiceMethodStartForeground(notificationId: Int, notification: Notification)
    fun callServiceMethodStopForeground(removeNotification: Boolean)
    fun callServiceMethodStopSelf()
}
