/*
 * Exposes ZeroLyricsView to JavaScript as the Expo view "ZeroLyrics": three props map onto its
 * setters, with defaults when a prop is null, plus an onLinePress event and an async setClock
 * call.
 */
package expo.modules.zerostage

import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ZeroLyricsModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("ZeroLyrics")

        View(ZeroLyricsView::class) {
            Events("onLinePress")

            Prop("lines") { view: ZeroLyricsView, s: String? ->
                view.setLines(s ?: "[]")
            }

            Prop("synced") { view: ZeroLyricsView, b: Boolean? ->
                view.setSynced(b ?: true)
            }

            Prop("fontDp") { view: ZeroLyricsView, dp: Double? ->
                view.setFont(dp ?: 23.0, null)
            }

            // Runs on the main queue because Android views may only be touched from the UI thread.
            AsyncFunction("setClock") { view: ZeroLyricsView, positionSec: Double, playing: Boolean ->
                view.setClock(positionSec, playing)
            }.runOnQueue(Queues.MAIN)
        }
    }
}
