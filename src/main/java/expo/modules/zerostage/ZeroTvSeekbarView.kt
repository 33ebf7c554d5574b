/*
 * Keeps a progress value and four colours, and draws the bar from them in onDraw. It reports each
 * gain or loss of D-pad focus through the onZeroFocus event. A progress change repaints at once.
 * The colour setters only store the value, so a new colour appears on the next draw, for example
 * the one a focus change triggers.
 */
package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

// D-pad focusable progress bar: a rounded track, the fill up to the progress (the fill colour while
// focused, the rest fill colour otherwise) and a knob at its end.
class ZeroTvSeekbarView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  private val onZeroFocus by EventDispatcher()

  private var progress = 0f
  private var trackColor = 0x4DFFFFFF
  private var fillColor = Color.WHITE
  private var knobColor = Color.WHITE
  /**
   * The literal is above Int.MAX_VALUE, so Kotlin types it as Long. toInt() keeps the same 32 ARGB
   * bits.
   */
  private var restFillColor = 0xB3FFFFFF.toInt()

  private val density = context.resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val rect = RectF()

  init {
    isFocusable = true
    // The view can take focus from keys but not from touch, so tapping it on a touch screen does
    // not focus it.
    isFocusableInTouchMode = false
    // ExpoView is a ViewGroup, and a ViewGroup skips onDraw by default. Without this line the bar
    // would never be drawn.
    setWillNotDraw(false)
  }

  // Clamped to 0..1.
  fun setProgress(value: Float) {
    // Out-of-range values are pinned, so 1.3 draws a full bar and -0.2 an empty one. This keeps
    // the fill rect from ever passing the track's ends.
    progress = value.coerceIn(0f, 1f)
    invalidate()
  }

  fun setTrackColor(color: Int) { trackColor = color }

  fun setFillColor(color: Int) { fillColor = color }

  fun setKnobColor(color: Int) { knobColor = color }

  fun setRestFillColor(color: Int) { restFillColor = color }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // Focus enlarges the parts: the knob radius is 7 dp and the bar height 6 dp, against 5 dp and
    // 4 dp at rest. Both are scaled to pixels by the screen density.
    val knob = (if (isFocused) 7f else 5f) * density
    val bar = (if (isFocused) 6f else 4f) * density
    // The track is inset by the knob radius on both sides, so the knob circle stays inside the
    // view at 0 and at 1. With a 280 px width, density 1 and no focus, the track runs from 5 to
    // 275, and progress 0.5 puts the knob at 5 + 270 * 0.5 = 140.
    val left = knob
    val right = width - knob
    val cy = height / 2f
    rect.set(left, cy - bar / 2, right, cy + bar / 2)
    paint.color = trackColor
    canvas.drawRoundRect(rect, bar / 2, bar / 2, paint)
    val x = left + (right - left) * progress
    // The track rect is reused with its right edge cut to the knob centre, so the fill overlays
    // the start of the track. At progress 0 it has zero width.
    rect.right = x
    paint.color = if (isFocused) fillColor else restFillColor
    canvas.drawRoundRect(rect, bar / 2, bar / 2, paint)
    paint.color = knobColor
    canvas.drawCircle(x, cy, knob, paint)
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    // Focus changes the bar size and the fill colour, so the view must repaint before the event
    // goes out.
    invalidate()
    onZeroFocus(mapOf("focused" to gainFocus))
  }
}
