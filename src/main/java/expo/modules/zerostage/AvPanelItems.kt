package expo.modules.zerostage

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Components for the Android-TV AvPanel. Built programmatically (no XML).
 *
 * This file only borrows a few helpers from the host view ([v]): its text factory,
 * its focusable registry and its action callback.
 */
class AvPanelItems(private val v: ZeroAvPanelView) {

    private val context = v.context
    private val dp = v.dp

    companion object {
        const val RADIUS = 8f // shared corner radius so everything shares one curvature

        // --- Theme colours (Android ARGB ints), taken from the host where it defines them.
        val ACCENT = ZeroAvPanelView.ACCENT
        val SELECTED = ZeroAvPanelView.SELECTED
        val ON_ACCENT = ZeroAvPanelView.ON_ACCENT
        val TEXT = ZeroAvPanelView.TEXT
        val DIM = ZeroAvPanelView.DIM
        val ON_DIM = Color.argb(179, 0, 0, 0) // 70% black
        val BODY = Color.parseColor("#cfcfcf")
        val IMDB = Color.parseColor("#F5C518") // IMDb gold
        val DANGER = Color.parseColor("#FF6B6B")
        val TICKET_BODY = Color.parseColor("#141414") // near-black ticket text block
        val BULB_OFF = Color.parseColor("#2A2017") // unfilled bulb on the dark marquee card
    }

    /** Entry point — turn one content-block descriptor into its view (null if unknown). */
    fun build(it: JSONObject): View? = when (it.optString("k")) {
        "longtext" -> longText(it)
        "crumb" -> crumb(it)
        "heading" -> heading(it)
        "byline" -> byline(it)
        "ticket" -> ticket(it)
        "comment" -> comment(it)
        "review" -> review(it)
        "chips" -> chips(it)
        "buttons" -> buttons(it)
        "summary" -> summary(it)
        "marquee" -> marquee(it)
        else -> null
    }

    // ---- measurement + small builders -----------------------------------------
    private fun px(d: Float) = (d * dp).toInt()
    /**
     * Returns null for a missing key, a JSON null, an empty string, or the literal text "null", so
     * callers can treat all four as "absent" and skip the view.
     */
    private fun str(o: JSONObject, k: String): String? {
        val s = o.optString(k); return if (o.has(k) && !o.isNull(k) && s.isNotEmpty() && s != "null") s else null
    }

    private fun text(s: String, sp: Float, color: Int, bold: Boolean = false) =
        v.text(s, sp, color, bold)

