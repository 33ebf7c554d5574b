/*
 * Exposes ZeroAvPanelView to JavaScript as ZeroAvPanel, passing the model JSON string to setModel
 * and the visible flag straight onto the view's property.
 */
package expo.modules.zerostage

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroAvPanelModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroAvPanel")
    View(ZeroAvPanelView::class) {
      Events("onAvAction", "onAvClose")
      Prop("model")   { view: ZeroAvPanelView, json: String -> view.setModel(json) }
      Prop("visible") { view: ZeroAvPanelView, v: Boolean -> view.visible = v }
    }
  }
}
