package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class ZeroTvButtonView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  private val onZeroPress by EventDispatcher()
  private val onZeroFocus by EventDispatcher()

  var restFill = Color.TRANSPARENT
  var restBorder = Color.TRANSPARENT
  var focusFill = Color.TRANSPARENT
  var focusBorder = Color.TRANSPARENT
  var borderWidthDp = 0.0
  var radiusDp = 0.0
  var focusScale = 1.0
  var disabled = false
    set(value) {
      field = value
      // A disabled button cannot take focus, and claimPreferred checks isFocusable.
      isFocusable = !value
    }
  var swapContent = false

  private val density = context.resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val rect = RectF()
  private var pressing = false

  init {
    isFocusable = true
    // Focus comes only from key navigation, never from touch.
    isFocusableInTouchMode = false
    // Children never take focus; this view is the single focus target.
    descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    isSoundEffectsEnabled = false
    setWillNotDraw(false)
    setClipChildren(false)
    setClipToPadding(false)
    setOnClickListener {
      if (!disabled) onZeroPress(emptyMap())
    }
  }

  // Preferred initial focus. Setting it opens a one-second claim window:
  // while it is open, focus that leaves this view (and doesn't land on
  // another ZeroTvButtonView) is taken back.
  private var claimedAt = 0L
  var preferredFocus: Boolean = false
    set(value) {
      // Setting the same value does not reopen the claim window.
      if (field == value) return
      field = value
      if (value) {
        claimedAt = android.os.SystemClock.uptimeMillis()
        // Deferred through post; claimPreferred rechecks every condition when it runs.
        post { claimPreferred() }
      }
    }

  private fun claimPreferred() {
    if (preferredFocus && isAttachedToWindow && !isFocused && isFocusable) {
      requestFocus()
    }
  }

  private fun inClaimWindow(): Boolean =
    android.os.SystemClock.uptimeMillis() - claimedAt < 1000

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (preferredFocus) {
      claimedAt = android.os.SystemClock.uptimeMillis()
      post { claimPreferred() }
    }
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    // Window regained focus while the claim window is still open.
    if (hasWindowFocus && preferredFocus && inClaimWindow()) {
      post { claimPreferred() }
    }
  }

  // Repaint after the props have been applied.
  fun propsUpdated() {
    invalidate()
  }

  // Parent-driven focus request.
  fun requestButtonFocus() {
    if (!isFocused) requestFocus()
  }

  /**
   * Children are not positioned here.
   */
  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Fill whatever the slot gives us; never report the children's natural size.
    setMeasuredDimension(
      MeasureSpec.getSize(widthMeasureSpec),
      MeasureSpec.getSize(heightMeasureSpec)
    )
  }

  override fun dispatchDraw(canvas: Canvas) {
    val focused = isFocused
    val width = width.toFloat()
    val height = height.toFloat()
    val radius = (radiusDp * density).toFloat()

    // Fill.
    val fill = if (focused) focusFill else restFill
    if (Color.alpha(fill) != 0) {
      paint.style = Paint.Style.FILL
      paint.color = fill
      rect.set(0f, 0f, width, height)
      canvas.drawRoundRect(rect, radius, radius, paint)
    }

    // Border.
    val bw = (borderWidthDp * density).toFloat()
    val border = if (focused) focusBorder else restBorder
    if (bw > 0 && Color.alpha(border) != 0) {
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = bw
      paint.color = border
      // Insetting by half the stroke keeps the border inside the bounds. For radius 12dp, border
      // 2dp and density 2: stroke 4 px, inset 2, corner radius 24 - 2 = 22 px.
      val inset = bw / 2
      rect.set(inset, inset, width - inset, height - inset)
      val stroke = (radius - inset).coerceAtLeast(0f)
      canvas.drawRoundRect(rect, stroke, stroke, paint)
    }

    // Children are drawn after the fill and border, so they sit on top.
    super.dispatchDraw(canvas)
  }

  // Two-layer exclusive content:
  // child 0 = base (unfocused), child 1 = active (focused
  // overlay). Only the relevant one draws — so a freshly-focused
  // slot shows exactly one element, no base+overlay stacked frame.
  override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
    if (swapContent && childCount >= 2) {
      val i = indexOfChild(child)
      // Returning false skips drawing this child in this state.
      if (i == 0 && isFocused) return false
      if (i == 1 && !isFocused) return false
    }
    return super.drawChild(canvas, child, drawingTime)
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    if (!gainFocus) {
      // Losing focus cancels an armed press, so the later key up does not fire.
      pressing = false
      // Focus left us. Within the claim window, take it back unless
      // another ZeroTvButtonView now holds focus.
      if (preferredFocus && inClaimWindow()) {
        // Posted so findFocus sees the view that received focus after the transfer completes.
        post {
          val next = rootView.findFocus()
          // Moving to another button is allowed, so navigation between buttons is never reversed.
          if (next !is ZeroTvButtonView) claimPreferred()
        }
      }
    }
    invalidate()
    if (focusScale != 1.0) {
      val s = if (gainFocus) focusScale.toFloat() else 1f
      // Leaving focus animates back to 1. When focusScale is 1, no animation is started.
      animate().scaleX(s).scaleY(s).setDuration(110)
        .setInterpolator(DecelerateInterpolator()).start()
    }
    onZeroFocus(mapOf("focused" to gainFocus))
  }

  // Enter/select keys while focused: press on key down, fire on key up.
  // All other keys take the default path.
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (!isFocused) return super.dispatchKeyEvent(event)
    val code = event.keyCode
    val isEnter = code == KeyEvent.KEYCODE_DPAD_CENTER ||
      code == KeyEvent.KEYCODE_NUMPAD_ENTER ||
      code == KeyEvent.KEYCODE_ENTER ||
      code == KeyEvent.KEYCODE_BUTTON_A
    if (!isEnter) return super.dispatchKeyEvent(event)
    when (event.action) {
      // Key repeats are ignored; only the first down arms the press.
      KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) pressing = true
      KeyEvent.ACTION_UP -> {
        // Fires only if the down arrived while this view was focused.
        if (pressing && !disabled) onZeroPress(mapOf<String, Any>())
        pressing = false
      }
    }
    // Both down and up are consumed, so the default key handling cannot click the view a second
    // time.
    return true
  }

  // Direction (0 up, 1 down, 2 left, otherwise right) onto the native
  // next-focus ids. A missing or non-positive id clears the link.
  fun setNextFocus(dir: Int, id: Int?) {
    // NO_ID restores the framework's default focus search in that direction.
    val v = if (id != null && id > 0) id else NO_ID
    when (dir) {
      0 -> nextFocusUpId = v
      1 -> nextFocusDownId = v
      2 -> nextFocusLeftId = v
      else -> nextFocusRightId = v
    }
  }
}
