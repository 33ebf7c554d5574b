/*
 * Registers the native ZeroHero view, passes the colors, topInset, creditsHidden and part props on
 * to it, and exposes setModel, which hands the model and the animated flag to the view's show
 * method.
 */
package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroHeroModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroHero")

    View(ZeroHeroView::class) {

      Prop("colors") { view: ZeroHeroView, c: HeroColorsRecord ->
        view.colors = c
      }
      Prop("topInset") { view: ZeroHeroView, p: Double ->
        view.topInset = p
      }
      Prop("creditsHidden") { view: ZeroHeroView, h: Boolean ->
        view.setCreditsHidden(h)
      }
      Prop("part") { view: ZeroHeroView, i: Int ->
        view.part = i
      }

      // This runs on the main queue because show builds and animates views. A null model leaves
      // the shown layer empty.
      AsyncFunction("setModel") { view: ZeroHeroView, m: HeroModelRecord?, animated: Boolean ->
        view.show(m, animated)
      }.runOnQueue(Queues.MAIN)
    }
  }
}
