package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroBackdropModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroBackdrop")
    View(ZeroBackdropView::class) {
      Events("onTrailer")

      Prop("wallpaper") { view: ZeroBackdropView, url: String? -> view.wallpaper = url }

      Prop("background") { view: ZeroBackdropView, color: String? -> view.background = color ?: "#000000" }

      AsyncFunction("show") { view: ZeroBackdropView, url: String?, id: String?, animated: Boolean ->
        view.show(url, id, animated)
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("playTrailer") { view: ZeroBackdropView, id: String, videoUrl: String, audioUrl: String? ->
        view.playTrailer(id, videoUrl, audioUrl)
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("stopTrailer") { view: ZeroBackdropView -> view.stopTrailer() }.runOnQueue(Queues.MAIN)

      AsyncFunction("setImmersive") { view: ZeroBackdropView, on: Boolean, durationMs: Double ->
        view.setImmersive(on, durationMs.toLong())
      }.runOnQueue(Queues.MAIN)
    }
  }
}
