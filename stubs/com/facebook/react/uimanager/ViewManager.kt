// Stand-in for React Native's ViewManager (com.facebook.react:react-android); no package here has views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
