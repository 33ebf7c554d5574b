/*
 * Chooses which subtitle text to show and draws it. Text comes either from a cue table of start
 * and end seconds with text, or from a plain string when the table is empty. The playhead is
 * estimated from the last clock anchor plus the uptime elapsed since then, minus the offset. While
 * playing, a Choreographer callback re-runs that lookup each frame and reposts itself, and drawing
 * is requested only when the chosen text changes. onDraw lays out one or two centered blocks
 * within the view width, which shrinks by the animated side-panel fraction.
 */
package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Choreographer
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native subtitle renderer: a Choreographer-driven clock computes the
 * current cue per frame from the interpolated playhead, and the view
 * redraws only when the shown text changes. Paused = static.
 */
class ZeroSubtitleView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val density = context.resources.displayMetrics.density

  /**
   * starts, ends and texts are parallel arrays by cue index. The binary search in current()
   * assumes starts is ascending.
   */
  private var starts = DoubleArray(0)
  private var ends = DoubleArray(0)
  private var texts = Array(0) { "" }
  private var plainText: String = ""

  private var fontDp = 32.0f
  private var bottomDp = 28.0f
  private var topAnchored = false
  private var topInsetDp = 48.0f
  private var bgOpacity = 0.0f
  private var dual = false
  private var dualBottom = false
  private var withControls = false

  private var panelDp = 0.0f
  /**
   * Runs from 0 to 1 and scales panelDp, so the usable width slides rather than jumping.
   */
  private var panel = 0.0f
  private var panelAnim: android.animation.ValueAnimator? = null

  private var offsetMs = 0.0
  private var anchorPos = 0.0
  /**
   * Uptime in milliseconds when anchorPos, in seconds, was taken.
   */
  private var anchorAt = 0L
  private var playing = false
  /**
   * Stops the frame callback from being posted twice before it runs.
   */
  private var ticking = false
  private var shown = ""

  private val fill = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
  private val outline = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.argb(242, 0, 0, 0)
    style = Paint.Style.STROKE
    strokeJoin = Paint.Join.ROUND
  }
  private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
  private val rect = RectF()

  override val shouldUseAndroidLayout = true

  init {
    setWillNotDraw(false)
    val face = ZeroFonts.medium(context)
    fill.typeface = face
    outline.typeface = face
  }

  fun setCues(json: String) {
    // Malformed JSON clears the table, so plainText is shown instead.
    val arr = try { JSONArray(json) } catch (_: Exception) { JSONArray() }
    val n = arr.length()
    starts = DoubleArray(n)
    ends = DoubleArray(n)
    texts = Array(n) { "" }
    for (i in 0 until n) {
      val c = arr.optJSONArray(i) ?: continue
      starts[i] = c.optDouble(0)
      ends[i] = c.optDouble(1)
      texts[i] = c.optString(2)
    }
    refresh()
  }

  fun setText(t: String?) {
    plainText = t ?: ""
    refresh()
  }

  fun setOffset(ms: Double) {
    offsetMs = ms
    refresh()
  }

  fun setStyle(json: String) {
    // Malformed JSON leaves the previous style in place.
    val o = try { JSONObject(json) } catch (_: Exception) { return }
    fontDp = o.optDouble("fontDp", 32.0).toFloat()
    bottomDp = o.optDouble("bottomDp", 28.0).toFloat()
    topAnchored = o.optBoolean("topAnchored")
    topInsetDp = o.optDouble("topInsetDp", 48.0).toFloat()
    bgOpacity = o.optDouble("bgOpacity", 0.0).toFloat()
    dual = o.optBoolean("dual")
    dualBottom = o.optString("dualPlacement") == "bottom"
    withControls = o.optBoolean("withControls")
    // Style changes only how the text is drawn, not which text, so a redraw is enough.
    invalidate()
  }

  /** Reflow for the side panel: animate the text column's width so
   *  wrapping stays centered in the visible area. 0 = full width. */
  fun setPanel(widthDp: Double) {
    val target = if (widthDp > 0) 1f else 0f
    // On close, panelDp keeps the old width so the animation shrinks from it.
    if (widthDp > 0) panelDp = widthDp.toFloat()
    panelAnim?.cancel()
    // Starts from the current fraction, so reversing mid-animation continues smoothly.
    panelAnim = android.animation.ValueAnimator.ofFloat(panel, target).apply {
      duration = 320
      interpolator = android.view.animation.PathInterpolator(0.2f, 0.8f, 0.2f, 1f)
      addUpdateListener {
        panel = it.animatedValue as Float
        invalidate()
      }
      start()
    }
  }

  /** Anchor the shared playhead (pos in seconds at event time). */
  fun setClock(pos: Double, isPlaying: Boolean) {
    anchorPos = pos
    anchorAt = android.os.SystemClock.uptimeMillis()
    playing = isPlaying
    refresh()
    if (playing) startTicking()
  }

  private val frame = object : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
      // Cleared first so the startTicking call below can post the next frame.
      ticking = false
      refresh()
      if (playing && isAttachedToWindow && starts.isNotEmpty()) startTicking()
    }
  }

  private fun startTicking() {
    if (ticking) return
    ticking = true
    Choreographer.getInstance().postFrameCallback(frame)
  }

  private fun now(): Double {
    // With anchorPos 10, 1500 ms elapsed and offsetMs 500, the result is 10 + 1.5 − 0.5 = 11.0.
    val live = if (playing) (android.os.SystemClock.uptimeMillis() - anchorAt) / 1000.0 else 0.0
    return anchorPos + live - offsetMs / 1000.0
  }

  private fun current(): String {
    if (starts.isEmpty()) return plainText
    val t = now()
    // Greatest cue with start <= t.
    var lo = 0
    var hi = starts.size - 1
    var ans = -1
    while (lo <= hi) {
      // ushr keeps the midpoint non-negative even if lo + hi overflows.
      val m = (lo + hi) ushr 1
      if (starts[m] <= t) { ans = m; lo = m + 1 } else hi = m - 1
    }
    // Look back over a few earlier cues that may still be running.
    var idx = ans
    var back = 0
    // Checks the found cue and up to three before it. With starts [1,2,5], ends [4,3,6] and t=3.5,
    // ans is 1, but cue 1 ended at 3, so cue 0, which ends at 4, is returned.
    while (idx >= 0 && back < 4) {
      if (t < ends[idx]) return texts[idx]
      idx--; back++
    }
    // Reached in gaps between cues and before the first start, when ans is −1.
    return ""
  }

  private fun refresh() {
    val s = current()
    if (s != shown) {
      shown = s
      invalidate()
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    Choreographer.getInstance().removeFrameCallback(frame)
    // Lets a later setClock post again after reattaching.
    ticking = false
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (shown.isEmpty()) return
    val lines = shown.split("\n")
    // The lines after the first go to the top inset, and the first line keeps the usual anchor
    // with the bottom inset.
    if (dual && !dualBottom && lines.size >= 2) {
      drawBlock(canvas, lines.drop(1).joinToString("\n"), true, topInsetDp)
      drawBlock(canvas, lines[0], topAnchored, bottomInsetDp())
    } else {
      drawBlock(canvas, shown, topAnchored, if (topAnchored) topInsetDp else bottomInsetDp())
    }
  }

  /**
   * A bottom-anchored layout with controls gets 220 dp of clearance. A bottomDp of zero or less
   * falls back to 60.
   */
  private fun bottomInsetDp(): Float =
    if (withControls && !topAnchored) 220f else if (bottomDp > 0) bottomDp else 60f

  private fun drawBlock(canvas: Canvas, text: String, top: Boolean, inset: Float) {
    // With width 1920 px, panelDp 400, density 2 and panel 0.5, the width is 1920 − 400 = 1520.
    val boxW = (width - panelDp * density * panel).toFloat()
    val isBg = bgOpacity > 0f
    // Uses 90% of the box minus 40 dp, so 1368 − 80 = 1288 for the example above. The minimum is 1
    // px.
    val maxW = (boxW * 0.9f - 40 * density).toInt().coerceAtLeast(1)
    val cx = boxW / 2f
    fill.textSize = fontDp * density
    outline.textSize = fontDp * density
    if (isBg) fill.clearShadowLayer() else fill.setShadowLayer(4 * density, 0f, 0f, Color.argb(242, 0, 0, 0))
    outline.strokeWidth = 2.4f * density

    val layout = StaticLayout.Builder.obtain(text, 0, text.length, fill, maxW)
      .setAlignment(Layout.Alignment.ALIGN_CENTER)
      .setIncludePad(false)
      .build()
    var w = 0f
    // The layout is always maxW wide, so the background box is sized from the widest actual line.
    for (i in 0 until layout.lineCount) w = maxOf(w, layout.getLineWidth(i))
    val h = layout.height.toFloat()
    val y = if (top) inset * density else height - inset * density - h
    // The centered layout spans maxW, so shifting it by half of maxW centers it on cx.
    val left = cx - maxW / 2f

    if (isBg) {
      val pad = 16 * density
      val v = 8 * density
      val x0 = cx - w / 2f - pad
      rect.set(x0, y - v, cx + w / 2f + pad, y + h + v)
      bg.color = Color.argb((bgOpacity * 255).toInt().coerceIn(0, 255), 0, 0, 0)
      canvas.drawRoundRect(rect, 4f * density, 4f * density, bg)
    }

    canvas.save()
    canvas.translate(left, y)
    // The stroke layout uses the same text, width and size, so its lines sit exactly under the
    // fill drawn after it.
    if (!isBg) {
      val out = StaticLayout.Builder.obtain(text, 0, text.length, outline, maxW)
        .setAlignment(Layout.Alignment.ALIGN_CENTER)
        .setIncludePad(false)
        .build()
      out.draw(canvas)
    }
    layout.draw(canvas)
    canvas.restore()
  }
}
