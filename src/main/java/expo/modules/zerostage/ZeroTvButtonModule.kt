package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class ZeroTvButtonModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroTvButton")

    View(ZeroTvButtonView::class) {
      UseCSSProps()

      // Only event names declared here can be sent from the view to JS.
      Events("onZeroPress", "onZeroFocus")

      Prop("restFill") { v: ZeroTvButtonView, c: Double? ->
        v.setRestFill(argb(c))
      }

      Prop("focusFill") { v: ZeroTvButtonView, c: Double? ->
        v.setFocusFill(argb(c))
      }

      Prop("restBorder") { v: ZeroTvButtonView, c: Double? ->
        v.setRestBorder(argb(c))
      }

      Prop("focusBorder") { v: ZeroTvButtonView, c: Double? ->
        v.setFocusBorder(argb(c))
      }

      // A null width or radius falls back to zero, and a null scale to 1.0, so clearing a prop
      // restores the unscaled, square-cornered default.
      Prop("borderWidth") { v: ZeroTvButtonView, dp: Double? ->
        v.setBorderWidthDp(dp ?: 0.0)
      }

      Prop("radius") { v: ZeroTvButtonView, dp: Double? ->
        v.setRadiusDp(dp ?: 0.0)
      }

      Prop("focusScale") { v: ZeroTvButtonView, s: Double? ->
        v.setFocusScale(s ?: 1.0)
      }

      Prop("swapContent") { v: ZeroTvButtonView, b: Boolean? ->
        v.setSwapContent(b ?: false)
      }

      Prop("preferredFocus") { v: ZeroTvButtonView, b: Boolean? ->
        v.setPreferredFocus(b ?: false)
      }

      // A missing value leaves the button enabled.
      Prop("disabled") { v: ZeroTvButtonView, b: Boolean? ->
        v.setDisabled(b ?: false)
      }

      // neighbours from React: view tag ids; direction index 0..3 = up, down, left, right
      Prop("nextFocusUpTag") { v: ZeroTvButtonView, tag: Int? ->
        v.setNextFocus(0, tag)
      }
      Prop("nextFocusDownTag") { v: ZeroTvButtonView, tag: Int? ->
        v.setNextFocus(1, tag)
      }
      Prop("nextFocusLeftTag") { v: ZeroTvButtonView, tag: Int? ->
        v.setNextFocus(2, tag)
      }
      Prop("nextFocusRightTag") { v: ZeroTvButtonView, tag: Int? ->
        v.setNextFocus(3, tag)
      }

      // Runs once after a batch of prop updates has been applied
      OnViewDidUpdateProps { it.propsUpdated() }

      // Focus can only be requested on the UI thread, so this call is pinned to the main queue.
      AsyncFunction("requestButtonFocus") { view: ZeroTvButtonView ->
        view.requestButtonFocus()
      }.runOnQueue(Queues.MAIN)
    }
  }
}
