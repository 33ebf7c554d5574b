package expo.modules.zerostage

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

// The AV panel. It is shown in its own Dialog window over the video, so it paints
// on top and takes the d-pad while open. Its visibility follows the `visible` prop;
// its content follows the JSON model.
class ZeroAvPanelView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  private val onAvAction by EventDispatcher()
  private val onAvClose by EventDispatcher()

  companion object {
    // One accent everywhere; on-accent text is black.
    val ACCENT = Color.parseColor("#FF8A3D")
    // The accent at alpha 77, about 30%, marks the selected row when it is not focused.
    val SELECTED = Color.argb(77, 0xFF, 0x8A, 0x3D)
    val ON_ACCENT = Color.BLACK
    val TEXT = Color.WHITE
    val DIM = Color.parseColor("#B3B3B3")
    const val RADIUS = 8f
    const val FADE_DP = 150f

    // Scrim colours across the panel: over the first `fade` dp the alpha eases in
    // up to 87%, then it darkens slowly across the panel width up to 93%.
    fun shadeColors(panelW: Float, fade: Float, n: Int = 24): IntArray {
      val total = panelW + fade
      return IntArray(n) { i ->
        val p = (i * total) / (n - 1)
        val a = if (p < fade) {
          val t = p / fade
          // t * (2 - t) eases out and reaches exactly 0.87 at t = 1, so both branches meet without
          // a jump.
          0.87f * t * (2f - t)
        } else {
          0.87f + ((p - fade) / panelW) * 0.06f
        }
        Color.argb((a * 255).toInt(), 0, 0, 0)
      }
    }
  }

  internal val dp = resources.displayMetrics.density
  private var dialog: Dialog? = null
  private var content: FrameLayout? = null
  private var panel: LinearLayout? = null
  private var shown = false
  private var builtView: String? = null

  // Focusable surfaces by action id. Each focusable's onFocusChange redraws itself.
  internal val focusables = LinkedHashMap<String, View>()

  // Id of the item to focus when the panel opens.
  internal var wantFocusId: String? = null

  // Builds item kinds this view does not handle itself.
  private val extra by lazy { AvPanelItems(this) }

  // Visibility only shows or hides the dialog; content is (re)built by `setModel`.
  var visible = false
    set(v) {
      if (field == v) return
      field = v
      if (v) show() else hide()
    }

  // The navigation model, set by JS as a JSON string. Only a changed string
  // rebuilds content.
  private var modelJson = ""
  private var model: org.json.JSONObject? = null

  fun setModel(json: String) {
    // An identical string does nothing. Invalid JSON leaves model null, and rebuild then returns
    // early, so the previous content stays on screen.
    if (json == modelJson) return
    modelJson = json
    model = try { org.json.JSONObject(json) } catch (e: Exception) { null }
    // Without an activity no dialog exists, so rebuild returns at once. The content is built later
    // by show() because panel is still null.
    ensureDialog()
    rebuild()
  }

  private fun activity(): Activity? = appContext.currentActivity

  private fun ensureDialog(): Boolean {
    if (dialog != null) return true
    val act = activity() ?: return false
    val d = Dialog(act, android.R.style.Theme_Translucent_NoTitleBar)
    val root = FrameLayout(act).apply {
      // Transparent full-screen root over the video; the panel is added inside it.
      setBackgroundColor(Color.TRANSPARENT)
      // Tap outside the panel closes.
      setOnClickListener { onAvClose(emptyMap()) }
      // The root is clickable for tap-to-close but never focusable, so the d-pad moves only
      // between items.
      isFocusable = false
      alpha = 0f
    }
    d.setContentView(root)
    d.window?.apply {
      setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
    // The dialog never dismisses itself on BACK; closing is left to JS through onAvClose.
    d.setCancelable(false)
    d.setOnKeyListener { _, keyCode, event ->
      // BACK / Escape closes the panel on key up and is always consumed.
      if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
        // The down event is consumed too, so BACK never reaches the activity while the panel is
        // open.
        if (event.action == KeyEvent.ACTION_UP) onAvClose(emptyMap())
        true
      } else {
        false
      }
    }
    dialog = d
    content = root
    return true
  }

  private fun show() {
    if (!ensureDialog()) return
    val d = dialog ?: return
    val root = content ?: return
    if (panel == null) rebuild()
    if (!d.isShowing) {
      val act = activity()
      // Show the window unfocusable, copy the activity's system UI flags onto it,
      // then let it take focus.
      d.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
      d.show()
      if (act != null) {
        act.window?.decorView?.let { decor ->
          d.window?.decorView?.systemUiVisibility = decor.systemUiVisibility
        }
      }
      // Clearing the flag afterwards lets the dialog take d-pad focus.
      d.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
    shown = true
    root.animate().cancel()
    // The slide starts 56dp off only from fully hidden. A show that interrupts a hide continues
    // from the current alpha and offset.
    if (root.alpha == 0f) {
      val offscreen = 56 * dp
      root.translationX = offscreen
    }
    root.animate()
      .alpha(1f)
      .translationX(0f)
      .setDuration(340)
      .setInterpolator(android.view.animation.PathInterpolator(0.2f, 0.8f, 0.2f, 1f))
      .start()
    // Posted so focus is requested after the rebuilt views are attached and laid out.
    root.post { focusWanted() }
  }

  private fun hide() {
    // Cleared first so the hide's end action sees it. A show() during the fade sets it back and
    // keeps the dialog.
    shown = false
    val d = dialog ?: return
    val root = content ?: return
    root.animate().cancel()
    root.animate().alpha(0f).translationX(40 * dp).setDuration(220)
      .setInterpolator(android.view.animation.PathInterpolator(0.4f, 0f, 0.2f, 1f))
      .withEndAction {
        // Dismiss only if the panel was not shown again during the animation.
        if (!shown && d.isShowing) d.dismiss()
      }
      .start()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // The dialog is dropped here, so ensureDialog creates a new one on the next show. Because
    // panel is null, show() then rebuilds from the last model.
    dialog?.let { if (it.isShowing) it.dismiss() }
    dialog = null
    content = null
    panel = null
  }

  // MARK: Layout helpers

  internal fun px(v: Float): Int = (v * dp).toInt()

  private fun rebuild() {
    val root = content ?: return
    val m = model ?: return
    // Remember the focused item (by id and by index) before clearing, so focus can
    // be restored after the rebuild.
    val prev = focusables.entries.firstOrNull { it.value.isFocused }
    val prevId = prev?.key
    val prevIndex = if (prevId != null) focusables.keys.indexOf(prevId) else -1
    // Scroll positions are only kept when the same view is rebuilt.
    val scrollRestore = ArrayList<Int>()
    val view = m.optString("view", "")
    val sameView = view == builtView
    // Offsets must be read before removeAllViews. They are restored by position, so a view with a
    // different number of scroll views may get offsets that do not match.
    if (sameView) panel?.let { collectScrolls(it, scrollRestore) }
    builtView = view
    // row() and arrow() register into focusables while building, so the map must be emptied first.
    focusables.clear()
    wantFocusId = null
    root.removeAllViews()

    // Panel width in dp: 340 for width 1, otherwise 560.
    val widthDp: Float = when (m.optInt("width", 2)) {
      1 -> 340f
      else -> 560f
    }
    // Example: on a 480dp-wide screen, width 2 gives w = 480 < 560, so columns stack.
    val maxW = resources.displayMetrics.widthPixels / dp
    val w = minOf(widthDp, maxW)
    val stacked = w < widthDp // falls back to column-stacked when too narrow
    val panel = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      // Swallow hits inside the panel so a tap here does not close it.
      isClickable = true
      // The 168dp left padding covers the 150dp scrim fade plus 18dp of inset.
      setPadding(px(168f), px(26f), px(18f), px(12f))
      val shade = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, shadeColors(w, FADE_DP))
      background = shade
    }
    // The panel is FADE_DP wider than its content width to hold the scrim's fade-in.
    val panelW = px(w + FADE_DP)
    val lp = FrameLayout.LayoutParams(panelW, ViewGroup.LayoutParams.MATCH_PARENT).apply {
      gravity = android.view.Gravity.END
    }
    root.addView(panel, lp)
    this.panel = panel

    // Title head.
    val title = m.optString("title")
    if (title.isNotEmpty()) {
      val head = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.BOTTOM
        setPadding(px(10f), 0, 0, px(10f))
      }
      head.addView(text(title, 20f, TEXT, bold = true).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      // Android's optString returns the text "null" for a JSON null, so that text is treated as
      // absent.
      val meta = m.optString("titleMeta").takeIf { it.isNotEmpty() && it != "null" }
      if (meta != null) {
        head.addView(text(meta, 12f, DIM).apply { maxLines = 1; setPadding(px(12f), 0, 0, px(2f)) })
      }
      panel.addView(head)
    }

    // Columns.
    val columns = m.optJSONArray("columns") ?: org.json.JSONArray()
    val body = LinearLayout(context).apply {
      orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    }
    panel.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    if (stacked) {
      // Narrow panel: all columns go into one scrollable list.
      val stack = ScrollView(context).apply { isVerticalScrollBarEnabled = false }
      val stackBox = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
      for (i in 0 until columns.length()) {
        buildColumn(stackBox, columns.getJSONObject(i))
      }
      stack.addView(stackBox)
      body.addView(stack, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    } else {
      for (i in 0 until columns.length()) {
        val col = columns.getJSONObject(i)
        // Each column scrolls on its own, with bottom padding below its last row.
        val scroll = ScrollView(context).apply {
          isVerticalScrollBarEnabled = false
          isFillViewport = false
        }
        val scrollBox = LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(0, 0, 0, px(24f))
        }
        buildColumn(scrollBox, col)
        scroll.addView(scrollBox)
        val colLp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        if (i > 0) {
          colLp.leftMargin = px(22f)
        }
        body.addView(scroll, colLp)
      }
    }

    // Footer.
    val footer = m.optJSONArray("footer")
    if (footer != null && footer.length() > 0) {
      val foot = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, px(10f), 0, 0)
      }
      // The footer reuses buildColumn by wrapping its array as the "items" of a column object.
      val fake = org.json.JSONObject().put("items", footer)
      buildColumn(foot, fake)
      panel.addView(foot, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // After the next layout pass, restore scroll positions and focus: the same id
    // if it still exists, else the nearest enabled item at or after the old index.
    root.post {
      val scrollViews = ArrayList<ScrollView>()
      this.panel?.let { collectScrollViews(it, scrollViews) }
      for ((idx, sv) in scrollViews.withIndex()) {
        if (idx < scrollRestore.size) sv.scrollTo(0, scrollRestore[idx])
      }
      val restored: View? =
        if (prevIndex >= 0 && sameView) focusables.values.toList().drop(prevIndex).firstOrNull { it.isEnabled }
          ?: focusables.values.toList().lastOrNull { it.isEnabled }
        else null
      val prevView = prevId?.let { focusables[it] }
      // With no earlier focus, the initial focus target is used, but only while the panel is
      // shown.
      if (prevView != null) prevView.requestFocus() else if (restored != null) restored.requestFocus() else if (shown) focusWanted()
    }
  }

  // Capture each ScrollView's offset in view-tree order, for restore across a rebuild.
  private fun collectScrolls(v: View, out: ArrayList<Int>) {
    if (v is ScrollView) out.add(v.scrollY)
    if (v is ViewGroup) for (i in 0 until v.childCount) collectScrolls(v.getChildAt(i), out)
  }

  private fun collectScrollViews(v: View, out: ArrayList<ScrollView>) {
    if (v is ScrollView) out.add(v)
    if (v is ViewGroup) for (i in 0 until v.childCount) collectScrollViews(v.getChildAt(i), out)
  }

  private fun focusWanted(): Unit {
    if (!shown) return
    val id = wantFocusId
    val first = (if (id != null) focusables[id] else null)
      ?: focusables.values.firstOrNull { it.isEnabled }
    first?.requestFocus()
  }

  private fun buildColumn(box: LinearLayout, col: JSONObject) {
    val items = col.optJSONArray("items") ?: return
    // The first section heading has no top gap; later ones are spaced from the rows above.
    var firstSection = true
    for (i in 0 until items.length()) {
      val item = items.getJSONObject(i)
      when (item.optString("k")) {
        "stepper" -> box.addView(stepper(item))
        "timing" -> box.addView(timingBar(item.optDouble("offsetMs", 0.0), item.optDouble("rangeMs", 10000.0)))
        "row" -> box.addView(row(item))
        "note" -> box.addView(text(item.optString("text"), 10f, DIM).apply {
          setLineSpacing(0f, 1.3f)
          setPadding(px(10f), px(2f), px(10f), 0)
        })
        "section" -> {
          box.addView(text(item.optString("title").uppercase(Locale.ROOT), 10f, DIM, true).apply {
            letterSpacing = 0.1f
            setPadding(px(10f), px(if (firstSection) 0f else 12f), 0, px(4f))
          })
          firstSection = false
        }
        // Any other kind is built by AvPanelItems.
        else -> extra.build(item)?.let { box.addView(it) }
      }
    }
  }

  internal fun text(s: String, sp: Float, color: Int, bold: Boolean = false): TextView =
    TextView(context).apply {
      text = s
      setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
      setTextColor(color)
      typeface = if (bold) ZeroFonts.bold(context) else ZeroFonts.regular(context)
      includeFontPadding = false
    }

  // Single-line text that marquees endlessly while selected, with faded edges.
  private fun marquee(t: TextView) {
    t.isSingleLine = true
    t.ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
    // -1 repeats the marquee forever.
    t.marqueeRepeatLimit = -1
    t.isHorizontalFadingEdgeEnabled = true
    t.setFadingEdgeLength(px(12f))
  }

  // Rounded, initially transparent background that focus listeners recolour.
  internal fun focusFill(radiusDp: Float): GradientDrawable =
    GradientDrawable().apply { cornerRadius = radiusDp * dp; setColor(Color.TRANSPARENT) }

  // MARK: Items

  private fun row(item: org.json.JSONObject): View {
    val id = item.optString("id")
    val disabled = item.optBoolean("disabled")
    val wrapRow = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    val selected = item.optBoolean("selected")
    val fill = focusFill(RADIUS)
    fill.setColor(if (selected) SELECTED else Color.TRANSPARENT)
    // A sub row carries a description below its label.
    val sub = item.optString("sub").takeIf { it.isNotEmpty() && it != "null" }
    val root = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = android.view.Gravity.CENTER_VERTICAL
      minimumHeight = px(34f)
      setPadding(px(10f), 0, px(10f), 0)
      background = fill
      isFocusable = !disabled
      // With touch-mode focus off, a tap clicks at once instead of first taking focus.
      isFocusableInTouchMode = false
      isClickable = !disabled
      if (disabled) alpha = 0.45f
    }
    // A row with a description replaces the zero vertical padding with 7dp above and below.
    if (sub != null) root.setPadding(px(10f), px(7f), px(10f), px(7f))

    val label = text("", 13f, TEXT).apply { typeface = ZeroFonts.medium(context) }
    if (sub != null) {
      // Rows with a description wrap up to 4 lines instead of marqueeing.
      label.maxLines = 4
      label.ellipsize = android.text.TextUtils.TruncateAt.END
    } else {
      marquee(label)
    }
    root.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    val labelText = item.optString("label")
    val detailText = item.optString("detail").takeIf { it.isNotEmpty() && it != "null" }
    setLabel(labelText, detailText, sub, label, false)

    val tag = item.optString("tag").takeIf { it.isNotEmpty() && it != "null" }
    val tagView: TextView? = tag?.let { t ->
      text(t, 9f, DIM, true).apply {
        letterSpacing = 0.08f
        setPadding(px(6f), px(1f), px(6f), px(1f))
        background = GradientDrawable().apply {
          cornerRadius = 4 * dp
          setStroke(px(1f), Color.argb(64, 255, 255, 255))
        }
      }.also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = px(8f) }) }
    }
    val value = item.optString("value").takeIf { it.isNotEmpty() && it != "null" }
    // The value is capped at 140dp and marquees while the row is focused.
    val valueView: TextView? = value?.let { initial ->
      text(initial, 12f, TEXT, true).also {
        marquee(it)
        it.maxWidth = px(140f)
        root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = px(8f) })
      }
    }
    val chev = if (item.optBoolean("chevron")) {
      text("›", 18f, DIM, true).also { root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = px(8f) }) }
    } else null

    root.setOnFocusChangeListener { _, f ->
      fill.setColor(if (f) ACCENT else if (selected) SELECTED else Color.TRANSPARENT)
      setLabel(labelText, detailText, sub, label, f)
      // Only single-line labels marquee, so only they track selection.
      if (sub == null) label.isSelected = f
      valueView?.isSelected = f
      tagView?.setTextColor(if (f) ON_ACCENT else DIM)
      (tagView?.background as? GradientDrawable)?.setStroke(
        px(1f), if (f) Color.argb(102, 0, 0, 0) else Color.argb(64, 255, 255, 255),
      )
      valueView?.setTextColor(if (f) ON_ACCENT else TEXT)
      chev?.setTextColor(if (f) ON_ACCENT else DIM)
    }
    root.setOnClickListener { act(id) }
    wrapRow.addView(root, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // Optional thin progress bar under the row, filled to `progress` (0..1).
    if (item.has("progress") && !item.isNull("progress")) {
      val ratio = item.optDouble("progress", 0.0).coerceIn(0.0, 1.0)
      val barWrap = FrameLayout(context).apply {
        val trackFill = GradientDrawable().apply { cornerRadius = 2 * dp; setColor(Color.argb(38, 255, 255, 255)) }
        background = trackFill
      }
      val fill = View(context)
      val fillColor = GradientDrawable().apply { cornerRadius = 2 * dp; setColor(ACCENT) }
      fill.background = fillColor
      barWrap.addView(fill, FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
      barWrap.addOnLayoutChangeListener { tv, l, _, r, _, _, _, _, _ ->
        val fillWidth = ((r - l) * ratio).toInt()
        if (fill.layoutParams.width != fillWidth) {
          fill.layoutParams.width = fillWidth
          tv.post { fill.requestLayout() }
        }
      }
      wrapRow.addView(barWrap, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(2f)).apply {
        setMargins(px(10f), px(1f), px(10f), px(3f))
      })
    }

    // Disabled rows are never registered, so they cannot receive initial or restored focus.
    if (disabled) return wrapRow
    focusables[id] = root
    // The first row flagged for focus wins; later flags are ignored.
    if (item.optBoolean("focus") && wantFocusId == null) wantFocusId = id
    return wrapRow
  }

  private fun setLabel(
      labelText: String,
      detailText: String?,
      sub: String?,
      view: TextView,
      focused: Boolean,
  ) {
    val builder = SpannableStringBuilder(labelText)
    if (detailText != null) {
      val start = builder.length
      builder.append("  ").append(detailText)
      // The second argument makes the size 11dp rather than 11px.
      builder.setSpan(AbsoluteSizeSpan(11, true), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      builder.setSpan(ForegroundColorSpan(if (focused) ON_ACCENT else DIM), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    if (sub != null) {
      val start = builder.length
      builder.append("\n").append(sub)
      builder.setSpan(AbsoluteSizeSpan(11, true), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      builder.setSpan(ForegroundColorSpan(if (focused) ON_ACCENT else DIM), start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    view.text = builder
    view.setTextColor(if (focused) ON_ACCENT else TEXT)
  }

  private fun stepper(item: org.json.JSONObject): View {
    val id = item.optString("id")
    val row = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = android.view.Gravity.CENTER_VERTICAL
      minimumHeight = px(34f)
      setPadding(px(10f), 0, 0, 0)
      if (item.optBoolean("dim")) alpha = 0.45f
    }
    val label = text(item.optString("label"), 13f, TEXT).apply {
      typeface = ZeroFonts.medium(context)
    }
    marquee(label)
    // A `big` stepper or one with an extra action puts its label on its own line
    // above the arrows.
    val wide = item.optBoolean("big") || item.optJSONObject("extra") != null
    val root: LinearLayout
    if (wide) {
      root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        if (item.optBoolean("dim")) {
          alpha = 0.45f
          // The dim alpha moves to the outer container. Left on both, it would compound to about
          // 0.2.
          row.alpha = 1f
        }
      }
      val labelRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPadding(px(10f), px(4f), 0, 0)
      }
      labelRow.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      root.addView(labelRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      root.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      row.setPadding(px(4f), 0, 0, 0)
    } else {
      root = row
      row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    val canPrev = item.optBoolean("canPrev", true)
    val canNext = item.optBoolean("canNext", true)
    // `big` steppers get extra large-step arrows outside the normal pair.
    val largeStep = item.optBoolean("big")
    // Any focused arrow selects the label so it marquees.
    val selected = { f: Boolean -> label.isSelected = f }
    // Arrow ids derive from the stepper id, such as "x:prev" or "x:nextBig". A disabled arrow is
    // dimmed and not registered.
    if (largeStep) row.addView(arrow("$id:prevBig", "«", !canPrev, wide = false, onFocus = selected))
    row.addView(arrow("$id:prev", "‹", !canPrev, wide = false, onFocus = selected))
    val valueView = text(item.optString("value"), 12f, TEXT, true).apply {
      gravity = android.view.Gravity.CENTER
      minWidth = px(74f)
      maxLines = 1
    }
    row.addView(valueView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    row.addView(arrow("$id:next", "›", !canNext, wide = false, onFocus = selected))
    if (largeStep) row.addView(arrow("$id:nextBig", "»", !canNext, wide = false, onFocus = selected))
    item.optJSONObject("extra")?.let { extra ->
      val extraView = arrow(extra.optString("id"), extra.optString("glyph"), extra.optBoolean("disabled"), wide = true, onFocus = selected)
      // In the wide layout, child 0 is the label row, so the extra action sits beside the label.
      if (wide) (root.getChildAt(0) as LinearLayout).addView(extraView) else row.addView(extraView)
    }
    return root
  }

  private fun arrow(
      id: String,
      glyph: String,
      disabled: Boolean,
      wide: Boolean,
      onFocus: (Boolean) -> Unit,
  ): View =
    text(glyph, if (wide) 11f else 20f, TEXT, true).apply {
      gravity = android.view.Gravity.CENTER
      maxLines = 1
      val fill = focusFill(RADIUS)
      background = fill
      isFocusable = !disabled
      isClickable = !disabled
      if (disabled) alpha = 0.3f
      setOnFocusChangeListener { _, f ->
        fill.setColor(if (f) ACCENT else Color.TRANSPARENT)
        setTextColor(if (f) ON_ACCENT else TEXT)
        onFocus(f)
      }
      setOnClickListener { act(id) }
      layoutParams = if (wide) {
        setMinWidth(px(44f))
        setPadding(px(10f), 0, px(10f), 0)
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(30f)).apply { leftMargin = px(4f) }
      } else {
        LinearLayout.LayoutParams(px(30f), px(30f)).apply { leftMargin = px(4f) }
      }
      if (!disabled) focusables[id] = this
    }

  // MARK: Timing bar
  //
  // A symmetric bar centred on zero offset. The fill grows right of centre for a
  // positive offset and left for a negative one; a 1px line marks the centre.
  private fun timingBar(offsetMs: Double, rangeMs: Double): View {
    val holder = FrameLayout(context)
    val track = View(context).apply {
      val up = GradientDrawable().apply {
        cornerRadius = 3 * dp
        setColor(Color.argb(38, 255, 255, 255))
      }
      background = up
    }
    holder.addView(track, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(3f), android.view.Gravity.CENTER_VERTICAL))
    val fill = View(context).apply {
      val down = GradientDrawable().apply { cornerRadius = 3 * dp; setColor(ACCENT) }
      background = down
    }
    holder.addView(fill, FrameLayout.LayoutParams(0, px(3f), android.view.Gravity.CENTER_VERTICAL))
    holder.addView(View(context).apply { setBackgroundColor(Color.argb(115, 255, 255, 255)) },
      FrameLayout.LayoutParams(px(1f), px(9f), android.view.Gravity.CENTER))

    // rangeMs must not be negative, since coerceIn throws when its lower bound exceeds its upper.
    // Offsets beyond the range pin the fill to the bar's end.
    val off = offsetMs.coerceIn(-rangeMs, rangeMs)
    holder.addOnLayoutChangeListener { _, l, _, r, _, _, _, _, _ ->
      val w = r - l
      // Example: range 10000, offset 2500, bar 400px wide gives fillW = 0.25 * 400 / 2 = 50 and
      // leftMargin 200; offset -2500 gives leftMargin 150. A zero range yields NaN, which toInt
      // turns into an empty fill.
      val fillW = ((abs(off) / rangeMs) * w / 2).toInt()
      val lp = fill.layoutParams as FrameLayout.LayoutParams
      val leftMargin = if (off >= 0) w / 2 else (w / 2) - fillW
      // Only a changed size triggers a new layout, and it is posted rather than requested inside
      // this layout callback.
      if (lp.width != fillW || lp.leftMargin != leftMargin) {
        lp.width = fillW; lp.leftMargin = leftMargin
        holder.post { fill.requestLayout() }
      }
    }
    holder.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(9f)).apply {
      setMargins(px(10f), px(2f), px(34f), px(4f))
    }
    return holder
  }

  // Sends the action id to JS; empty ids are ignored.
  internal fun act(id: String) {
    // Items without an id get an empty string from optString, so clicking them sends nothing.
    if (id.isEmpty()) return
    onAvAction(mapOf("id" to id))
  }
}
