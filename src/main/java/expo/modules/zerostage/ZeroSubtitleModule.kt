/*
 * Registers an Expo native view named "ZeroSubtitle" and maps its JavaScript props onto
 * ZeroSubtitleView, replacing nulls with defaults.
 */
package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroSubtitleModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroSubtitle")
    View(ZeroSubtitleView::class) {
      // A null cues value becomes an empty JSON array string and a null subStyle becomes an empty
      // object string, and null numbers become 0.0. Only text may reach the view as null.
      Prop("cues")   { view: ZeroSubtitleView, s: String? -> view.setCues(s ?: "[]") }
      Prop("text")   { view: ZeroSubtitleView, s: String? -> view.setText(s) }
      Prop("offsetMs") { view: ZeroSubtitleView, v: Double? -> view.setOffset(v ?: 0.0) }
      Prop("subStyle") { view: ZeroSubtitleView, s: String? -> view.setStyle(s ?: "{}") }
      Prop("panelDp")  { view: ZeroSubtitleView, v: Double? -> view.setPanel(v ?: 0.0) }
      // Queues.MAIN runs setClock on the main thread, where Android views must be updated.
      AsyncFunction("setClock") { view: ZeroSubtitleView, playingMs: Double, playing: Boolean ->
        view.setClock(playingMs, playing)
      }.runOnQueue(Queues.MAIN)
    }
  }
}
