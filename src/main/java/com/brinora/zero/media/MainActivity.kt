package com.brinora.zero.media

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.reactnative.googlecast.api.RNGCCastContext

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

/**
 * isTvDevice is read on every key press, so it is computed lazily and only once per activity
 * instance.
 */
class MainActivity : ReactActivity() {
  private val isTvDevice: Boolean by lazy {
    packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set up the splash screen
    SplashScreenManager.registerOnActivity(this)
    // Passes null instead of savedInstanceState, so no saved view or fragment state is restored on
    // recreation. SplashScreenManager must be registered before this call.
    super.onCreate(null)
    // Called after super.onCreate so the activity is fully created when the cast context is first
    // obtained.
    RNGCCastContext.getSharedInstance(this)

    if (isTvDevice) {
      TvRowFocusScroller.install(this)
    }
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // 1. Self-heal: drop focus held by a view that was detached without clearing it.
    if (isTvDevice && event.action == KeyEvent.ACTION_DOWN) {
      // Runs only on ACTION_DOWN, so each key press checks once, before the scroller or React
      // Native sees the event.
      dropStaleFocus()
    }

    // 2. Let TvRowFocusScroller consume the key if it handles it.
    if (isTvDevice && TvRowFocusScroller.onKey(this, event)) return true

    // 3. Everything else goes to React Native.
    return super.dispatchKeyEvent(event)
  }

  /**
   * Reads the focused view directly and clears focus only when it is no longer attached
   * under the decor view.
   */
  private fun dropStaleFocus() {
    val root = window?.decorView ?: return
    val focused = root.findFocus() ?: return
    // Walk ancestors; if we can't reach the decor view the focused view was detached
    // without clearing focus.
    var p: ViewParent? = focused.parent
    while (p is View) {
      // Uses identity, not equality. Reaching a non-View parent without meeting root means the
      // view is detached.
      if (p === root) return // still attached: fine
      p = p.parent
    }
    // Not attached. Clear focus from the root (or the focused view itself).
    (root as? ViewGroup)?.clearFocus() ?: focused.clearFocus()
  }

  /**
   * Returns the main component name
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
   * On Android 11 and lower, align back-button behavior with Android S by moving
   * root activities to the background instead of finishing them.
   */
  override fun invokeDefaultOnBackPressed() {
    // Build.VERSION_CODES.R is API 30 (Android 11), so this branch covers API 30 and below.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the task root; only then is
      // it finished.
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Use the default back button implementation on Android S
    // because it's doing more than [Activity.moveTaskToBack] in fact.
    super.invokeDefaultOnBackPressed()
  }
}
