package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.OverScroller
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Native synced-lyrics renderer: a single View that takes the full line list once and
 * animates it off the React render path.
 *
 *  - the JS side sends only the playback clock (setClock), no per-line props
 *  - a Choreographer-driven loop advances a float "level" per line
 *    (0=other, 1=neighbour of the active line, 2=active) that drives alpha and scale
 *  - text is shaped with StaticLayout once per content/width change; per frame we just draw
 *  - follow-playback auto-scroll and fling are driven by one OverScroller
 *  - finger / D-pad scrolling pauses follow for a few seconds, then it re-locks
 *  - tap a synced line → onLinePress with its start time (empty-text lines are inert)
 */
internal class ZeroLyricsView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true

  private val onLinePress by EventDispatcher() // { startMs: number }

  // --- data ---
  private var starts = DoubleArray(0)
  private var texts = emptyArray<String>()
  private var synced = true

  // --- shaped text + geometry (rebuilt on content/width change) ---
  private var layouts = arrayOfNulls<StaticLayout>(0)
  private var tops = FloatArray(0) // content Y of each line's top
  private var heights = FloatArray(0)
  private var contentH = 0f
  private var builtW = -1

  // --- per-line emphasis level: 0 other, 1 neighbour of active, 2 active; float ---
  private var levels = FloatArray(0)

  // --- clock ---
  private var anchorPos = 0.0 // ms
  private var anchorAt = 0L // uptime ms
  private var playing = false
  private var active = -1

  // --- scrolling ---
  private var scrollY = 0f
  private var userUntil = 0L // follow auto-lock is snoozed until this uptime
  private val scroller = OverScroller(context)

  // --- style ---
  private val dp = resources.displayMetrics.density
  private var fontDp = 23f
  private var align = Layout.Alignment.ALIGN_CENTER
  private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE; typeface = ZeroFonts.bold(context)
  }
  private val gapPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE; typeface = ZeroFonts.bold(context)
  }

  init {
    // ExpoView is a ViewGroup, which skips onDraw unless this is cleared.
    setWillNotDraw(false)

    // Needed to receive D-pad key events.
    isFocusable = true
  }

  // ===== bridge setters =====

  fun setLines(json: String) {
    // Malformed JSON yields an empty list.
    val a = try { JSONArray(json) } catch (_: Exception) { JSONArray() }
    starts = DoubleArray(a.length()); texts = Array(a.length()) { "" }
    for (i in 0 until a.length()) {
      // Non-array entries stay start 0 with empty text and become inert ♪ gaps.
      val o = a.optJSONArray(i) ?: continue
      starts[i] = o.optDouble(0, 0.0); texts[i] = o.optString(1, "")
    }
    levels = FloatArray(texts.size) { if (synced) 0f else 1f } // unsynced: everything lit
    active = -1; scrollY = 0f; scroller.forceFinished(true); userUntil = 0L; builtW = -1
    requestLayout(); invalidate(); kick()
  }

  fun setSynced(v: Boolean) {
    if (synced == v) return
    // Levels are not reset; they ease toward the new targets.
    synced = v; active = -1; kick()
  }

  fun setFont(sizeDp: Double, alignName: String?) {
    fontDp = sizeDp.toFloat().coerceIn(12f, 60f)
    align = if (alignName == "left") Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_CENTER
    builtW = -1; invalidate()
  }

  fun setClock(posMs: Double, isPlaying: Boolean) {
    val predicted = anchorPos + (if (playing) (SystemClock.uptimeMillis() - anchorAt).toDouble() else 0.0)
    // Re-anchor only on drift over 180 ms, a play/pause change, or while paused; small bridge
    // jitter is ignored so the extrapolated clock stays smooth.
    if (abs(posMs - predicted) > 180 || isPlaying != playing || !isPlaying) {
      anchorPos = posMs; anchorAt = SystemClock.uptimeMillis()
    }
    playing = isPlaying
    kick()
  }

  private fun now(): Double = anchorPos + (if (playing) (SystemClock.uptimeMillis() - anchorAt).toDouble() else 0.0)

  private fun lineAt(t: Double): Int {
    var lo = 0; var hi = starts.size - 1; var r = -1
    // Binary search for the last line whose start is at or before t; gives -1 before the first
    // line. Assumes starts ascend.
    while (lo <= hi) { val m = (lo + hi) ushr 1; if (starts[m] <= t) { r = m; lo = m + 1 } else hi = m - 1 }
    return r
  }

  // ===== frame loop =====
  private var ticking = false
  private var lastFrameNs = 0L
  private val padX get() = 28 * dp
  private val gapY get() = 14 * dp

  private fun kick() {
    // Only posts while attached; onAttachedToWindow kicks again.
    if (!ticking && isAttachedToWindow) {
      ticking = true
      android.view.Choreographer.getInstance().postFrameCallback(frame)
    }
  }

  private val frame = android.view.Choreographer.FrameCallback { frameNanos ->
    ticking = false
    // After idle, the first frame assumes 16 ms, and gaps are capped at 64 ms so a stall cannot
    // snap every animation to its end.
    val dt = if (lastFrameNs == 0L) 16f else ((frameNanos - lastFrameNs) / 1_000_000f).coerceIn(1f, 64f)
    lastFrameNs = frameNanos
    // Resetting lastFrameNs when idle makes the next kick start from the 16 ms default.
    if (step(dt)) kick() else lastFrameNs = 0L
    invalidate()
  }

  companion object {
    const val LEAD_MS = 200.0 // show the next line this early
    const val SMALL = 0.86f // scale of lines at or below level 1
    const val USER_PAUSE_MS = 3000L
    const val LEVEL_TAU = 110f // ms — level glide + scale settle
    const val SCROLL_TAU = 140f // ms — auto-scroll ease
  }

  /** Advance one frame; returns true while anything is still animating. */
  private fun step(dt: Float): Boolean {
    ensureLayout()
    val t = now()
    if (synced && starts.isNotEmpty()) {
      val want = lineAt(t + LEAD_MS)
      if (want != active) active = want
    }

    // level + scale settle: exponential ease toward 0/1/2 by distance from active
    var moving = false
    // Frame-rate independent ease: at dt=16, k = 1 - e^(-16/110) ≈ 0.135 of the remaining gap per
    // frame.
    val k = 1f - exp(-dt / LEVEL_TAU)
    for (i in levels.indices) {
      val target = if (!synced) 1f else when {
        i == active -> 2f
        active >= 0 && abs(i - active) == 1 -> 1f // neighbours breathe to a dim-lit plateau
        else -> 0f
      }
      val d = target - levels[i]
      if (abs(d) > 0.002f) { levels[i] += d * k; moving = true } else levels[i] = target
    }

    // scrolling: let an in-flight fling/scroller run; otherwise ease to the anchor mark
    val maxScroll = max(0f, contentH - height * 0.36f)
    if (scroller.computeScrollOffset()) {
      scrollY = scroller.currY.toFloat().coerceIn(0f, maxScroll); moving = true
    } else if (synced && active >= 0 && SystemClock.uptimeMillis() >= userUntil) {
      // Geometry can lag the line list while width is still 0, so active may be past tops.
      if (active < tops.size) {
        // anchor: active line's vertical center sits at 36% of the screen
        val want = (tops[active] + heights[active] / 2f - height * 0.36f).coerceIn(0f, maxScroll)
        val delta = want - scrollY
        if (abs(delta) > 0.5f) {
          // jumps beyond 1.5 view heights snap instantly; smaller ones are an eased follow
          scrollY = if (abs(delta) > height * 1.5f) want
          else scrollY + delta * (1f - exp(-dt / SCROLL_TAU))
          moving = true
        } else scrollY = want
      }
    }
    // Keeps ticking while playing synced so line changes are noticed, and until the snooze expires
    // so follow can re-lock.
    return moving || SystemClock.uptimeMillis() < userUntil || (playing && synced && starts.isNotEmpty())
  }

  // ===== layout shaping =====

  private fun ensureLayout() {
    val w = width - (padX * 2).toInt()
    // Width is 0 before the first layout pass; shaping waits.
    if (w <= 0 || w == builtW) return
    builtW = w
    paint.textSize = fontDp * dp; gapPaint.textSize = fontDp * 0.8f * dp
    val n = texts.size
    layouts = arrayOfNulls(n); tops = FloatArray(n); heights = FloatArray(n)
    var y = height * 0.36f - fontDp * dp // clear headroom above line 0 so it can center-lock
    y = max(gapY, y)
    for (i in 0 until n) {
      val t = if (texts[i].isEmpty()) "♪" else texts[i]
      val lay = StaticLayout.Builder.obtain(t, 0, t.length, if (texts[i].isEmpty()) gapPaint else paint, w)
        .setAlignment(align).setIncludePad(false).setLineSpacing(0f, 1.18f).build()
      layouts[i] = lay; tops[i] = y; heights[i] = lay.height.toFloat()
      y += lay.height + gapY * 2
    }
    // Half a view of extra space so the last line can still reach the anchor.
    contentH = y + height * 0.5f // bottom runway: the tail line can still center
  }

  override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
    super.onSizeChanged(w, h, ow, oh); builtW = -1; kick()
  }

  override fun onAttachedToWindow() { super.onAttachedToWindow(); kick() }
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    android.view.Choreographer.getInstance().removeFrameCallback(frame)
    ticking = false; lastFrameNs = 0L
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    ensureLayout()
    val w = width.toFloat(); val h = height.toFloat()
    val fadeH = 0.16f * h; val fadeDp = min(fadeH, 90 * dp)
    for (i in layouts.indices) {
      val lay = layouts[i] ?: continue
      val top = tops[i] - scrollY
      val bot = top + heights[i]
      if (bot < -40 * dp || top > h + 40 * dp) continue
      val lv = levels[i]
      // Level 0 → alpha 0.3, 1 → 0.55, 2 → 1.0; scale stays 0.86 up to level 1, then grows to 1.0.
      val alpha = if (lv <= 1f) 0.3f + 0.25f * lv else 0.55f + (lv - 1f) * 0.45f
      val scale = if (lv <= 1f) SMALL else SMALL + (lv - 1f) * (1f - SMALL)
      var a = alpha
      val cy = (top + bot) / 2
      // Lines fade out in the top and bottom bands (16% of height, at most 90dp).
      if (cy < fadeDp) a *= (cy / fadeDp).coerceIn(0f, 1f)
      if (cy > h - fadeDp) a *= ((h - cy) / fadeDp).coerceIn(0f, 1f)
      if (a <= 0.01f) continue
      // The layout's paint is shared by all lines of its kind, so alpha is set again before each
      // draw.
      lay.paint.alpha = (a * 255).toInt()
      canvas.save()
      val leftX = if (align == Layout.Alignment.ALIGN_CENTER) w / 2f else padX
      canvas.translate(0f, top)
      // The pivot is the horizontal centre for centred text and the left padding for left-aligned
      // text, so shrinking keeps alignment.
      canvas.scale(scale, scale, leftX, heights[i] / 2f)
      canvas.translate(padX, 0f)
      lay.draw(canvas)
      canvas.restore()
    }
  }

  // ===== touch =====

  private fun pauseFollow() { userUntil = SystemClock.uptimeMillis() + USER_PAUSE_MS }
  private fun maxScroll(): Float = max(0f, contentH - height * 0.36f)

  private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    // Returning true is needed to receive the rest of the gesture; a touch also stops any fling.
    override fun onDown(e: MotionEvent): Boolean { scroller.forceFinished(true); return true }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
      // Keeps a scrolling parent from taking over the drag.
      parent?.requestDisallowInterceptTouchEvent(true)

      pauseFollow(); scrollY = (scrollY + dy).coerceIn(0f, maxScroll()); kick(); invalidate()
      return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
      pauseFollow()
      // Negated because scrollY grows as the finger moves up.
      scroller.fling(0, scrollY.toInt(), 0, -vy.toInt(), 0, 0, 0, maxScroll().toInt())
      kick(); return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
      if (!synced) return false
      val yc = e.y + scrollY
      // The hit zone extends gapY above and below each line; the first match wins.
      for (i in tops.indices) if (yc >= tops[i] - gapY && yc <= tops[i] + heights[i] + gapY) {
        if (texts[i].isEmpty()) return false
        onLinePress(mapOf("startMs" to starts[i]))
        // A tap re-locks follow at once instead of waiting out the snooze.
        userUntil = 0L; return true
      }
      return false
    }
  })

  override fun onTouchEvent(event: MotionEvent): Boolean =
    gestures.onTouchEvent(event) || super.onTouchEvent(event)

  // D-pad / TV remote scrolling
  override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
    val dir = when (keyCode) {
      android.view.KeyEvent.KEYCODE_DPAD_UP -> -1
      android.view.KeyEvent.KEYCODE_DPAD_DOWN -> 1
      else -> 0
    }
    if (dir == 0) return super.onKeyDown(keyCode, event)
    val target = (scrollY + dir * height * 0.3f).coerceIn(0f, maxScroll())
    // At an edge the key is passed on so focus can move elsewhere.
    if (abs(target - scrollY) < 1f) return super.onKeyDown(keyCode, event)
    pauseFollow(); scroller.forceFinished(true)
    scroller.startScroll(0, scrollY.toInt(), 0, (target - scrollY).toInt(), 260)
    kick(); return true
  }
}
