package expo.modules.zerostage

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ZeroAvPanelModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroAvPanel")
    View(ZeroAvPanelView::class) {
      UseCSSProps()
      Events("onAvAction", "onAvClose")
      // The model reaches the view as a raw JSON string, unparsed here; visibility is a separate
      // boolean prop.
      Prop("model")   { view: ZeroAvPanelView, json: String -> view.model = json }
      Prop("visible") { view: ZeroAvPanelView, v: Boolean -> view.visible = v }
    }
  }
}
