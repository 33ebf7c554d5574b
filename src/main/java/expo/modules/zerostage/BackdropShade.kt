package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View

/**
 * Backdrop shading: a top-to-bottom vignette over the whole view, then a bottom wash
 * that fades [bottomColor] out towards the middle.
 */
class BackdropShade(context: Context) : View(context) {
    /**
     * Setting this does not invalidate; a new colour shows on the next redraw, since the bottom
     * gradient is rebuilt in onDraw.
     */
    var bottomColor: Int = 0xFF000000.toInt()

    private val vignette = Paint()
    private val bottom = Paint()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient spans the full height, so it is rebuilt only on size changes; the lighter
        // middle stop sits at 38% of the height.
        vignette.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            intArrayOf(0xAE000000.toInt(), 0x8C000000.toInt(), 0xCA000000.toInt()),
            floatArrayOf(0f, 0.38f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), vignette)

        // Bottom half: bottomColor at the bottom edge fading to transparent at the middle.
        val start = height * 0.5f
        // Fading to the same RGB with zero alpha avoids a tint shift midway through the fade.
        bottom.shader = LinearGradient(
            0f, height.toFloat(), 0f, start,
            bottomColor, bottomColor and 0x00FFFFFF,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, start, width.toFloat(), height.toFloat(), bottom)
    }
}
