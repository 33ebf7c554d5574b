package com.brinora.zero.media

import android.content.Intent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * System-level actions exposed to JS.
 *
 * `restart()` relaunches the app's launcher activity and exits the process.
 */
class SystemControlModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ZeroSystemControl"

  /**
   * Asks TvRowFocusScroller to restore focus to a recently focused view and resolves
   * the number it returns (0 if it fails).
   */
  @ReactMethod
  fun restoreRecentFocus(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      // Any Throwable becomes 0, so the promise always resolves and never rejects.
      val n = try { TvRowFocusScroller.restoreRecent() } catch (t: Throwable) { 0 }
      promise.resolve(n)
    }
  }

  @ReactMethod
  fun restart() {
    val context = reactApplicationContext
    UiThreadUtil.runOnUiThread {
      val pm = context.packageManager
      val launch = pm.getLaunchIntentForPackage(context.packageName)
      val comp = launch?.component
      if (comp != null) {
        // Clear the whole task and start the launcher activity fresh.
        val restart = Intent.makeRestartActivityTask(comp)
        context.startActivity(restart)
      }
      // Exit the process whether or not a relaunch was started.
      Runtime.getRuntime().exit(0)
    }
  }
}
