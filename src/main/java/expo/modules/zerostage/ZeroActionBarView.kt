package expo.modules.zerostage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray
import org.json.JSONObject

/**
 * ZeroActionBarView — a row of action buttons on one card, with an optional
 * tag row beneath it. The focused button opens to show its name while the
 * other buttons close.
 *
 * The set's STRUCTURE (ids, order, separators) drives rebuilds; content-only
 * updates (labels, lit, busy, loading) mutate the live buttons in place, so
 * the focused view is kept.
 */
class ZeroActionBarView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {

  override val shouldUseAndroidLayout = true
  private val onBarPress by EventDispatcher()
  private val onBarFocus by EventDispatcher()
  private val onBarSize by EventDispatcher()
  private val dp = resources.displayMetrics.density

  private val root = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    clipChildren = false
  }
  private val buttons = LinkedHashMap<String, BarButton>()
  private inner class BarButton(private val id: String, val mark: Boolean) :
    LinearLayout(context) {

    private val bg = GradientDrawable().apply {
      cornerRadius = 10 * dp
      setColor(Color.TRANSPARENT)
    }
    private var lit = ""
    private var disabled = false
    // Fractional openness in [0, 1]: 0 = icon only, 1 = icon + label.
    // distribute() animates it and the name slot's width is derived from it.
    var open = 0f
      private set

    private val icon = BarIcon(context)
    private val disc = MarkView(context)
    // The label keeps a fixed width and is cut by this clipping box as the
    // box's width closes; scaling the label instead would squash it.
    private val clip = FrameLayout(context).apply {
      clipChildren = true
      setPadding(px(8f), 0, 0, 0)
    }
    private val label = TextView(context).apply {
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
      typeface = ZeroFonts.bold(context)
      setTextColor(if (mark) Color.WHITE else Color.BLACK)
      isSingleLine = true
      // Always-on marquee: labels longer than the cap scroll, short ones
      // sit still (marquee only moves text that overflows).
      ellipsize = TextUtils.TruncateAt.MARQUEE
      marqueeRepeatLimit = -1
      setHorizontallyScrolling(true)
      includeFontPadding = false
      alpha = 0f
    }

    init {
      orientation = HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      background = bg
      isFocusable = true
      isClickable = true
      if (mark) {
        setPadding(0, 0, px(8f), 0)
        addView(disc, LayoutParams(px(MARK_BOX), px(MARK_BOX)))
      } else {
        setPadding(px(8f), 0, px(8f), 0)
        addView(icon, LayoutParams(px(20f), px(20f)))
      }
      clip.addView(label, FrameLayout.LayoutParams(
        px(slotDp), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
      addView(clip, LayoutParams(0, LayoutParams.MATCH_PARENT))
      // Repainting runs on every focus change; only gaining focus reports to the host.
      onFocusChangeListener = OnFocusChangeListener { _, focused ->
        paint(focused)
        if (mark) disc.setFocused(focused)
        if (focused) {
          distribute(this)
          onBarFocus(mapOf("id" to id))
        } else {
          // Moving focus between siblings blurs one before the next gains
          // focus: keep the zoom while any sibling still holds focus.
          post { releaseIfNoneFocused(this@ZeroActionBarView) }
        }
      }
      setOnClickListener {
        // Disabled buttons still take focus and open; they only swallow the press.
        if (disabled) return@setOnClickListener
        if (mark) disc.turn()
        onBarPress(mapOf("id" to id))
      }
    }

    // Collapse only when nothing in the bar holds focus anymore.
    private fun releaseIfNoneFocused(container: ZeroActionBarView) {
      if (container.buttons.values.any { it.hasFocus() }) return
      container.distribute(null)
    }

    /** Current extra width this button demands, in px. */
    fun openPx(): Int = (slotPx() * open).toInt()

    fun applyOpen(fraction: Float) {
      open = fraction.coerceIn(0f, 1f)
      val lp = clip.layoutParams as LayoutParams
      // The clip width follows openness; for example, 0.5 × 160 px gives 80 px.
      lp.width = (slotPx() * open).toInt()
      clip.layoutParams = lp
    }

    fun showName(show: Boolean) {
      label.isSelected = show // releases the marquee scroll when false
      // Cancels any running fade so a show and a hide never overlap.
      label.animate().cancel()
      if (show) {
        // Fades only after the entry opens, so the label never flashes at
        // zero size.
        label.animate().alpha(1f).setStartDelay(110L).setDuration(220L).start()
      } else {
        label.animate().alpha(0f).setStartDelay(0L).setDuration(120L).start()
      }
    }

    fun update(o: JSONObject) {
      if (!mark) icon.setIcon(o.optString("icon"))
      label.text = o.optString("label")
      // A content-only push may bring a new slot width.
      label.layoutParams = label.layoutParams.apply { width = px(slotDp) }
      contentDescription = o.optString("label")
      lit = o.optString("lit")
      disabled = o.optBoolean("disabled")
      // Disabled dims the whole button, while busy dims only the icon.
      alpha = if (disabled) 0.45f else 1f
      icon.alpha = if (o.optBoolean("busy")) 0.5f else 1f
      if (mark) disc.setLoading(o.optBoolean("loading"))
      paint(hasFocus())
    }

    private fun paint(focused: Boolean) {
      if (mark) return // the mark paints itself
      bg.setColor(if (focused) ACCENT else Color.TRANSPARENT)
      val tint = when (lit) {
        "green" -> WATCHED
        "accent" -> ACCENT
        else -> Color.WHITE
      }
      icon.color = if (focused) Color.BLACK else tint
      // Any non-empty lit value fills a fillable icon. Values other than green and accent keep a
      // white tint.
      icon.filled = lit.isNotEmpty() && icon.fillable
      icon.invalidate()
    }
  }

  init {
    addView(root, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    // Let the row draw outside this view's bounds.
    clipChildren = false
  }

  // Structural keys of the laid-out row; a push with the same keys only
  // updates the content of the live buttons.
  private var structure = ""
  // The card holding the button row and, below a hairline, the tag row.
  private val card = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(px(3f), px(3f), px(3f), px(3f))
    background = GradientDrawable().apply {
      cornerRadius = 13 * dp
      setColor(Color.argb(240, 0x1A, 0x1A, 0x1A))
    }
  }
  private val tagsLine = View(context).apply {
    setBackgroundColor(Color.argb(26, 255, 255, 255))
  }
  private val tagsBox = FrameLayout(context).apply { clipChildren = true }
  // Fixed height (one text line, measured once), so the card's height stays
  // put while the tag box's width animates.
  private val tagsH by lazy {
    val probe = tagText("Ag", Color.WHITE)
    probe.measure(0, 0)
    probe.measuredHeight + px(14f)
  }
  private var tagsJson = ""

  private fun tagText(label: String, color: Int) = TextView(context).apply {
    text = label
    setTextColor(color)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    typeface = ZeroFonts.bold(context)
    letterSpacing = 0.06f
    maxLines = 1
    includeFontPadding = false
  }
  private var tagsW = 0    // current (animated) width of the tag box
  private var tagsTarget = 0
  private var tagsMotion: ValueAnimator? = null
  // Set while the model carries a non-null `tags`: the tag row stays shown
  // even when empty.
  private var tagsReserved = false
  private var tagsRow: LinearLayout? = null

  fun setModel(json: String) {
    val model = try {
      JSONObject(json)
    } catch (e: Exception) {
      // Malformed JSON is ignored, and the bar keeps its current state.
      return
    }
    // Must be set before the rebuild below, because new buttons size their labels from slotDp when
    // they are constructed.
    slotDp = model.optDouble("slot", 72.0).toFloat()
    val items = model.optJSONArray("items") ?: JSONArray()
    val keys = StringBuilder()
    for (i in 0 until items.length()) {
      val it = items.getJSONObject(i)
      // Key per item is id, then "|" when it has a separator, then ",", giving for example
      // "a,b|,c,". Toggling a separator therefore counts as a structural change.
      keys.append(it.optString("id")).append(if (it.optBoolean("sep")) "|" else "").append(',')
    }
    tagsReserved = model.has("tags") && !model.isNull("tags")
    // Runs on both paths, so tags update even when only content changed.
    setTags(model.optJSONArray("tags") ?: JSONArray())

    if (keys.toString() == structure) {
      for (i in 0 until items.length()) {
        val it = items.getJSONObject(i)
        // Items whose id has no live button are ignored.
        buttons[it.optString("id")]?.update(it)
      }
      return
    }

    structure = keys.toString()
    // Captured before the views are removed, because hasFocus is lost once they are detached.
    val refocused = buttons.entries.firstOrNull { it.value.hasFocus() }?.key
    var wasFocused: String? = null
    // Stops the previous animation so it does not keep driving buttons that are being discarded.
    motion?.cancel()
    root.removeAllViews()
    buttons.clear()
    // One surface: the button row on top, a hairline divider, then the tag
    // row.
    card.removeAllViews()
    val buttonRow = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    card.addView(buttonRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    // The divider and the tag box are always on the card; showTags() toggles
    // their visibility. The divider is an inset hairline.
    card.addView(tagsLine, LayoutParams(LayoutParams.MATCH_PARENT, px(1f)).apply {
      leftMargin = px(8f); rightMargin = px(8f); topMargin = px(3f)
    })
    card.addView(tagsBox, LayoutParams(tagsW, tagsH))
    showTags()
    root.addView(card, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    for (i in 0 until items.length()) {
      val o = items.getJSONObject(i)
      val id = o.optString("id")
      // A separator on the first item is skipped, so the row never starts with a divider.
      if (o.optBoolean("sep") && i > 0) {
        buttonRow.addView(View(context).apply { setBackgroundColor(Color.argb(46, 255, 255, 255)) },
          LayoutParams(px(1f), px(16f)).apply { leftMargin = px(3f); rightMargin = px(3f) })
      }
      val btn = BarButton(id, o.optString("icon") == "mark")
      btn.update(o)
      // w is passed as the button's height: 40dp for the mark, 36dp for the rest.
      val w = px(if (btn.mark) MARK_BOX else 36f)
      buttonRow.addView(btn, LayoutParams(LayoutParams.WRAP_CONTENT, w))
      buttons[id] = btn
      // The first item flagged focus wins; later flags are ignored.
      if (wasFocused == null && o.optBoolean("focus")) wasFocused = id
    }
    val focusTarget = refocused ?: wasFocused
    // Restore the previously focused item, else the one the model asks for;
    // gaining focus also opens its name.
    if (focusTarget != null) post { buttons[focusTarget]?.requestFocus() }
    // Report the size once the new row has been laid out.
    post { reportSize() }
  }

  private fun setTags(tags: JSONArray) {
    val json = tags.toString()
    if (json == tagsJson) {
      showTags()
      return
    }
    // Animate only when replacing a row that is already on screen.
    val animate = isAttachedToWindow && structure.isNotEmpty() && tagsBox.parent != null
    tagsJson = json
    val row = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(px(10f), 0, px(10f), 0)
    }
    val parts = ArrayList<View>()
    for (i in 0 until tags.length()) {
      val tag = tags.getJSONObject(i)
      val color = try {
        // An unparseable colour falls back to white rather than failing the whole tag row.
        Color.parseColor(tag.optString("color", "#FFFFFF"))
      } catch (e: Exception) {
        Color.WHITE
      }
      if (i > 0) {
        val dot = tagText("\u00b7", Color.argb(140, 255, 255, 255))
        dot.letterSpacing = 0f
        row.addView(dot, LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
          leftMargin = px(7f); rightMargin = px(7f)
        })
        parts.add(dot)
      }
      // A JSON null read through optString comes back as the text "null", so it is dropped along
      // with empty names.
      val iconName = tag.optString("icon").takeIf { it.isNotEmpty() && it != "null" }
      if (iconName != null) {
        val tagIcon = BarIcon(context)
        tagIcon.setIcon(iconName)
        tagIcon.color = color
        row.addView(tagIcon, LinearLayout.LayoutParams(px(13f), px(13f)).apply { rightMargin = px(4f) })
        parts.add(tagIcon)
      }
      val text = tagText(tag.optString("label"), color)
      row.addView(text)
      parts.add(text)
    }
    row.measure(0, 0)
    // An empty array collapses to 0 even though the padded row still measures 20dp wide.
    val target = if (tags.length() > 0) row.measuredWidth else 0
    val old = tagsRow
    tagsRow = row
    tagsBox.addView(row, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,
      Gravity.START or Gravity.CENTER_VERTICAL))
    tagsTarget = target
    tagsMotion?.cancel()
    if (!animate) {
      if (old != null) tagsBox.removeView(old)
      setTagsWidth(target)
      showTags()
      post { reportSize() }
      return
    }
    showTags()
    old?.animate()?.alpha(0f)?.translationY(px(3f).toFloat())?.setDuration(140L)
      ?.withEndAction { tagsBox.removeView(old) }?.start()
    // The new parts fade and rise in one after another.
    parts.forEachIndexed { i, part ->
      part.alpha = 0f
      part.translationY = px(5f).toFloat()
      // Each part starts 35ms after the previous one, after a 90ms base delay: part 0 at 90ms,
      // part 2 at 160ms.
      part.animate().alpha(1f).translationY(0f).setStartDelay(i * 35L + 90L).setDuration(260L)
        .setInterpolator(PathInterpolator(0.2f, 0.8f, 0.2f, 1f)).start()
    }
    val from = tagsW
    // Reported before the width animates so the host can make room for a growing box first.
    reportSize()
    val anim = ValueAnimator.ofInt(from, target).apply {
      duration = 320
      interpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)
      addUpdateListener { setTagsWidth(it.animatedValue as Int) }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          reportSize()
        }
      })
    }
    anim.start()
    tagsMotion = anim
  }

  private fun setTagsWidth(w: Int) {
    tagsW = w
    // Before tagsBox is added to the card it has no layout params. Only tagsW is kept, and the
    // card then adds the box at that width.
    val lp = tagsBox.layoutParams ?: return
    lp.width = w
    lp.height = tagsH
    tagsBox.layoutParams = lp
  }

  private fun showTags() {
    // A reserved but empty tag row keeps the divider and box visible at zero width.
    val shown = tagsReserved || tagsTarget > 0
    tagsLine.visibility = if (shown) VISIBLE else GONE
    tagsBox.visibility = if (shown) VISIBLE else GONE
  }

  private fun px(v: Float): Int = (v * dp).toInt()
  /**
   * The extra 8dp matches the clip box's left padding. With slot 72 this is 80dp, which is 160 px
   * at density 2.
   */
  private fun slotPx(): Int = px(slotDp + 8f)

  private var slotDp = 72f
  // Reports the bar's settled size: the closed button row plus one open name
  // slot, or the tag row if that is wider.
  private fun reportSize() {
    root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    val openNames = buttons.values.sumOf { it.openPx() }
    val row = card.getChildAt(0)
    // Removes whatever names are open now and adds back one full slot, so the reported width is
    // the settled one and not a mid-animation width. The row is the card's first child, the button
    // row.
    val naturalRow = (row?.measuredWidth ?: 0) - openNames + slotPx()
    val tagsLayoutW = tagsTarget
    // Takes the larger of the current and target tag widths. A growing box is reported before it
    // grows, and a shrinking one only after its animation ends.
    val width = maxOf(naturalRow, if (tagsBox.visibility == VISIBLE) maxOf(tagsW, tagsLayoutW) else 0) +
      card.paddingLeft + card.paddingRight
    val height = root.measuredHeight
    // Skips the event when neither dimension changed.
    if (width == lastSize && height == lastHeight) return
    lastSize = width; lastHeight = height
    onBarSize(mapOf("width" to width / dp, "height" to height / dp))
  }
  private var lastSize = -1
  private var lastHeight = -1

  fun focusItem(id: String) {
    val b = buttons[id]
    if (b != null && b.isAttachedToWindow) b.requestFocus()
  }

  private var motion: ValueAnimator? = null

  /**
   * The focused button zooms open; the others close, and the focused one
   * takes up the width they give back — all in one 320 ms pass on the same
   * curve. focused = null releases the zoom and everyone closes.
   */
  private fun distribute(focused: BarButton?) {
    motion?.cancel()
    // Snapshot the opening fractions: the widths derive from openness, so
    // the proportional shares stay put while the animation plays on them.
    val opens = buttons.values.associateWith { it.open }
    val othersOpen = opens.filterKeys { it != focused }.values.sum()
    val focusedOpen = focused?.let { opens[it] } ?: 0f
    // Names follow the lens: the focused button shows its label, and the
    // name only fades in after the entry opens (110 ms) so it never flashes
    // at zero size.
    for (b in buttons.values) b.showName(b === focused)
    val anim = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 320
      interpolator = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)
      addUpdateListener {
        val t = it.animatedValue as Float
        var closing = 0f
        for ((b, o) in opens) {
          if (b === focused) continue
          val v = o * (1f - t)
          b.applyOpen(v)
          closing += v
        }
        // Total openness moves linearly from its starting sum to 1, so the focused button takes
        // exactly the width the others give back. With slack = 1 - focusedOpen - othersOpen, t = 0
        // gives focusedOpen and t = 1 gives 1. For example, if A was open (1) and B gains focus
        // (0), slack is 0 and at t = 0.25 A is 0.75 and B is 0.25, so the row width stays fixed.
        focused?.applyOpen(1f - closing - (1f - focusedOpen - othersOpen) * (1f - t))
      }
    }
    anim.start()
    motion = anim
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val h = b - t
    // The root takes its natural width at the bar's full height.
    root.measure(
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
      View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
    root.layout(0, 0, root.measuredWidth, h)
  }

  companion object {
    const val MARK_BOX = 40f
    val ACCENT = Color.parseColor("#FF8A3D")
    val WATCHED = Color.parseColor("#6EE7A0")
  }
}
