/*
 * Gives React Native three native modules built on the passed context, and no view managers.
 */
package com.brinora.zero.media

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SystemControlPackage : ReactPackage {
  /**
   * Each call builds new module instances bound to the context passed in.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(SystemControlModule(reactContext), ZeroVrModule(reactContext), SonosDiscoveryModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<out View, *>> =
    emptyList()
}
