/*
 * Renders one featured item as a backdrop image with a text column on top, sized to a canvas of
 * backdropW by featuredH dp taken from metrics. show() is the entry point and does nothing until
 * metrics is set. It builds text into two reusable columns: a new item crossfades into the hidden
 * column, while new credits for the same item rebuild the front column in place. Backdrops
 * alternate between two picture layers, and the old image stays dimmed until the new one reports
 * ready. build() lays out each column from creditsColumn, chipView and the span helper.
 */
package expo.modules.zerostage

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.RequestManager
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Backdrop plus text panel; canvas = backdropW x featuredH dp.
 */
private const val BACK_DIM = 0.6f
/**
 * Fade-in time for a newly loaded backdrop when show() is animated; otherwise the reveal is
 * instant.
 */
private const val BACK_IN_MS = 200L
/**
 * Time the outgoing backdrop takes to dim to BACK_DIM; this step is skipped entirely when not
 * animated.
 */
private const val BACK_OUT_MS = 140L

/**
 * glide is shared by both backdrop layers for loading and is handed back to them in release().
 */
class StagePanel(context: Context, private val glide: RequestManager) : FrameLayout(context) {

  /**
   * show() and refreshCredits() return early while this is null.
   */
  var metrics: StageMetrics? = null
  /**
   * colors.accent colors the progress fill, the heading bars and role text; a missing or
   * unparseable value falls back to opaque white.
   */
  var colors = StageColors()
  /**
   * Supplies the cast and crew headings, which are uppercased when drawn.
   */
  var labels = StageLabels()

  private val density = resources.displayMetrics.density
  /**
   * Converts design dp to pixels, e.g. 32.0 at density 2.0 gives 64f.
   */
  private fun dp(v: Double) = (v * density).toFloat()

  // Backdrop: two layers cross-faded, the old one held dim while the new one loads.
  private val backs = arrayOf(PictureView(context), PictureView(context))
  private val shade = ShadeView(context)
  /**
   * Last backdrop URL requested, so an unchanged URL skips reloading; null means no backdrop.
   */
  private var backUrl: String? = null
  /**
   * Index in backs of the current front layer; it flips on every backdrop change.
   */
  private var frontBack = 0

  // Text: two persistent columns, reused across rebuilds; the front one is shown and a
  // content swap builds into the other and crossfades.
  private val texts = arrayOf(LinearLayout(context), LinearLayout(context))
  private var frontText = 0
  private var item: StageItem? = null      // the shown item, for credits-arrival rebuilds
  /**
   * Compared with the incoming id to tell a credits-only update from a new item.
   */
  private var itemId: String? = null
  /**
   * Compared by identity, so a new credits object with equal content still triggers a rebuild.
   */
  private var creditsShown: StageCredits? = null

