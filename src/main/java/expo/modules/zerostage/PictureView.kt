package expo.modules.zerostage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.ViewOutlineProvider
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.util.Locale
import kotlin.math.max

/**
 * Loads a remote picture via Glide and draws it with a rounded outline.
 * While a new image loads, the image this view last showed **stays on screen**.
 * The placeholder (color + mark + title) shows when no image is displayed or in dummy mode.
 */
class PictureView(context: Context) : View(context) {

  enum class Fit { CROP, CONTAIN_BOTTOM_LEFT }

  var radius: Float = 0f
    set(value) {
      if (field == value) return
      field = value
      invalidateOutline()
    }

  /** Extend the outline past the right edge so the right corners are square. */
  var squareRight: Boolean = false
    set(value) {
      if (field != value) {
        field = value
        invalidateOutline()
      }
    }

  var title: String? = null
  var placeholderColor: Int = Color.BLACK
  var showMark: Boolean = true
  var dummy: Boolean = false
    set(value) {
      if (field != value) {
        field = value
        invalidate()
      }
    }
  var cropTop: Boolean = false
  var onReady: (() -> Unit)? = null
  var onFailed: (() -> Unit)? = null
  /** CROP = fill+crop. CONTAIN_BOTTOM_LEFT = fit inside, anchored bottom-left. */
  var fit: Fit = Fit.CROP

