package expo.modules.zerostage

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import androidx.core.graphics.PathParser

// Logo mark drawn on a canvas: one disc path painted twice, each copy clipped to its own half.
// The halves sit vertically offset when idle and slide level when focused or loading; the whole
// mark grows on focus, spins continuously while loading and turns once on demand.
class MarkView(context: Context) : View(context) {

  private var focused = false
  private var loading = false

  private var align = 0f
  private var alignAnim: ValueAnimator? = null

  private var grow = 1f
  private var growAnim: ValueAnimator? = null

  private var spin = 0f
  private var spinAnim: ValueAnimator? = null

  /**
   * Even-odd fill turns the circles of radius 31, 22.5, 20 and 7 into two filled rings, 22.5–31
   * and 7–20, with a hole in the middle.
   */
  private val disc: Path = PathParser.createPathFromPathData(
    "M0 -31a31 31 0 1 1 0 62a31 31 0 1 1 0-62zM0 -7a7 7 0 1 0 0 14a7 7 0 1 0 0-14zM0 -22.5a22.5 22.5 0 1 0 0 45a22.5 22.5 0 1 0 0-45zM0 -20a20 20 0 1 1 0 40a20 20 0 1 1 0-40z"
  ).apply { fillType = Path.FillType.EVEN_ODD }

  private val left = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    // Gradient coordinates are in path units because the paint is used after the canvas
    // transforms.
    shader = LinearGradient(
      -R, -R, -6.199999f, R,
      Color.parseColor("#ffb02e"), Color.parseColor("#ff5a0a"), Shader.TileMode.CLAMP
    )
  }
  private val right = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    shader = LinearGradient(
      -R, -R, -6.199999f, R,
      Color.parseColor("#a4a9b3"), Color.parseColor("#3d414a"), Shader.TileMode.CLAMP
    )
  }

  fun setFocused(f: Boolean) {
    focused = f
    growAnim?.cancel()
    // Starting from the current grow keeps a reversal mid-animation from jumping.
    growAnim = ValueAnimator.ofFloat(grow, if (f) FOCUS_SCALE else 1f).apply {
      duration = 150
      addUpdateListener {
        grow = it.animatedValue as Float
        invalidate()
      }
      start()
    }
    level()
  }

  fun setLoading(l: Boolean) {
    // Repeated calls are ignored so the loop is not restarted.
    if (l == loading) return
    loading = l
    spinAnim?.cancel()
    if (l) {
      spinAnim = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 700
        interpolator = LinearInterpolator()
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
          spin = it.animatedValue as Float
          invalidate()
        }
        start()
      }
    } else {
      // finish the current revolution instead of snapping back
      turnFrom(spin)
    }
    level()
  }

  fun turn() {
    turnFrom(0f)
  }

  private fun turnFrom(from: Float) {
    // Any running spin is cancelled here, including the loading loop.
    spinAnim?.cancel()
    spinAnim = ValueAnimator.ofFloat(from, 360f).apply {
      duration = 700
      interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
      addUpdateListener {
        // The modulo brings the finished angle back to 0, the rest angle.
        spin = (it.animatedValue as Float) % 360f
        invalidate()
      }
      start()
    }
  }

  // The endless loading spin holds no frame callbacks while the view is off the window.
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    spinAnim?.pause()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    spinAnim?.resume()
  }

  // Halves are level while focused or loading, offset otherwise.
  private fun level() {
    val target = if (!focused && !loading) 0f else 1f
    alignAnim?.cancel()
    alignAnim = ValueAnimator.ofFloat(align, target).apply {
      duration = 190
      interpolator = PathInterpolator(0.65f, 0f, 0.35f, 1f)
      addUpdateListener {
        align = it.animatedValue as Float
        invalidate()
      }
      start()
    }
  }

  override fun onDraw(canvas: Canvas) {
    // The path spans 62 units, so this fits the mark to 90% of the width. For example, width 100
    // gives a scale of about 1.45.
    val scale = width * 0.9f / (2 * R)
    canvas.save()
    canvas.translate(width / 2f, height / 2f)
    canvas.scale(scale * grow, scale * grow)
    canvas.rotate(spin)
    // At align 0 the left half drops 3.45 units and the right rises 3.45; at align 1 both are
    // level.
    val shift = SHIFT * (1f - align)
    // Clip each half to its own side of the gap, then slide it vertically.
    canvas.save()
    // The left half keeps x up to -1.75, leaving a 3.5-unit gap at the centre. A y limit of ±34.45
    // (31 + 3.45) leaves room so the shifted disc is not cut vertically.
    canvas.clipRect(-R, -(R + SHIFT), -CUT, R + SHIFT)
    canvas.translate(0f, shift)
    canvas.drawPath(disc, left)
    canvas.restore()
    canvas.save()
    canvas.clipRect(CUT, -(R + SHIFT), R, R + SHIFT)
    canvas.translate(0f, -shift)
    canvas.drawPath(disc, right)
    canvas.restore()
    canvas.restore()
  }

  companion object {
    private const val R = 31f
    private const val SHIFT = 3.45f
    private const val CUT = 1.75f
    private const val FOCUS_SCALE = 1.1f
  }
}