  init {
    // Shows through before any backdrop has loaded.
    setBackgroundColor(0xFF0B0B0B.toInt())
    backs.forEach { v ->
      v.placeholderColor = 0xFF0B0B0B.toInt()
      v.showMark = false
      // Layers stay transparent until their image is ready and onReady fades them in.
      v.alpha = 0f
      addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    // Added after the backdrops and before the text columns, so by add order it sits between them.
    addView(shade, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    texts.forEach { col ->
      col.orientation = LinearLayout.VERTICAL
      col.alpha = 0f  // columns start hidden — the front fades in on first show
      addView(col, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
  }

  fun show(
    newItem: StageItem?,
    credits: StageCredits?,
    animated: Boolean,
    duration: Long
  ) {
    val m = metrics ?: return
    val bgW = dp(m.backdropW).roundToInt()
    val bgH = dp(m.featuredH).roundToInt()
    // A null id never counts as the same item, so two id-less items always crossfade.
    val sameItem = newItem?.id != null && newItem.id == itemId
    item = newItem
    itemId = newItem?.id
    // Credits for another id become null, which build treats as not loaded yet and keeps their
    // space reserved.
    val creditsNew = credits?.takeIf { it.id == newItem?.id }  // credits only count for the shown item
    if (sameItem) {
      // Same item: rebuild only when new credits arrived. Never crossfade text here.
      if (creditsNew !== creditsShown) {
        creditsShown = creditsNew
        build(texts[frontText], newItem, creditsNew, m)
      }
    } else {
      creditsShown = creditsNew
      // Builds into the hidden column, e.g. front 0 builds into 1. frontText flips only after
      // crossFade has captured both views.
      val back = 1 - frontText
      build(texts[back], newItem, creditsNew, m)
      crossFade(texts[frontText], texts[back], animated, duration)
      frontText = back
    }

    val url = newItem?.backdrop
    // Runs for same-item updates as well; only a changed URL swaps layers.
    if (url != backUrl) {
      backUrl = url
      val back = 1 - frontBack
      val incoming = backs[back]   // new backdrop enters here
      val held = backs[frontBack]  // old backdrop holds dimmed
      // Flipped before loading, so an onReady from an earlier, superseded load can see it is no
      // longer front.
      frontBack = back
      // The reused layer may still be mid-fade from an earlier swap.
      incoming.animate().cancel()
      incoming.alpha = 0f
      if (url == null) {
        // With no URL, the held layer fades fully out instead of dimming, and the method returns
        // without setting onReady.
        incoming.load(glide, null, bgW, bgH)
        held.animate().alpha(0f).setDuration(if (animated) duration else 0).start()
        return
      }
      held.animate().cancel()
      // When not animated, the held image keeps its alpha until the incoming one finishes
      // revealing.
      if (animated) held.animate().alpha(BACK_DIM).setDuration(BACK_OUT_MS).start()
      incoming.onReady = {
        // Only reveal if still the front (a rapid change may have re-stacked while loading).
        if (backs[frontBack] === incoming) {
          incoming.animate().alpha(1f).setStartDelay(0)
            .setDuration(if (animated) BACK_IN_MS else 0)
            .withEndAction { if (backs[frontBack] === incoming) { held.animate().cancel(); held.alpha = 0f } }
            .start()
        }
      }
      // Loads after onReady is assigned, so a ready callback has a handler to reach.
      incoming.load(glide, url, bgW, bgH)
    }
  }

  /**
   * Rebuilds the front column in place, without a crossfade, when credits arrive after show().
   */
  fun refreshCredits(credits: StageCredits?) {
    val m = metrics ?: return
    val c = credits ?: return
    // Ignores credits for a different item or the exact object already drawn.
    if (c.id != itemId || c === creditsShown) return  // stale or already shown
    creditsShown = c
    build(texts[frontText], item, c, m)
  }

  // Fades the old column out and the new one in after a short delay.
  private fun crossFade(out: View, inc: View, animated: Boolean, duration: Long) {
    // Cancels running fades so a rapid second swap starts from the current alphas.
    out.animate().cancel()
    inc.animate().cancel()
    if (!animated) {
      out.alpha = 0f
      inc.alpha = 1f
      return
    }
    inc.alpha = 0f
    // Example with duration 500: the old column fades over 0–200 ms and the new one over 100–400
    // ms, so they overlap for 100 ms.
    out.animate().alpha(0f).setStartDelay(0).setDuration((duration * 0.4).toLong()).start()
    inc.animate().alpha(1f).setStartDelay((duration * 0.2).toLong())
      .setDuration((duration * 0.6).toLong()).start()
  }

  /**
   * Clearing backUrl makes the next show() reload the backdrop even if its URL is unchanged.
   */
  fun release() {
    backs.forEach { it.release(glide) }
    backUrl = null
  }

  /**
   * Rebuilds one column from scratch. The description line count is derived from the space the
   * fixed parts leave.
   */
  private fun build(box: LinearLayout, it: StageItem?, credits: StageCredits?, m: StageMetrics) {
    box.removeAllViews()
    // A null item leaves the column empty.
    if (it == null) return
    val accent = parseColor(colors.accent, 0xFFFFFFFF.toInt())
    // Every design size below is multiplied by featuredH/402 and rounded, e.g. featuredH 603 gives
    // s 1.5 and px(32.0) = 48.0.
    val s = m.featuredH / 402.0

    // Sizes are scaled to the panel height and rounded.
    fun px(v: Double) = (v * s).roundToInt().toDouble()
    val padTop = px(26.0)
    val padBottom = px(18.0)
    val titleGap = px(12.0)
    val titleSize = px(32.0)
    val descSize = px(16.0)
    val descLine = px(22.4)
    val chipSize = px(11.0)
    val creditName = px(15.0)
    val creditRole = px(13.0)
    // Example: chipSize 11 gives 18.7, rounded to 19.
    val badgeH = (1.7 * chipSize).roundToInt().toDouble()

    val hasCredits = credits?.let { it.cast.isNotEmpty() || it.crew.isNotEmpty() } ?: false
    // Credits not loaded yet keep their space reserved; loaded but empty ones don't.
    val reserveCredits = credits == null || hasCredits
    // The bar shows only strictly between 0 and 100.
    val hasProgress = it.played > 0 && it.played < 100
    // Estimated height of the credits row; at s 1 this is 23.4 + 6 + 78 + 12 = 119.4, rounded to
    // 119.
    val creditsBlock = if (!reserveCredits) 0.0 else
      (px(13.0) * 1.8 + 6 + 4 * creditName * 1.3 + 3 * px(4.0)).roundToInt().toDouble()
    // Height of everything except the description. At s 1, with credits reserved and no progress,
    // it is 26 + 18 + 41.6 + 19 + 36 + 119 = 259.6.
    val fixed = padTop +
      padBottom +
      1.3 * titleSize +
      badgeH +
      (if (reserveCredits) 3 else 2) * titleGap +
      creditsBlock +
      (if (hasProgress) titleGap + px(5.0) else 0.0)
    // Example: (402 − 259.6) / 22.4 = 6.36, floored to 6 lines; negative leftover space still
    // yields 2.
    val descLines = max(2, floor((m.featuredH - fixed) / descLine).toInt())

    val padX = dp(px(32.0)).roundToInt()
    box.setPadding(padX, dp(padTop).roundToInt(), padX, dp(padBottom).roundToInt())

    box.addView(TextView(context).apply {
      text = it.name
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(titleSize))
      typeface = systemFont(800, false)
      // letterSpacing is in ems, so dividing by the text size keeps tracking at −0.3 dp at any
      // scale.
      letterSpacing = (-0.3 / titleSize).toFloat()
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
      includeFontPadding = false
    }, margined(0.0))

    val overview = it.overview
    if (!overview.isNullOrEmpty()) {
      box.addView(TextView(context).apply {
        text = overview
        setTextColor(0xE6FFFFFF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(descSize))
        // Before API 28 the font's default line height applies, so the real height can differ from
        // descLine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setLineHeight(dp(descLine).roundToInt())
        maxLines = descLines
        ellipsize = TextUtils.TruncateAt.END
        // Caps the description at 82% of the backdrop width even when the column is wider.
        maxWidth = (dp(m.backdropW) * 0.82f).roundToInt()
        includeFontPadding = false
      }, margined(titleGap))
    }

    if (hasProgress) {
      val trackColor = 0x38FFFFFF
      val trackW = dp(px(240.0)).roundToInt()
      val track = FrameLayout(context).apply {
        background = GradientDrawable().apply {
          setColor(trackColor)
          cornerRadius = dp(3.0)
        }
      }
      track.addView(View(context).apply {
        background = GradientDrawable().apply {
          setColor(accent)
          cornerRadius = dp(3.0)
        }
      }, FrameLayout.LayoutParams((trackW * it.played / 100).roundToInt(), FrameLayout.LayoutParams.MATCH_PARENT))
      box.addView(
        track,
        LinearLayout.LayoutParams(trackW, max(dp(3.0), dp(px(5.0))).roundToInt())
          .apply { topMargin = dp(titleGap).roundToInt() }
      )
    }

    // Spacer pushes the credits and chips to the bottom edge.
    box.addView(View(context), LinearLayout.LayoutParams(1, 0, 1f))

    // hasCredits is only true when credits is non-null, which the !! below relies on.
    if (hasCredits) {
      val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
      // The weights 2 and 1 give cast two-thirds and crew one-third of the width left after the
      // gutter.
      row.addView(
        creditsColumn(labels.cast, credits!!.cast, true, accent, creditName, creditRole),
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
      )
      row.addView(
        View(context),
        LinearLayout.LayoutParams(dp(px(28.0)).roundToInt(), 1)
      )
      row.addView(
        creditsColumn(labels.crew, credits.crew, false, accent, creditName, creditRole),
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
      )
      box.addView(row, margined(titleGap))
    }

    // Chips are right-aligned, and each chip after the first gets a scaled 6 dp left gap.
    box.addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.END or Gravity.CENTER_VERTICAL
      it.chips.forEachIndexed { i, chip ->
        addView(chipView(chip, chipSize), LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { if (i > 0) leftMargin = dp(px(6.0)).roundToInt() })
      }
    }, margined(titleGap))

    // Falls back to the metrics canvas before the panel has a size. The column is then measured
    // and laid out at once, so the rebuilt content has its layout without waiting for the parent's
    // next pass.
    val w = if (width > 0) width else dp(m.backdropW).roundToInt()
    val h = if (height > 0) height else dp(m.featuredH).roundToInt()
    box.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
    )
    box.layout(0, 0, w, h)
  }

