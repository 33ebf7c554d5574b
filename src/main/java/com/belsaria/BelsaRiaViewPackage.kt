/*
 * Registers the video view manager with React Native and supplies no native modules. Each request
 * for view managers creates a new manager instance.
 */
package com.belsaria

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class BelsaRiaViewPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return ArrayList<ViewManager<*, *>>().apply {
      add(BelsaRiaViewManager())
    }
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return emptyList()
  }
}
