/*
 * Paints an upper-cased, slanted label, a small rounded bar under it and a count string to its
 * right, all in a single onDraw. The public fields take effect only on the next draw, so callers
 * call refresh() after changing them. The active flag picks the label and bar colors.
 */
package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import com.facebook.react.common.assets.ReactFontManager
import kotlin.math.max

/** Upper-cased label (SpaceGrotesk Bold, slanted) over a short bar, with a count beside it,
 *  all painted on a single Canvas. */
class LabelView(context: Context) : View(context) {
  var label = ""
  var count = ""
  var active = false
  var textColor = 0xFFFFFFFF.toInt()
  var secondaryColor = 0xFF888888.toInt()
  var barColor = 0xFFFFFFFF.toInt()
  var labelSizePx = 0f
  var countSizePx = 0f
  var density = 1f

  private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
  private val countPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
  private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val bar = RectF()

  init {
    labelPaint.typeface = try {
      ReactFontManager.getInstance().getTypeface("SpaceGrotesk-Bold", Typeface.NORMAL, context.assets)
    } catch (t: Throwable) {
      systemFont(700, false)
    }
    labelPaint.textSkewX = -0.22f
  }

  fun refresh() = invalidate()

  override fun onDraw(canvas: Canvas) {
    labelPaint.textSize = labelSizePx
    labelPaint.letterSpacing = -0.011111111f
    labelPaint.color = if (active) textColor else secondaryColor
    val labelText = label.uppercase()
    val labelTextTop = labelSizePx * 1.25f
    val labelMetrics = labelPaint.fontMetrics
    // Centers the font's ascent-to-descent box in the band from 0 to labelTextTop. For example,
    // labelSizePx 16 gives a 20px band.
    val labelBaseline =
      (labelTextTop - (labelMetrics.descent - labelMetrics.ascent)) / 2f - labelMetrics.ascent
    canvas.drawText(labelText, 0f, labelBaseline, labelPaint)
    val labelWidth = labelPaint.measureText(labelText)

    // When inactive, the bar ignores barColor and uses a fixed translucent white.
    barPaint.color = if (active) barColor else 0x2EFFFFFF
    bar.set(0f, labelTextTop, 40f * density, labelTextTop + 4f * density)
    canvas.drawRoundRect(bar, 2f * density, 2f * density, barPaint)

    countPaint.textSize = countSizePx
    countPaint.color = secondaryColor
    val countTextTop = labelTextTop + 4f * density
    val countMetrics = countPaint.fontMetrics
    // The band runs from 0 to the bar's bottom, so the count is centered across label and bar
    // together.
    val countBaseline = (countTextTop - (countMetrics.descent - countMetrics.ascent)) / 2f - countMetrics.ascent
    // The count starts 12dp past the wider of the label and the 40dp bar. With density 2 and a
    // 50px label, x is max(50, 80) + 24 = 104.
    canvas.drawText(count, max(labelWidth, 40f * density) + 12f * density, countBaseline, countPaint)
  }
}
