/*
 * Registers an Expo module named ZeroTvSeekbar that exposes ZeroTvSeekbarView to JavaScript,
 * declares its onZeroFocus event, maps each prop onto a view setter, redraws the view after every
 * prop update and offers a main-queue function for taking focus.
 */
package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroTvSeekbarModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ZeroTvSeekbar")

        View(ZeroTvSeekbarView::class) {
            Events("onZeroFocus")

            // 進捗値 (未指定なら 0)
            Prop("progress") { view: ZeroTvSeekbarView, progress: Double? ->
                view.setProgress((progress ?: 0.0).toFloat())
            }

            // ARGB Int 色
            Prop("trackColor") { view: ZeroTvSeekbarView, color: Double? ->
                color?.let { view.setTrackColor(argb(it)) }
            }

            // Colors arrive as Double and pass through argb before reaching the view; a null color
            // is skipped, so the view keeps its previous color, as with the knob and rest-fill
            // props.
            Prop("fillColor") { view: ZeroTvSeekbarView, color: Double? ->
                color?.let { view.setFillColor(argb(it)) }
            }

            Prop("knobColor") { view: ZeroTvSeekbarView, color: Double? ->
                color?.let { view.setKnobColor(argb(it)) }
            }

            Prop("restFillColor") { view: ZeroTvSeekbarView, color: Double? ->
                color?.let { view.setRestFillColor(argb(it)) }
            }

            // Props が更新されたら invalidate して onDraw を再トリガー
            OnViewDidUpdateProps { view: ZeroTvSeekbarView ->
                view.invalidate()
            }

            // フォーカスが無ければシークバーへフォーカスを要求する (メインスレッドで実行)
            AsyncFunction("requestSeekbarFocus") { view: ZeroTvSeekbarView ->
                if (!view.isFocused) {
                    // Only called while unfocused, so a repeated call made while the view is
                    // focused does nothing.
                    view.requestFocus()
                }
            }.runOnQueue(Queues.MAIN)
        }
    }
}
