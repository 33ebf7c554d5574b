/*
 * Exposes ZeroTvButtonView to JavaScript as the ZeroTvButton native view, sending onZeroPress and
 * onZeroFocus events. Each prop is written straight onto a view field, with null replaced by a
 * fixed default. Once a batch of props is applied, propsUpdated runs, so the view sees the values
 * together.
 */
package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroTvButtonModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroTvButton")

    View(ZeroTvButtonView::class) {

      Events("onZeroPress", "onZeroFocus")

      // Colours arrive as a nullable number and go through argb, with null handed to argb as is.
      Prop("restFill") { v: ZeroTvButtonView, c: Double? ->
        v.restFill = argb(c)
      }

      Prop("focusFill") { v: ZeroTvButtonView, c: Double? ->
        v.focusFill = argb(c)
      }

      Prop("restBorder") { v: ZeroTvButtonView, c: Double? ->
        v.restBorder = argb(c)
      }

      Prop("focusBorder") { v: ZeroTvButtonView, c: Double? ->
        v.focusBorder = argb(c)
      }

      // Null resets to 0.0 instead of keeping the previous value, and the same holds for radius.
      Prop("borderWidth") { v: ZeroTvButtonView, dp: Double? ->
        v.borderWidthDp = dp ?: 0.0
      }

      Prop("radius") { v: ZeroTvButtonView, dp: Double? ->
        v.radiusDp = dp ?: 0.0
      }

      // Null resets to 1.0, the identity scale.
      Prop("focusScale") { v: ZeroTvButtonView, s: Double? ->
        v.focusScale = s ?: 1.0
      }

      Prop("swapContent") { v: ZeroTvButtonView, b: Boolean? ->
        v.swapContent = b ?: false
      }

      Prop("preferredFocus") { v: ZeroTvButtonView, b: Boolean? ->
        v.preferredFocus = b ?: false
      }

      Prop("disabled") { v: ZeroTvButtonView, b: Boolean? ->
        v.disabled = b ?: false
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

      // Pinned to the main queue, since Android views must be used from the UI thread.
      AsyncFunction("requestButtonFocus") { view: ZeroTvButtonView ->
        view.requestButtonFocus()
      }.runOnQueue(Queues.MAIN)
    }
  }
}
