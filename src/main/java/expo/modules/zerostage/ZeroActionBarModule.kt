/*
 * Exposes ZeroAvPanelView's sibling ZeroActionBarView to JavaScript as ZeroActionBar; the model
 * prop arrives as a JSON string that setModel must parse.
 */
package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroActionBarModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroActionBar")
    View(ZeroActionBarView::class) {
      Events("onBarPress", "onBarFocus", "onBarSize")
      Prop("model")   { view: ZeroActionBarView, json: String -> view.setModel(json) }
      // Forced onto the main thread instead of Expo's default async queue, because focusItem acts
      // directly on the view.
      AsyncFunction("focusItem") { view: ZeroActionBarView, id: String -> view.focusItem(id) }.runOnQueue(Queues.MAIN)
    }
  }
}
