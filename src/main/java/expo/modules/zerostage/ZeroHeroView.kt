package expo.modules.zerostage

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.Layout
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.facebook.react.common.assets.ReactFontManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.math.roundToInt

private const val CREDITS_FADE_MS = 500L
private const val SWAP_MS = 160L

/** The bundled Space Grotesk face for [weight]; falls back to the system font if it can't be loaded. */
fun appFont(context: Context, weight: Int): Typeface {
    // 700 and up picks Bold, 500–699 Medium, anything lower Regular; 600 gives Medium.
    val name =
        if (weight >= 700) "SpaceGrotesk-Bold"
        else if (weight >= 500) "SpaceGrotesk-Medium"
        else "SpaceGrotesk-Regular"
    return try {
        ReactFontManager.getInstance().getTypeface(name, Typeface.NORMAL, context.assets)
    } catch (e: Throwable) {
        systemFont(weight, false)
    }
}

// Hero overlay (title/logo, chips, overview, credits) on two layers that crossfade between models.
internal class ZeroHeroView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  // Children are measured and laid out natively.
  override val shouldUseAndroidLayout = true

  // Which part to render: 2 shows only the credits; in the full layout credits appear only for 0.
  // Changing it rebuilds the front layer.
  var part: Int = 0
    set(v) {
      if (field != v) {
        field = v
        // The rebuild reuses lastModel and only happens while a model id is set.
        if (modelId != null) build(layers[front], lastModel)
      }
    }
  // Theme colors.
  var colors = HeroColorsRecord()
  /**
   * Top padding in dp for the content columns. A change takes effect at the next build.
   */
  var topInset: Double = 18.0

  private val dens = resources.displayMetrics.density
  private val glide: RequestManager = Glide.with(context.applicationContext)
  private val layers = arrayOf(FrameLayout(context), FrameLayout(context))
  private var front = 0
  private var modelId: String? = null
  private var lastModel: HeroModelRecord? = null
  // Per layer: the logo shown there. Once loaded, a rebuild for the same logo URL moves it over instead of reloading.
  private val shownLogos = HashMap<FrameLayout, ShownLogo>()
  // End of the current credits fade: a layer rebuilt before then continues the fade from its current alpha
  // for the remaining time instead of snapping.
  private var creditsFadeEnd = 0L
  // Whether the cast/crew column is hidden; toggling fades it over 500ms.
  private var creditsHidden = false

  private class ShownLogo(val url: String, val view: PictureView) { var ready = false }

  private fun dp(v: Double) = (v * dens).roundToInt()
  private fun dpf(v: Double) = (v * dens).toFloat()
  // Parses a color string, falling back to `fallback`.
  private fun color(s: String?, fallback: Int): Int = parseColor(s, fallback)

  // Fades the credits column currently shown; layers rebuilt during the fade continue it in buildCredits().
  fun setCreditsHidden(hidden: Boolean) {
    if (creditsHidden == hidden) return
    creditsHidden = hidden
    // The end time is recorded so layers rebuilt during the fade can take over the remaining time.
    creditsFadeEnd = SystemClock.uptimeMillis() + CREDITS_FADE_MS
    // Only the most recently built credits column animates, and columnView is null when none is
    // shown.
    columnView?.animate()?.alpha(if (hidden) 0f else 1f)?.setDuration(CREDITS_FADE_MS)?.setInterpolator(AccelerateDecelerateInterpolator())?.start()
  }

  init {
    // Keep the crossfade inside the view's bounds.
    clipChildren = true
    layers.forEach {
      it.alpha = 0f
      addView(it)
    }
  }

  // Shows `model`: the same id rebuilds the front layer in place; otherwise the back layer is built and
  // crossfaded in (or swapped instantly when not animated).
  fun show(model: HeroModelRecord?, animated: Boolean) {
    val same = model != null && model.id == modelId
    // modelId is updated even for null, so the part setter stops rebuilding once nothing is shown.
    modelId = model?.id
    if (same) {
      build(layers[front], model)
      return
    }
    // Without animation the front layer is rebuilt in place and front is not flipped. Any
    // half-finished fade is cancelled and snapped: the back layer goes hidden and the front fully
    // visible.
    if (!animated) {
      val back = layers[1 - front]
      back.animate().cancel()
      back.alpha = 0f
      layers[front].animate().cancel()
      layers[front].alpha = 1f
      build(layers[front], model)
      return
    }
    val old = layers[front]
    val next = layers[1 - front]
    // front is flipped before building, so a later same-id rebuild or part change targets the
    // incoming layer.
    front = 1 - front
    build(next, model)
    old.animate().cancel()
    next.animate().cancel()
    // cancel() leaves the alpha wherever it stopped, so the incoming layer is reset to fully
    // transparent.
    next.alpha = 0f
    old.animate().alpha(0f).setDuration(SWAP_MS).start()
    next.animate().alpha(1f).setDuration(SWAP_MS).start()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
    layers.forEach {
      it.measure(
        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
      )
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    layers.forEach { it.layout(0, 0, r - l, b - t) }
    // After a size change with a model shown, request another layout pass once this one finishes.
    if (changed && modelId != null) post { requestLayout() }
  }

  private fun text(s: CharSequence, sizeDp: Double, weight: Int, italic: Boolean, color: Int, lines: Int = 1): TextView = TextView(context).apply {
    text = s
    setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(sizeDp))
    typeface = appFont(context, weight)
    // A negative skew slants the glyphs to imitate italic.
    if (italic) paint.textSkewX = -0.22f
    setTextColor(color)
    includeFontPadding = false
    maxLines = lines
    ellipsize = TextUtils.TruncateAt.END
    // Soft drop shadow: radius 6dp, dx 0, dy 1dp, black at 90% alpha.
    setShadowLayer(dpf(6.0), 0f, dpf(1.0), 0xE6000000.toInt())
  }

  private fun chip(c: HeroChipRecord, sizeDp: Double): TextView = TextView(context).apply {
    text = c.label
    setTextSize(TypedValue.COMPLEX_UNIT_PX, dpf(sizeDp))
    typeface = appFont(context, c.weight)
    if (c.italic) paint.textSkewX = -0.22f
    setTextColor(color(c.fg, 0xFFFFFFFF.toInt()))
    includeFontPadding = false
    maxLines = 1
    setPadding(dp(8.0), dp(2.0), dp(8.0), dp(2.0))
    val bg = GradientDrawable().apply {
      cornerRadius = dpf(6.0)
      setColor(color(c.bg, 0xFF444444.toInt()))
      // An empty or null border means no stroke. The stroke is at least 1px at low densities.
      c.border?.takeIf { s -> s.isNotEmpty() }?.let { setStroke(maxOf(1, dp(1.0)), color(it, Color.TRANSPARENT)) }
    }
    background = bg
  }

  private fun chipRow(chips: List<HeroChipRecord>, sizeDp: Double): View = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    for ((i, c) in chips.withIndex()) {
      addView(
        chip(c, sizeDp),
        LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { if (i > 0) leftMargin = dp(8.0) }
      )
    }
  }

  // Small rounded accent bar in the theme's primary color.
  private fun underline(): View = View(context).apply {
    background = GradientDrawable().apply {
      setColor(color(this@ZeroHeroView.colors.primary, 0xFFFFFFFF.toInt()))
      cornerRadius = dpf(2.0)
    }
  }

  // Rebuilds `layer` for model `m`; a loaded logo for the same URL is moved over instead of reloaded.
  private fun build(layer: FrameLayout, m: HeroModelRecord?) {
    // The old logo entry is always taken out of the map, and it is kept only if it has finished
    // loading and the new model has the same logo URL. Otherwise its view is discarded by
    // removeAllViews() below and the logo loads again.
    val shown = shownLogos.remove(layer)?.let { if (it.ready && m != null && it.url == m.logo) it else null }
    // A view that still has a parent cannot be added to another one, so the kept logo is detached
    // before the slot adopts it.
    shown?.let { (it.view.parent as? ViewGroup)?.removeView(it.view) }
    // Rebuilding during the fade must not snap the credits: carry the current alpha over and continue from it.
    val inheritAlpha = columnView?.takeIf { it.parent === layer }?.alpha
    layer.removeAllViews()
    columnView = null
    // A null model leaves the layer empty, and lastModel keeps the previous model.
    m ?: return
    // Before the first layout the width and height are 0, so the screen width and 300dp are used
    // instead.
    val w = if (width > 0) width else resources.displayMetrics.widthPixels
    val h = if (height > 0) height else dp(300.0)
    val bodyColor = color(colors.text, Color.WHITE)

    lastModel = m

    if (part == 2) {
      // Part 2: credits only.
      if (m.showCredits && (m.cast.isNotEmpty() || m.crew.isNotEmpty())) buildCredits(layer, m, w, h, bodyColor, inheritAlpha)
      return
    }

    m.airing?.takeIf { it.isNotEmpty() }?.let { airing ->
      layer.addView(
        text(airing.uppercase(), 12.0, 700, true, 0xFFFFFFFF.toInt()).apply {
          setPadding(dp(14.0), dp(6.0), dp(14.0), dp(6.0))
          background = GradientDrawable().apply {
            // A radius far larger than the view's height gives fully rounded ends.
            cornerRadius = dpf(999.0)
            setColor(0x99000000.toInt())
            setStroke(maxOf(1, dp(1.0)), color(this@ZeroHeroView.colors.primary, 0xFFFFFFFF.toInt()))
          }
        },
        FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ).apply { topMargin = dp(32.0) }
      )
    }
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      // The text column takes 65% of the width, so 650px of 1000px.
      val colW = if (m.kind == "person") w else (w * 0.65f).roundToInt()
      setPadding(dp(24.0), dp(topInset), dp(20.0), 0)
      fun add(v: View, marginDp: Double = 8.0, params: LinearLayout.LayoutParams? = null) {
        val p = params ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The margin goes only between children, never above the first.
        if (childCount > 0) p.topMargin = dp(marginDp)
        addView(v, p)
      }
      when {
        m.kind == "search" -> add(text(m.title, 20.0, 700, false, Color.WHITE))
        // buildPerson() adds its own row to the layer. This column stays unattached for persons,
        // as the check at the end shows.
        m.kind == "person" -> buildPerson(layer, m, w, h, bodyColor)
        else -> {
          val slot = FrameLayout(context)
          val titleColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            addView(text(m.title, 20.0, 700, true, Color.WHITE, 2))
            addView(underline(), LinearLayout.LayoutParams(dp(40.0), dp(4.0)))
          }
          slot.addView(titleColumn, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
          // Logo: replaces the title; a loaded logo is shown right away, a new one fades in once ready.
          // If the image fails, the title shows again.
          if (shown != null) {
            titleColumn.visibility = View.INVISIBLE
            // A reused logo may still be mid fade-in, so its animation is cancelled and it is
            // shown fully opaque.
            shown.view.animate().cancel()
            shown.view.alpha = 1f
            slot.addView(shown.view, FrameLayout.LayoutParams(dp(220.0), dp(80.0), Gravity.START or Gravity.BOTTOM))
            shownLogos[layer] = shown
          } else if (!m.logo.isNullOrEmpty()) {
            titleColumn.visibility = View.INVISIBLE
            val pv = PictureView(context).apply {
              radius = 0f
              fit = PictureView.Fit.CONTAIN_BOTTOM_LEFT
              placeholderColor = 0
              showMark = false
              alpha = 0f
            }
            slot.addView(pv, FrameLayout.LayoutParams(dp(220.0), dp(80.0), Gravity.START or Gravity.BOTTOM))
            val sl = ShownLogo(m.logo!!, pv)
            // The entry is registered before loading. A rebuild before onReady finds it not ready
            // and loads again.
            shownLogos[layer] = sl
            // Marking the entry ready is what lets later rebuilds with the same URL move this view
            // over.
            pv.onReady = {
              sl.ready = true
              pv.animate().alpha(1f).setDuration(200).start()
            }
            // On failure the logo is removed from layout and the title, which stayed INVISIBLE,
            // becomes visible.
            pv.onFailed = {
              pv.visibility = View.GONE
              titleColumn.visibility = View.VISIBLE
            }
            pv.load(glide, m.logo, dp(500.0), dp(182.0))
          }
          val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            // The logo or title slot gets all the width the library chip leaves, with a fixed 80dp
            // height matching the logo.
            addView(slot, LinearLayout.LayoutParams(0, dp(80.0), 1f))
          }
          m.libraryChip?.takeIf { it.isNotEmpty() }?.let { chip ->
            header.addView(
              text(chip.uppercase(), 11.0, 700, true, 0xFFFFFFFF.toInt()).apply {
                setPadding(dp(8.0), dp(3.0), dp(8.0), dp(3.0))
                background = GradientDrawable().apply {
                  cornerRadius = dpf(4.0)
                  setColor(0xFF16A34A.toInt())
                }
              },
              LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
              ).apply { leftMargin = dp(12.0); bottomMargin = dp(4.0) }
            )
          }
          add(header)
          m.episode?.takeIf { it.isNotEmpty() }?.let { add(text(it, 17.0, 700, false, Color.WHITE, 2).apply { alpha = 0.92f }) }
          if (m.chips.isNotEmpty()) add(chipRow(m.chips, 8.5))
          if (m.genres.isNotEmpty()) add(chipRow(m.genres, 8.5))
          m.overview?.takeIf { it.isNotEmpty() }?.let {
            add(
              text(it, 12.0, 500, false, bodyColor, Int.MAX_VALUE).apply {
                // Extra line spacing is 18dp minus 1.17 × text size. At density 2, 36px − 1.17 ×
                // 24px = 7.92px.
                setLineSpacing(dpf(18.0) - textSize * 1.17f, 1f)
              }
            )
          }
          // In the full layout the credits appear only for part 0.
          if (part == 0 && m.showCredits && (m.cast.isNotEmpty() || m.crew.isNotEmpty())) {
            buildCredits(layer, m, w, h, bodyColor, inheritAlpha)
          }
        }
      }
      if (m.kind != "person") layer.addView(this, FrameLayout.LayoutParams(colW, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    // The layer is measured and laid out right away, so it is sized before the crossfade starts
    // even if no layout pass follows.
    layer.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
    )
    layer.layout(0, 0, w, h)
  }

  private fun buildPerson(layer: FrameLayout, m: HeroModelRecord, w: Int, h: Int, bodyColor: Int) {
    val contentH = h - dp(topInset) - dp(16.0)
    // The portrait is at least 120dp tall, with a 2:3 width to height. For h = 300dp and topInset
    // 18 at density 1: contentH 266, portraitH 204, portraitW 136.
    val portraitH = maxOf(dp(120.0), contentH - dp(62.0))
    val portraitW = (portraitH * 2f / 3f).roundToInt()
    val column = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(dp(24.0), dp(topInset), dp(20.0), 0)
      m.portrait?.takeIf { it.isNotEmpty() }?.let { path ->
        addView(
          LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pv = PictureView(context).apply { radius = dpf(12.0) }
            addView(pv, LinearLayout.LayoutParams(portraitW, portraitH))
            pv.load(glide, path, portraitW, portraitH)
            // Person chips under the portrait.
            m.personChips.forEach { label ->
              addView(
                chip(HeroChipRecord(), 10.0).apply { text = label },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4.0) }
              )
            }
          },
          LinearLayout.LayoutParams(portraitW, contentH).apply { rightMargin = dp(20.0) }
        )
      }
      addView(
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          addView(text(m.title, 20.0, 700, true, Color.WHITE, 2))
          addView(underline(), LinearLayout.LayoutParams(dp(40.0), dp(4.0)))
          m.overview?.takeIf { it.isNotEmpty() }?.let {
            addView(
              text(it, 12.0, 500, false, bodyColor, Int.MAX_VALUE).apply {
                setLineSpacing(dpf(18.0) - textSize * 1.17f, 1f)
                // Justified body text.
                justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
              },
              LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(8.0) }
            )
          }
        },
        // Body as tall as the content area; the overview fills the remaining height.
        LinearLayout.LayoutParams(0, contentH, 1f)
      )
    }
    layer.addView(column, FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  // Credits column currently shown, if any.
  private var columnView: View? = null

  private fun buildCredits(layer: FrameLayout, m: HeroModelRecord, w: Int, h: Int, bodyColor: Int, inheritAlpha: Float?) {
    val mutedColor = color(colors.textSecondary, 0xFF888888.toInt())
    val accentColor = color(colors.primary, Color.WHITE)
    val leftCol = creditsColumn(bodyColor, accentColor, mutedColor, m.castHeading, m.cast)
    val midCol = creditsColumn(bodyColor, accentColor, mutedColor, m.crewHeading, m.crew)
    // Cast and crew as two equal-width columns.
    val body = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      addView(leftCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(midCol, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(12.0) })
    }
    // The credits start at 67% of the width and end 24dp short of the right edge. With w = 1000px
    // at density 1, the left margin is 670 and the width is 306.
    val colW = (w * 0.67f).roundToInt()
    // The credits top sits 200dp above the bottom but never above 24dp. For h = 300dp that gives
    // 100dp.
    val top = maxOf(dp(24.0), h - dp(200.0))
    val targetAlpha = if (creditsHidden) 0f else 1f
    val remaining = creditsFadeEnd - SystemClock.uptimeMillis()
    // A rebuild during the fade continues from the previous alpha for the remaining time.
    if (inheritAlpha != null && remaining > 0 && inheritAlpha != targetAlpha) {
      body.alpha = inheritAlpha
      // The duration is the time left on the 500ms fade started in setCreditsHidden(). For
      // example, a rebuild 200ms in runs 300ms.
      body.animate().alpha(targetAlpha).setDuration(remaining).setInterpolator(DecelerateInterpolator()).start()
    } else body.alpha = targetAlpha
    layer.addView(
      body,
      FrameLayout.LayoutParams(w - colW - dp(24.0), ViewGroup.LayoutParams.WRAP_CONTENT).also {
        it.leftMargin = colW
        it.topMargin = top
      }
    )
    columnView = body
  }

  // One credits column: heading, accent bar, then a name row per person with an optional detail line.
  private fun creditsColumn(
    bodyColor: Int,
    accentColor: Int,
    mutedColor: Int,
    heading: String,
    list: List<HeroPersonRecord>
  ): View {
    val column = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
    }
    // With an empty list the column has no content, but it still takes its equal share of the
    // width.
    if (list.isEmpty()) return column
    column.addView(
      text(heading.uppercase(), 11.0, 700, true, bodyColor).apply {
        letterSpacing = 0.045454547f
      }
    )
    column.addView(underline(), LinearLayout.LayoutParams(dp(22.0), dp(3.0)).apply {
      topMargin = dp(3.0)
      bottomMargin = dp(5.0)
    })
    list.forEachIndexed { i, person ->
      column.addView(
        text(person.name, 11.0, 500, false, bodyColor),
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (i > 0) topMargin = dp(4.0) }
      )
      person.detail?.takeIf { it.isNotEmpty() }?.let { detail ->
        column.addView(
          text(
            android.text.SpannableStringBuilder().apply {
              // Optional prefix in the accent color, then the detail (accent or muted).
              person.prefix?.let { p ->
                append(p + " ")
                // The accent span covers the prefix and its trailing space, offsets 0 up to the
                // length at that point.
                setSpan(
                  android.text.style.ForegroundColorSpan(accentColor),
                  0,
                  length,
                  android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
              }
              // Start offset of the detail text, so its span excludes the prefix.
              val s = length
              append(detail)
              setSpan(
                android.text.style.ForegroundColorSpan(if (person.accentDetail) accentColor else mutedColor),
                s,
                length,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
              )
            },
            10.0,
            400,
            false,
            mutedColor
          )
        )
      }
    }
    return column
  }
}
