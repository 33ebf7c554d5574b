/*
 * Builds two gradient shaders in `onSizeChanged`, since their endpoints scale with the view size.
 * Each draw fills the whole view twice. The first fill is a horizontal fade, darkest at the left
 * edge and clear at the right. The second is a diagonal fade that starts clear near the upper left
 * and darkens toward the bottom-right corner.
 */
package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/** Darkening for text legibility over a busy image. */
class ShadeView(context: Context) : View(context) {
  private val left = Paint()
  private val corner = Paint()

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    left.shader = LinearGradient(
      0f, 0f, w.toFloat(), 0f,
      intArrayOf(0xB8000000.toInt(), 0x73000000, 0x1A000000, 0x00000000),
      floatArrayOf(0f, 0.4f, 0.75f, 1f), Shader.TileMode.CLAMP
    )
    corner.shader = LinearGradient(
      w * 0.2f, h * 0.1f, w.toFloat(), h.toFloat(),
      intArrayOf(0x00000000, 0x00000000, 0xB3000000.toInt()),
      floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP
    )
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val h = height.toFloat()
    canvas.drawRect(0f, 0f, w, h, left)
    canvas.drawRect(0f, 0f, w, h, corner)
  }
}
