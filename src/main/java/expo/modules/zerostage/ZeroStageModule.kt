/*
 * Registers a native view called ZeroStage with the Expo modules framework, wiring each JavaScript
 * prop to a setter on ZeroStageView and declaring the events that view can send back. After a
 * batch of props is applied, the framework calls propsUpdated. A main-queue async function lets
 * JavaScript ask the view to take focus.
 */
package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroStageModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ZeroStage")

    View(ZeroStageView::class) {

      // Only event names declared here can be received as callbacks on the JavaScript side.
      Events(
        "onStageChange",
        "onIndexChange",
        "onOpen",
        "onLongPress",
        "onCountdownStart",
        "onCountdownDone"
      )

      Prop("metrics") { view: ZeroStageView, metrics: StageMetrics ->
        view.setMetrics(metrics)
      }
      Prop("colors") { view: ZeroStageView, colors: StageColors ->
        view.setColors(colors)
      }
      Prop("rows") { view: ZeroStageView, rows: List<StageRow> ->
        view.setRows(rows)
      }
      Prop("rowCount") { view: ZeroStageView, count: Int ->
        view.setRowCount(count)
      }
      Prop("resetKey") { view: ZeroStageView, key: String ->
        view.setResetKey(key)
      }
      Prop("stage") { view: ZeroStageView, stage: Int ->
        view.setInitialStage(stage)
      }
      Prop("indices") { view: ZeroStageView, indices: Map<String, Int> ->
        view.setInitialIndices(indices)
      }
      // Credits is nullable, so a null from JavaScript reaches setCredits as null.
      Prop("credits") { view: ZeroStageView, credits: StageCredits? ->
        view.setCredits(credits)
      }
      Prop("labels") { view: ZeroStageView, labels: StageLabels ->
        view.setLabels(labels)
      }
      Prop("autoFocus") { view: ZeroStageView, autoFocus: Boolean ->
        view.setAutoFocus(autoFocus)
      }
      Prop("trailerActive") { view: ZeroStageView, active: Boolean ->
        view.setTrailerActive(active)
      }

      OnViewDidUpdateProps { view: ZeroStageView ->
        view.propsUpdated()
      }

      // Android views must be focused on the UI thread, which is why this function is pinned to
      // the main queue.
      AsyncFunction("requestStageFocus") { view: ZeroStageView ->
        view.requestFocus()
        // Returning Unit makes the promise resolve with no value instead of the Boolean that
        // requestFocus returns.
        Unit
      }.runOnQueue(Queues.MAIN)
    }
  }
}
