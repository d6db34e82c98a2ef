// Stand-in for React Native's DeviceEventManagerModule (com.facebook.react:react-android): events that
// native code emits go to the listener that the host sets on ReactApplicationContext.
package com.facebook.react.modules.core

interface DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
