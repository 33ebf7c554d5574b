/*
 * Registers the ZeroFocusScope native view with Expo and passes its JS "blocked" prop straight to
 * the view.
 */
package expo.modules.zerostage

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroFocusScopeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroFocusScope")
    View(ZeroFocusScopeView::class) {
      // The view's setter skips repeated values and toggles descendant focusability between
      // blocked and after-descendants.
      Prop("blocked") { view: ZeroFocusScopeView, blocked: Boolean ->
        view.blocked = blocked
      }
    }
  }
}
