/*
 * Draws the card stroke in two passes. First, when `color` is not transparent, it draws a rounded
 * rectangle inset by half the border width. Then, when `progress` is above zero, it strokes part
 * of a cached clockwise perimeter path. The cached path and its `PathMeasure` are rebuilt only
 * when `pathFor` no longer matches the current size. The `radius` and `progressW` setters clear
 * `pathFor` to force that rebuild.
 */
package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.view.View

/**
 * Stroke drawn around a card: an optional full-perimeter static border (`color`)
 * plus an optional clockwise progress trail sweeping over the corners
 * (`progress`, 0…1).
 */
class RingView(context: Context) : View(context) {
  // Static border.
  var color: Int = Color.TRANSPARENT
    set(value) {
      if (field != value) { field = value; invalidate() }
    }
  var strokeW: Float = 1f
  var radius: Float = 0f
    set(value) {
      // Clearing the key forces a path rebuild on the next draw, because the key itself encodes
      // only width and height.
      if (field != value) { field = value; pathFor = -1L }
    }

  // Clockwise progress trail (0…1).
  var progress: Float = 0f
    set(value) {
      if (field != value) { field = value; invalidate() }
    }
  var progressColor: Int = Color.WHITE
  var progressW: Float = 3f
    set(value) {
      if (field != value) { field = value; pathFor = -1L }
    }

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }
  private val r = RectF()
  private val path = Path()
  private val part = Path()
  private val measure = PathMeasure()
  /**
   * Width sits in the high 32 bits and height in the low 32 bits; -1 matches no real non-negative
   * size.
   */
  private var pathFor = -1L

  override fun onDraw(canvas: Canvas) {
    if (color != Color.TRANSPARENT) {
      paint.color = color
      paint.strokeWidth = strokeW
      // The inset keeps the whole stroke inside the view, e.g. `strokeW` 2 gives a rect from 1 to
      // width-1.
      val inset = strokeW / 2
      r.set(inset, inset, width - inset, height - inset)
      canvas.drawRoundRect(r, radius, radius, paint)
    }

    // At zero or negative progress no trail is drawn and the cached path is left untouched.
    if (progress <= 0f) return

    // The trail path is rebuilt only when the view size, the radius or the trail width changes.
    val key = (width.toLong() shl 32) or height.toLong()
    if (key != pathFor) {
      pathFor = key
      val inset = progressW / 2
      r.set(inset, inset, width - inset, height - inset)
      path.reset()
      // The path starts just right of the top-left corner and runs clockwise back to it. On a
      // 100×100 view with `progressW` 4 and radius 0, the rect spans 2..98, so the length is 384
      // and progress 0.25 covers the top edge.
      path.moveTo(r.left + radius, r.top)
      path.lineTo(r.right - radius, r.top)
      path.arcTo(RectF(r.right - radius * 2, r.top, r.right, r.top + radius * 2), -90f, 90f)
      path.lineTo(r.right, r.bottom - radius)
      path.arcTo(RectF(r.right - radius * 2, r.bottom - radius * 2, r.right, r.bottom), 0f, 90f)
      path.lineTo(r.left + radius, r.bottom)
      path.arcTo(RectF(r.left, r.bottom - radius * 2, r.left + radius * 2, r.bottom), 90f, 90f)
      path.lineTo(r.left, r.top + radius)
      path.arcTo(RectF(r.left, r.top, r.left + radius * 2, r.top + radius * 2), 180f, 90f)
      measure.setPath(path, false)
    }

    part.reset()
    val len = measure.length
    // Progress above 1 is clamped to the full perimeter, and the segment begins with a moveTo so
    // `part` starts at the path origin.
    measure.getSegment(0f, len * progress.coerceAtMost(1f), part, true)
    progressPaint.color = progressColor
    progressPaint.strokeWidth = progressW
    canvas.drawPath(part, progressPaint)
  }
}