  private var url: String? = null
  private var target: CustomTarget<Drawable>? = null // the pending request
  private var shown: CustomTarget<Drawable>? = null // the newest loaded image (what's displayed)
  private var drawable: Drawable? = null
  private val markPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 140 }
  private val markRect = RectF()
  private val fillPaint = Paint()
  private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    typeface = systemFont(weight = 800, italic = true)
  }

  init {
    clipToOutline = true
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {
        val w = view.width
        val h = view.height
        // Extends the outline by radius + 1 past the right edge, so the right rounded corners fall
        // outside the view and get clipped off.
        if (squareRight) outline.setRoundRect(0, 0, w + radius.toInt() + 1, h, radius)
        else outline.setRoundRect(0, 0, w, h, radius)
      }
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    invalidateOutline()
  }

  fun load(glide: RequestManager, newUrl: String?, w: Int, h: Int) {
    // Same URL: nothing to reload; report readiness if its image is already displayed.
    if (newUrl == url) {
      // A null target means no request is pending, so the drawable on screen is not about to be
      // replaced.
      if (drawable != null && target == null) {
        onReady?.invoke()
      }
      return
    }
    url = newUrl

    // Drop any still-pending request, but never clear the image currently displayed.
    target?.let { if (it !== shown) glide.clear(it) }
    target = null

    // With a zero or negative size nothing loads, and the previous image stays visible. The URL is
    // not kept, so a later call with a real size loads it.
    if (newUrl == null || w <= 0 || h <= 0) {
      // Only reset the visible image when there is NO new URL.
      if (newUrl == null) {
        shown?.let { glide.clear(it) }
        shown = null
        drawable = null
        invalidate()
      } else url = null
      return
    }

    val t = object : CustomTarget<Drawable>(w, h) {
      override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        if (target !== this) {
          // Superseded by a newer load — release this one once we're off the layout pass.
          if (shown !== this) post { if (shown !== this && target !== this) glide.clear(this) }
          return
        }
        val old = shown
        shown = this
        target = null
        drawable = resource
        invalidate()
        onReady?.invoke()
        // The old target is cleared only after the new image is set. That way no frame is drawn
        // without a picture. Its onLoadCleared then leaves the drawable alone, because shown no
        // longer points to it.
        if (old != null && old !== this) glide.clear(old)
      }

      override fun onLoadFailed(errorDrawable: Drawable?) {
        // Failures of superseded requests are ignored, so onFailed reports only the current URL.
        if (target === this) {
          onFailed?.invoke()
        }
      }

      // Clearing a target that is pending or superseded must not blank the picture that is
      // displayed.
      override fun onLoadCleared(placeholder: Drawable?) {
        if (shown === this) {
          shown = null
          drawable = null
          invalidate()
        }
      }
    }
    target = t
    glide.load(glideModel(context, newUrl)).override(w, h)
      .apply { if (fit == Fit.CROP) centerCrop() else fitCenter() }
      .into(t)
  }

  /** Drop all requests and the held image. */
  fun release(glide: RequestManager) {
    target?.let { if (it !== shown) glide.clear(it) }
    shown?.let { glide.clear(it) }
    target = null
    shown = null
    drawable = null
    url = null
  }

  override fun onDraw(canvas: Canvas) {
    val w = width.toFloat()
    val h = height.toFloat()
    val d = drawable
    if (dummy || d == null) {
      fillPaint.color = placeholderColor
      canvas.drawRect(0f, 0f, w, h, fillPaint)
      if (showMark) drawMark(canvas, w, h)
      // No title in dummy mode.
      if (!dummy) {
        val t = title
        if (!t.isNullOrEmpty() && w > 0f) {
          val pad = w * 0.08f
          // The text size is 11% of the width with a floor of 9. For example, w = 200 gives 22.
          titlePaint.textSize = max(9f, w * 0.11f)
          // Ellipsize to roughly three lines' worth of text.
          val laid = TextUtils.ellipsize(
            t.uppercase(Locale.ROOT), titlePaint, (w - pad * 2) * 3, TextUtils.TruncateAt.END
          ).toString()
          // The width is forced to at least 1 because StaticLayout needs a positive width. The pad
          // takes 8% on each side, leaving 84%.
          val layout = StaticLayout.Builder.obtain(laid, 0, laid.length, titlePaint, (w - pad * 2).toInt().coerceAtLeast(1))
            .setMaxLines(3).setEllipsize(TextUtils.TruncateAt.END).build()
          canvas.save()
          canvas.translate(pad, h - pad - layout.height)
          layout.draw(canvas)
          canvas.restore()
        }
      }
      return
    }
    // Manual aspect-preserving transform.
    val nw = d.intrinsicWidth.toFloat().takeIf { it > 0f } ?: w
    val nh = d.intrinsicHeight.toFloat().takeIf { it > 0f } ?: h
    val scale = when (fit) {
      // Example: a 100×50 image in a 200×200 view. Contain gives scale 2, so 200×100 with top =
      // 100. Crop gives scale 4, so 400×200 with left = -100.
      Fit.CONTAIN_BOTTOM_LEFT -> minOf(w / nw, h / nh)
      else -> maxOf(w / nw, h / nh)
    }
    val dw = nw * scale
    val dh = nh * scale
    val left = if (fit == Fit.CONTAIN_BOTTOM_LEFT) 0f else (w - dw) / 2f
    val top = when {
      fit == Fit.CONTAIN_BOTTOM_LEFT -> h - dh
      cropTop -> 0f
      else -> (h - dh) / 2f
    }
    d.setBounds(left.toInt(), top.toInt(), (left + dw).toInt(), (top + dh).toInt())
    d.draw(canvas)
  }

  private fun drawMark(canvas: Canvas, w: Float, h: Float) {
    val bm = mark(context) ?: return
    val size = minOf(w, h) * 0.26f
    val mh = size * bm.height / bm.width
    markRect.set((w - size) / 2f, (h - mh) / 2f, (w + size) / 2f, (h + mh) / 2f)
    canvas.drawBitmap(bm, null, markRect, markPaint)
  }

  companion object {
    private var markBitmap: Bitmap? = null
    private fun mark(context: Context): Bitmap? {
      // The mark is decoded once and shared by all views. If decoding returns null, it is retried
      // on the next call.
      if (markBitmap == null) {
        markBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.zero_stage_mark)
      }
      return markBitmap
    }
  }
}