    /** Builds coloured text runs, each set in the bold or regular app font. */
    private fun spans(vararg parts: Triple<String, Int, Boolean>): CharSequence =
        SpannableStringBuilder().apply {
            for ((s, c, bold) in parts) {
                val start = length
                append(s)
                setSpan(ForegroundColorSpan(c), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(FontSpan(if (bold) ZeroFonts.bold(context) else ZeroFonts.regular(context)),
                    start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

    private fun rounded(color: Int, radiusDp: Float = RADIUS) =
        GradientDrawable().apply { cornerRadius = radiusDp * dp; setColor(color) }

    /**
     * The gap is a transparent divider of 1 x gapDp drawn only between children, so there is no
     * extra space above the first child or below the last, and a single child gets none.
     */
    private fun vbox(gapDp: Float = 0f): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        if (gapDp > 0f) {
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = GradientDrawable().apply {
                setSize(1, (gapDp * dp).toInt()); setColor(Color.TRANSPARENT)
            }
        }
    }

    private fun hbox() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun lp(w: Int = LinearLayout.LayoutParams.MATCH_PARENT,
                   h: Int = LinearLayout.LayoutParams.WRAP_CONTENT, weight: Float = 0f) =
        LinearLayout.LayoutParams(w, h, weight)

    /**
     * Registers the view as focusable in the host's map under [id]; clicks are
     * forwarded to the host, and [focus] requests initial focus if none is set yet.
     */
    private fun focusable(view: View, id: String, focus: Boolean) {
        view.isFocusable = true
        // A focusable view here is reached by the D-pad only; touch does not give it focus.
        view.isFocusableInTouchMode = false
        view.isClickable = true
        view.setOnClickListener { v.act(id) }
        v.focusables[id] = view
        // The first caller in build order that asks for focus wins; later requests are ignored
        // while wantFocusId is set.
        if (focus && v.wantFocusId == null) v.wantFocusId = id
    }
    /**
     * Zero or a negative count leaves the line count unlimited and turns off ellipsizing.
     */
    private fun clamp(t: TextView, lines: Int) {
        if (lines > 0) {
            t.maxLines = lines
            t.ellipsize = TextUtils.TruncateAt.END
        }
    }

    // ---- breadcrumb -----------------------------------------------------------
    private fun crumb(it: JSONObject): View {
        val parts = it.optJSONArray("parts")
        val list = ArrayList<Triple<String, Int, Boolean>>()
        val n = parts?.length() ?: 0
        for (i in 0 until n) {
            // The separator goes only between parts. Only the last part is in TEXT; the parts
            // before it are DIM. An absent or empty "parts" array gives n = 0, so the `parts!!`
            // below is never reached while parts is null.
            if (i > 0) list.add(Triple("  ›  ", DIM, false))
            list.add(Triple(parts!!.optString(i), if (i == n - 1) TEXT else DIM, false))
        }
        // The text starts empty and is then replaced by the span runs, so the colours and fonts
        // come from the spans rather than the factory defaults.
        return text("", 13f, DIM).apply {
            text = spans(*list.toTypedArray())
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(px(10f), 0, px(10f), px(8f))
        }
    }

    // ---- summary: left rating cluster, right distribution bars, bottom hairline ----
    private fun summary(it: JSONObject): View {
        val card = vbox()
        val row = hbox().apply { setPadding(px(10f), px(4f), px(10f), px(14f)) }

        // Left: ★ value /10 above the caption
        val left = vbox(2f)
        val bigRow = hbox().apply { gravity = Gravity.BOTTOM }
        bigRow.addView(text("", 34f, TEXT, true).apply {
            text = spans(Triple("★ ", IMDB, false), Triple(it.optString("value"), TEXT, true))
        })
        val tenBig = text("/10", 15f, DIM); tenBig.setPadding(px(4f), 0, 0, px(4f))
        bigRow.addView(tenBig)
        left.addView(bigRow)
        left.addView(text(it.optString("caption"), 12f, DIM))
        row.addView(left)

        // Right: distribution bars
        val right = vbox(4f)
        val rows = it.optJSONArray("bars")
        val rn = rows?.length() ?: 0
        for (i in 0 until rn) {
            val r = rows!!.getJSONObject(i)
            val line = hbox()
            line.addView(text(r.optString("label"), 11f, DIM),
                lp(px(32f), LinearLayout.LayoutParams.WRAP_CONTENT))
            // "frac" is clamped to 0..1 inside bar(), so out-of-range values draw an empty or a
            // full bar.
            line.addView(bar(r.optDouble("frac", 0.0), 6f, IMDB))
            right.addView(line)
        }
        // With width 0 and weight 1, the bars column takes all space left after the rating
        // cluster, less the 22dp gap.
        row.addView(right, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { leftMargin = px(22f) })

        card.addView(row)

        // Bottom hairline
        card.addView(View(context).apply {
            setBackgroundColor(Color.argb(20, 255, 255, 255))
        }, lp(LinearLayout.LayoutParams.MATCH_PARENT, px(1f))
            .apply { setMargins(px(10f), 0, px(10f), px(10f)) })

        return card
    }

    // ---- marquee: big accent rating + a row of ten bulbs -----------------------
    private fun marquee(it: JSONObject): View {
        val card = vbox(10f).apply {
            setPadding(px(16f), px(14f), px(16f), px(14f))
            background = rounded(Color.argb(13, 255, 138, 61), 10f)
                .apply { setStroke(px(1f), Color.argb(89, 255, 138, 61)) }
        }
        val header = hbox().apply { gravity = Gravity.BOTTOM }
        header.addView(text(it.optString("kicker"), 12f, ACCENT, true).apply {
            letterSpacing = 0.25f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(text(it.optString("meta"), 12f, DIM).apply {
            maxLines = 1; setPadding(px(8f), 0, 0, 0) })
        card.addView(header)

        val dotRow = hbox()
        val lit = it.optDouble("bulbs", 0.0)
        dotRow.addView(text(it.optString("value"), 46f, ACCENT, true))
        // Ten bulbs; the fractional one fades so a partial value reads visually.
        for (i in 0 until 10) {
            // Each bulb gets the part of the value that falls in its slot. For example, bulbs =
            // 6.5 gives bulbs 0–5 a fill of 1, bulb 6 a fill of 0.5 (accent at 45% alpha) and
            // bulbs 7–9 a fill of 0 (BULB_OFF). Values of 10 or more light all ten, and values of
            // 0 or less light none.
            val fill = (lit - i).coerceIn(0.0, 1.0)
            dotRow.addView(View(context).apply {
                background = rounded(if (fill <= 0.0) BULB_OFF else ACCENT, 9f)
                // The partially-lit bulb fades to 45%.
                if (fill > 0.0 && fill < 1.0) alpha = 0.45f
            }, lp(px(18f), px(18f))
                .apply { leftMargin = px(if (i == 0) 16f else 6f) })
        }
        card.addView(dotRow)
        card.layoutParams = lp().apply { bottomMargin = px(12f) }
        return card
    }

    /** A small filled bar used by the summary distribution. */
    private fun bar(frac: Double, heightDp: Float, color: Int): View {
        val track = FrameLayout(context).apply {
            background = rounded(Color.argb(31, 255, 255, 255), heightDp / 2)
        }
        val fill = View(context).apply { background = rounded(color, heightDp / 2) }
        track.addView(fill, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
        // Clamping keeps the fill inside the track. For example, a 200px track with frac 0.35 gets
        // a 70px fill.
        val w = frac.coerceIn(0.0, 1.0)
        // The track's width is only known after layout, so the fill width is set here. It is
        // recomputed on every layout change of the track, including resizes.
        track.addOnLayoutChangeListener { view, l, _, r, _, _, _, _, _ ->
            val total = r - l
            val target = (total * w).toInt()
            // The equality check stops the loop: requesting a layout triggers another layout
            // change, but this one finds the width already equal and does nothing.
            if (fill.layoutParams.width != target) {
                fill.layoutParams.width = target
                // The relayout is posted rather than requested at once, because this listener runs
                // while a layout pass is still in progress.
                view.post { fill.requestLayout() }
            }
        }
        track.layoutParams = lp(0, px(heightDp), 1f)
        return track
    }

    // ---- rating chips -----------------------------------------------------------
    private fun chips(it: JSONObject): View {
        val row = hbox().apply { setPadding(px(10f), 0, 0, px(8f)) }
        val items = it.optJSONArray("items")
        val n = items?.length() ?: 0
        for (i in 0 until n) {
            val chip = items!!.getJSONObject(i)
            val id = chip.optString("id")
            val on = chip.optBoolean("selected")
            val tv = text(chip.optString("label"), 13f, TEXT).apply {
                typeface = ZeroFonts.medium(context)
                setPadding(px(12f), px(6f), px(12f), px(6f))
            }
            // Accent is only the fill colour on focus; the shape never changes.
            val bg = rounded(if (on) SELECTED else Color.TRANSPARENT)
                .apply { setStroke(px(1f), if (on) Color.TRANSPARENT else Color.argb(64, 255, 255, 255)) }
            tv.background = bg
            focusable(tv, id, false)
            // Each focus change sets both the fill and the stroke, so focus and the "selected"
            // flag together pick one of three looks: accent, selected, or outlined.
            tv.setOnFocusChangeListener { _, focused ->
                bg.setColor(if (focused) ACCENT else if (on) SELECTED else Color.TRANSPARENT)
                bg.setStroke(px(1f), if (focused || on) Color.TRANSPARENT else Color.argb(64, 255, 255, 255))
                tv.setTextColor(if (focused) ON_ACCENT else TEXT)
            }
            row.addView(tv, lp(LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { if (i > 0) leftMargin = px(8f) })
        }
        return row
    }

    // ---- review card: whole-card focus fills with accent. ------------------------
    private fun review(it: JSONObject): View {
        val id = it.optString("id")
        val bg = rounded(Color.TRANSPARENT)
        val card = vbox(6f).apply {
            setPadding(px(14f), px(12f), px(14f), px(12f))
            background = bg
        }

        val scoreText = str(it, "scoreText")
        val scoreLine = text("", 14f, TEXT)

        val headline = str(it, "headline")?.let { h ->
            text(h, 16f, TEXT, true).apply { clamp(this, 2) }
        }
        val body = str(it, "body")?.let { b ->
            text(b, 13f, BODY).apply { setLineSpacing(0f, 1.35f); clamp(this, it.optInt("lines", 3)) }
        }
        val footer = text(it.optString("footer"), 12f, DIM).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        // INVISIBLE rather than GONE keeps the cue's space in the footer row, so the footer does
        // not reflow when focus arrives.
        val more = str(it, "more")?.let { m ->
            text(m, 12f, ON_DIM).apply { visibility = View.INVISIBLE }   // shown only while focused
        }

        fun paint(on: Boolean) {
            bg.setColor(if (on) ACCENT else Color.TRANSPARENT)
            scoreLine.text = if (scoreText != null)
                spans(Triple("★ ", if (on) ON_ACCENT else IMDB, false),
                      Triple(scoreText, if (on) ON_ACCENT else TEXT, true), Triple("/10", if (on) ON_DIM else DIM, false))
            else spans(Triple(it.optString("noScore"), if (on) ON_DIM else DIM, false))
            headline?.setTextColor(if (on) ON_ACCENT else TEXT)
            body?.setTextColor(if (on) ON_ACCENT else BODY)
            footer.setTextColor(if (on) ON_DIM else DIM)
            more?.visibility = if (on) View.VISIBLE else View.INVISIBLE
        }

        // Score line, optional headline and body, then the footer row with the "more" cue.
        card.addView(scoreLine)
        headline?.let { card.addView(it) }
        body?.let { card.addView(it) }
        val byline = hbox()
        byline.addView(footer, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        more?.let { byline.addView(it, lp(LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = px(8f) }) }
        card.addView(byline)

        // Paints the idle state once before any focus event, so the score line is not empty before
        // the first focus change.
        paint(false)
        focusable(card, id, it.optBoolean("focus"))
        card.setOnFocusChangeListener { _, f -> paint(f) }
        card.layoutParams = lp().apply { bottomMargin = px(4f) }
        return card
    }

    // ---- byline / attribution row: initial avatar, two-line name/meta, rating badge ----
    private fun byline(it: JSONObject): View {
        val row = hbox().apply { setPadding(px(10f), 0, px(10f), px(12f)) }
        // Circular avatar with the initial inside.
        row.addView(text(it.optString("initial"), 16f, TEXT, true).apply {
            gravity = Gravity.CENTER
            background = rounded(Color.parseColor("#2a2a2a"), 22f)
        }, lp(px(44f), px(44f)))
        val who = vbox(2f)
        who.addView(text(it.optString("name"), 15f, TEXT, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        who.addView(text(it.optString("meta"), 12f, DIM).apply { maxLines = 1 })
        row.addView(who, lp(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = px(12f) })
        // Optional rating badge, gated on "badge".
        str(it, "badge")?.let { b ->
            row.addView(text("★ $b", 14f, ON_ACCENT, true).apply {
                setPadding(px(10f), px(6f), px(10f), px(6f))
                background = rounded(IMDB)
            }, lp(LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = px(8f) })
        }
        return row
    }

    // ---- heading ------------------------------------------------------------------
    private fun heading(it: JSONObject): View =
        text(it.optString("text"), 22f, TEXT, true).apply {
            setLineSpacing(0f, 1.2f)
            setPadding(px(10f), 0, px(10f), px(12f))
        }

    // ---- long, scrollable text block (synopsis/any paragraph) -------------------
    // UP/DOWN scroll the enclosing ScrollView while it can still scroll that way;
    // otherwise the key is not consumed and moves focus as usual.
    private fun longText(it: JSONObject): View {
        val id = it.optString("id")
        // Left accent bar + indented paragraph; focus lights the bar.
        val shell = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val bar = View(context).apply { background = rounded(Color.TRANSPARENT, 1f) }
        shell.addView(bar, lp(px(2f), ViewGroup.LayoutParams.MATCH_PARENT))
        val tv = text(it.optString("text"), 15f, Color.parseColor("#dcdcdc")).apply {
            setLineSpacing(0f, 1.5f)
        }
        shell.addView(tv, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            .apply { leftMargin = px(8f); rightMargin = px(10f) })

        focusable(shell, id, it.optBoolean("focus"))
        // focusable() installed a click listener that forwards to the host. Clearing it here keeps
        // the block focusable but sends no action on select.
        shell.setOnClickListener(null) // text isn't a button
        shell.setOnFocusChangeListener { _, f ->
            (bar.background as GradientDrawable).setColor(if (f) ACCENT else Color.TRANSPARENT)
        }
        shell.setOnKeyListener { vv, code, event ->
            val dir = when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> -1
                KeyEvent.KEYCODE_DPAD_DOWN -> 1
                else -> 0
            }
            // Only UP and DOWN are handled; any other key goes back to normal handling.
            if (dir == 0) return@setOnKeyListener false
            // Without a ScrollView ancestor there is nothing to scroll, so the key moves focus as
            // usual.
            val scroll = vv.scrollOf() ?: return@setOnKeyListener false
            // Nothing more to scroll that way -> let the key through.
            if (!scroll.canScrollVertically(dir)) return@setOnKeyListener false
            // Only ACTION_DOWN scrolls, but the listener returns true for the matching ACTION_UP
            // too, so the whole key press is consumed. Each press scrolls 70% of the viewport. For
            // example, a 600px ScrollView moves 420px.
            if (event.action == KeyEvent.ACTION_DOWN)
                scroll.smoothScrollBy(0, dir * (scroll.height * 0.7f).toInt())
            true
        }
        shell.layoutParams = lp().apply { setMargins(px(10f), 0, 0, px(8f)) }
        return shell
    }

    private fun View.scrollOf(): ScrollView? {
        var p: ViewParent? = parent
        // Takes the nearest ScrollView ancestor, so a nested ScrollView wins over an outer one.
        while (p != null && p !is ScrollView) p = p.parent
        return p as? ScrollView
    }

    // ---- buttons row ------------------------------------------------------------
    private fun buttons(it: JSONObject): View {
        val row = hbox()
        val items = it.optJSONArray("items")
        val n = items?.length() ?: 0
        for (i in 0 until n) {
            val b = items!!.getJSONObject(i)
            val id = b.optString("id")
            val primary = b.optBoolean("primary")
            val dashed = b.optBoolean("dashed")
            val danger = b.optBoolean("danger")
            val disabled = b.optBoolean("disabled")
            val bgColor = if (dashed) Color.TRANSPARENT
                else if (primary) SELECTED else Color.argb(15, 255, 255, 255)
            val fg = if (dashed) ACCENT else if (danger) DANGER else TEXT
            val tv = text(b.optString("label"), 14f, fg, bold = primary || dashed).apply {
                if (!primary && !dashed) typeface = ZeroFonts.medium(context)
                gravity = Gravity.CENTER
                maxLines = 1
                minHeight = px(42f)
                setPadding(px(16f), 0, px(16f), 0)
            }
            val bg = rounded(bgColor).apply {
                // dashed 2px border: dash 6, gap 4 — same as the write ticket
                if (dashed) setStroke(px(2f), ACCENT, 6 * dp, 4 * dp)
            }
            tv.background = bg
            // A disabled button is never registered, so it cannot take focus, is absent from the
            // host's focusables map and sends no action.
            if (disabled) {
                tv.alpha = 0.45f
            } else {
                focusable(tv, id, b.optBoolean("focus"))
                tv.setOnFocusChangeListener { _, focused ->
                    bg.setColor(if (focused) ACCENT else bgColor)
                    // The dashed stroke is set again on every focus change, together with the fill
                    // colour.
                    if (dashed) bg.setStroke(px(2f), ACCENT, 6 * dp, 4 * dp)
                    tv.setTextColor(if (focused) ON_ACCENT else fg)
                }
            }
            val grow = b.optBoolean("grow")
            row.addView(tv, lp(if (grow) 0 else LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, if (grow) 1f else 0f)
                .apply { if (i > 0) leftMargin = px(8f) })
        }
        return row
    }

    // ---- ticket tile: score stub on the left, text block on the right ----------
    // A write ticket has a dashed border and shows "+" instead of a score.
    private fun ticket(it: JSONObject): View {
        val id = str(it, "id")
        val forward = it.optBoolean("write")
        // A write ticket never shows a score, even if "score" is present; a missing or JSON-null
        // score is treated the same way.
        val score = if (forward || !it.has("score") || it.isNull("score")) null else it.optInt("score")
        val fills = stub(score)              // stub fill + score colour per score tier
        val color = fills.first
        val selectedFg = fills.second
        // The kicker is DIM only for a real score below 8. Write tickets and scores of 8 or more
        // use ACCENT.
        val selected = if (score != null && score < 8) DIM else ACCENT

        // This is the body's line limit, with a default of 2. A value of 0 also removes the
        // headline's 2-line limit, as set below.
        val body = it.optInt("lines", 2)

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            minimumHeight = px(96f)
        }

        // Score block — full tile height, filled by tier (dashed border for write),
        // with the score (or a "+") centred in it.
        val stub = vbox().apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // GradientDrawable radii come as (x, y) pairs in the order top-left, top-right,
                // bottom-right, bottom-left. Only the left corners are rounded here, and only the
                // right corners on the text block, so the two blocks read as one tile around the
                // cutout.
                cornerRadii = floatArrayOf(RADIUS * dp, RADIUS * dp, 0f, 0f, 0f, 0f, RADIUS * dp, RADIUS * dp) // left ends rounded
                setColor(color)
                if (forward) setStroke(px(2f), ACCENT, 6 * dp, 4 * dp)
            }
            if (forward) addView(text("+", 28f, ACCENT, true))
            else {
                addView(text(score?.toString().orEmpty(), 34f, selectedFg, true).apply { gravity = Gravity.CENTER })
                addView(text("/10", 11f, selectedFg, true).apply { gravity = Gravity.CENTER })
            }
        }
        row.addView(stub, lp(px(78f), LinearLayout.LayoutParams.MATCH_PARENT))

        // 2px black cutout between the stub and the text block.
        row.addView(View(context).apply { setBackgroundColor(Color.BLACK) },
            lp(px(2f), LinearLayout.LayoutParams.MATCH_PARENT))

        // Right block: kicker, headline, body and foot line, vertically centred.
        val cutoutFill = if (forward) Color.TRANSPARENT else TICKET_BODY // write tile stays transparent
        val right = vbox(5f).apply {
            setPadding(px(14f), px(12f), px(14f), px(12f))
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                cornerRadii = floatArrayOf(0f, 0f, RADIUS * dp, RADIUS * dp, RADIUS * dp, RADIUS * dp, 0f, 0f) // right side rounded
                setColor(cutoutFill)
                if (forward) setStroke(px(2f), ACCENT, 6 * dp, 4 * dp) // dashed = write marker, like the stub
            }
        }
        // Kicker above the headline: small letter-spaced caption, DIM for scores below 8.
        val kicker = str(it, "kicker")?.let { k ->
            text(k, 11f, selected, true).apply { letterSpacing = 0.09f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        }
        // When body is 0, clamp() gets 0 and the headline is left unlimited; otherwise the
        // headline is capped at 2 lines.
        val headline = str(it, "headline")?.let { h ->
            text(h, 15f, TEXT, true).apply { clamp(this, if (body == 0) 0 else 2) }
        }
        val bodyView = str(it, "body")?.let { b ->
            text(b, 13f, BODY).apply { setLineSpacing(0f, 1.35f); clamp(this, body) }
        }
        // Foot line: "foot" text and comment count.
        val comments = it.optInt("comments", 0)
        // Joins the parts that are present. For example, foot "2h" with 3 comments gives "2h    💬
        // 3". With neither part present the string is empty and no foot view is added.
        val foot = listOfNotNull(str(it, "foot"), if (comments > 0) "💬 $comments" else null).joinToString("    ")
        val footView = foot.takeIf { f -> f.isNotEmpty() }?.let { f -> text(f, 12f, DIM) }

        kicker?.let { right.addView(it) }
        headline?.let { right.addView(it) }
        bodyView?.let { right.addView(it) }
        footView?.let { right.addView(it) }
        row.addView(right, lp(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

        // Focus only recolours: the text block fills with ACCENT and each text child
        // switches from its own idle colour to the on-accent one.
        if (id != null) {
            // A ticket without an id is neither focusable nor clickable and keeps its idle
            // colours.
            focusable(row, id, it.optBoolean("focus"))
            row.setOnFocusChangeListener { _, f ->
                (right.background as GradientDrawable).setColor(if (f) ACCENT else cutoutFill)
                kicker?.setTextColor(if (f) ON_ACCENT else selected)
                headline?.setTextColor(if (f) ON_ACCENT else TEXT)
                bodyView?.setTextColor(if (f) ON_ACCENT else BODY)
                footView?.setTextColor(if (f) ON_DIM else DIM)
            }
        }

        row.layoutParams = lp().apply { bottomMargin = px(10f) }
        return row
    }

    /**
     * Stub fill and score colour by score tier; a missing score (write tile)
     * gets a transparent fill.
     */
    private fun stub(score: Int?): Pair<Int, Int> = when {
        // The tiers run from the top: 8 and above, then 5–7, then anything below 5, including 0
        // and negative values.
        score == null -> Pair(Color.TRANSPARENT, ACCENT)   // write tile / no score
        score >= 8 -> Pair(ACCENT, ON_ACCENT)              // great -> accent block
        score >= 5 -> Pair(Color.parseColor("#3A2A1F"), ACCENT) // ok -> warm dark, accent score
        else -> Pair(Color.parseColor("#262626"), DIM)     // low -> dark, dim score
    }

    // ---- comment list item: name/score/text line over an optional meta line ------
    // Not clickable; the whole block fills with ACCENT on focus.
    private fun comment(it: JSONObject): View {
        val id = it.optString("id")
        val item = vbox(2f).apply { setPadding(px(12f), px(8f), px(12f), px(8f)) }
        val wrap = rounded(Color.TRANSPARENT)
        item.background = wrap
        // A missing or JSON-null score becomes 0, which the paint step treats as "no score".
        val score = if (it.has("score") && !it.isNull("score")) it.optInt("score") else 0
        // Name, score (only when positive) and body in one text block.
        val head = text("", 13f, BODY).apply { setLineSpacing(0f, 1.35f) }
        val meta = str(it, "meta")?.let { m -> text(m, 12f, DIM) }

        fun paint(on: Boolean) {
            wrap.setColor(if (on) ACCENT else Color.TRANSPARENT)
            val parts = arrayListOf(Triple(it.optString("name"), if (on) ON_ACCENT else TEXT, true))
            // Only a positive score is shown, so a score of 0 is hidden the same way as a missing
            // one.
            if (score > 0) parts.add(Triple("  $score", if (on) ON_ACCENT else ACCENT, true))
            parts.add(Triple("  ${it.optString("text")}", if (on) ON_ACCENT else BODY, false))
            head.text = spans(*parts.toTypedArray())
            meta?.setTextColor(if (on) ON_DIM else DIM)
        }
        paint(false)
        item.addView(head)
        meta?.let { item.addView(it) }
        focusable(item, id, false)
        item.setOnClickListener(null) // a comment isn't a button
        item.setOnFocusChangeListener { _, f -> paint(f) }
        return item
    }

    /** Span carrying a custom Typeface. */
    private class FontSpan(private val tf: Typeface) : MetricAffectingSpan() {
        /**
         * The typeface is set for both measuring and drawing, so line widths and wrapping match
         * the glyphs that are actually drawn.
         */
        override fun updateDrawState(p: TextPaint) { p.typeface = tf }
        override fun updateMeasureState(p: TextPaint) { p.typeface = tf }
    }
}