  /**
   * topDp is already scaled by px() and is converted to pixels here.
   */
  private fun margined(topDp: Double): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(topDp).roundToInt() }

  /**
   * Builds a heading, an accent bar and one single-line row per person.
   */
  private fun creditsColumn(
    heading: String,
    people: List<StagePerson>,
    cast: Boolean,
    accent: Int,
    name: Double,
    role: Double
  ): View {
    val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // An empty list still returns a column, so it keeps its weight share in the row.
    if (people.isEmpty()) return col
    // Recomputes the build() scale from metrics so the heading matches px(13.0).
    val s = (metrics?.featuredH ?: 402.0) / 402.0
    val headSize = (13 * s).roundToInt().toDouble()
    col.addView(TextView(context).apply {
      text = heading.uppercase()
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(headSize))
      typeface = systemFont(800, true)
      letterSpacing = (0.5 / headSize).toFloat()
      includeFontPadding = false
    })
    // accent bar under the heading
    col.addView(View(context).apply {
      background = GradientDrawable().apply {
        setColor(accent)
        cornerRadius = dp(2.0)
      }
    }, LinearLayout.LayoutParams(dp((1.7 * headSize).roundToInt().toDouble()).roundToInt(), dp(3.0).roundToInt()).apply {
      topMargin = dp(3.0).roundToInt()
      bottomMargin = dp((headSize * 0.55).roundToInt().toDouble()).roundToInt()
    })
    val gap = dp((4 * s).roundToInt().toDouble()).roundToInt()
    people.forEachIndexed { i, p ->
      val line = SpannableStringBuilder(p.name)
      // A null or empty role leaves just the name.
      p.role?.takeIf { it.isNotEmpty() }?.let { r ->
        if (cast) {
          // Cast rows read "Name  as Role", with the role in a fixed color. Crew rows append the
          // role in the accent color.
          line.append("  as ", accent, role)
          line.append(r, 0xFFBDBDBD.toInt(), role)
        } else {
          line.append("  $r", accent, role)
        }
      }
      col.addView(TextView(context).apply {
        text = line
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(name))
        typeface = systemFont(500, false)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
      }, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply { if (i > 0) topMargin = gap })
    }
    return col
  }

  /**
   * Appends text and applies color and size spans to only that range. Exclusive bounds keep later
   * appends from inheriting them.
   */
  private fun android.text.SpannableStringBuilder.append(part: String, color: Int, size: Double) {
    val start = length
    append(part)
    setSpan(ForegroundColorSpan(color), start, length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    setSpan(AbsoluteSizeSpan(dp(size).roundToInt()), start, length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
  }

  /**
   * "gold" chips get a solid fill with black text and no stroke. "muted" chips use a lighter
   * non-italic face with letter spacing and a fainter stroke. Any other kind is bold italic white
   * with a stroke.
   */
  private fun chipView(c: StageChip, size: Double): TextView {
    val gold = c.kind == "gold"
    val muted = c.kind == "muted"
    return TextView(context).apply {
      text = c.label
      setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size))
      setTextColor(if (gold) 0xFF000000.toInt() else if (muted) 0xFFE0E0E0.toInt() else Color.WHITE)
      typeface = systemFont(if (muted) 600 else 800, !muted)
      if (muted) letterSpacing = (0.4 / size).toFloat()
      includeFontPadding = false
      maxLines = 1
      val px = dp((size * 0.55).roundToInt().toDouble()).roundToInt()
      val py = dp((size * 0.12).roundToInt().toDouble()).roundToInt()
      setPadding(px, py, px, py)
      background = GradientDrawable().apply {
        cornerRadius = dp((size * 0.45).roundToInt().toDouble())
        setColor(if (gold) 0xFFF5C518.toInt() else 0x59000000)
        // The stroke is at least 1 px on low-density screens.
        if (!gold) setStroke(dp(1.0).roundToInt().coerceAtLeast(1), if (muted) 0x33FFFFFF else 0x52FFFFFF)
      }
    }
  }
}
