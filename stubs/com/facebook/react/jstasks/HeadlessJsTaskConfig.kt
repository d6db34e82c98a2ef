// Stand-in for React Native's headless JS task description (com.facebook.react:react-android).
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
    val taskKey: String,
    val data: WritableMap?,
    val timeout: Long,
    val isAllowedInForeground: Boolean,
)
