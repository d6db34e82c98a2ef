/*
 * Carries the result of a permission check, with flags and the names of missing and provided
 * permissions.
 */
package co.jalnolia.focusmeter

data class PermissionStatus(
    val hasAllRequiredPermissions: Boolean,
    val missingPermissions: List<String>,
    val providedPermissions: List<String>,
    val hasAppSpecificStorageAccess: Boolean
)
