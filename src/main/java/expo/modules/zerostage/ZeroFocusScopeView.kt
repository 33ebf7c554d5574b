package expo.modules.zerostage

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * While [blocked] is set, no descendant of this view can take focus.
 */
class ZeroFocusScopeView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  var blocked: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      // Unblocking lets descendants take focus before this view itself.
      descendantFocusability = if (value) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS
    }
}
