/*
 * Renders one named icon from the built-in ICONS table of 24-unit SVG path strings. setIcon looks
 * the name up, parses each string into a Path once, and requests a redraw. onDraw then scales
 * every parsed path by the view width into a reused Path and strokes it, or fills and strokes it
 * when filled is set. Color and filled are read only at draw time, and neither setter invalidates,
 * so a change shows on the next redraw.
 */
package expo.modules.zerostage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View

import androidx.core.graphics.PathParser

/**
 * One bar icon, drawn from 24×24 stroke paths scaled to the view's width.
 */
class BarIcon(context: Context) : View(context) {
    /**
     * Read on every onDraw for both stroke and fill.
     */
    var color: Int = 0xFFFFFFFF.toInt()

    /** Draws the paths filled as well as stroked. */
    var filled: Boolean = false
    /**
     * Set only by setIcon and true only for the "fav" icon, so callers can tell whether applying
     * filled makes sense.
     */
    var fillable: Boolean = false
        private set

    /**
     * Last name passed to setIcon, kept so that repeating the same name skips re-parsing.
     */
    private var name: String = ""
    /**
     * Unscaled paths in 24-unit icon space; onDraw never changes them and only transforms copies
     * into scaled.
     */
    private var paths: List<Path> = emptyList()
    /**
     * Stroke is the default style; onDraw switches to FILL_AND_STROKE only around a filled draw
     * and then restores STROKE.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Reused on each draw instead of allocating a new Matrix and Path for every frame.
     */
    private val scaleMatrix = Matrix()
    private val scaled = Path()

    /**
     * Each string in the list becomes its own Path, so an icon with several sub-paths is drawn as
     * several separate strokes.
     */
    fun setIcon(n: String) {
        if (n == name) return
        name = n
        fillable = n == "fav"
        // An unknown name gives an empty list, so the view then draws nothing. A string that fails
        // to parse is dropped on its own, and the icon's other paths still draw.
        paths = (ICONS[n] ?: emptyList()).mapNotNull {
            try {
                PathParser.createPathFromPathData(it)
            } catch (e: Exception) {
                null
            }
        }
        // Needed because the new paths are only used inside onDraw.
        invalidate()
    }

    /**
     * Draws every parsed path in order, with no background and no clipping.
     */
    override fun onDraw(canvas: Canvas) {
        // Scale comes from width only and height is never read, so icons assume a square view. For
        // a 48 px wide view, s = 2.
        val s = width / 24f
        scaleMatrix.setScale(s, s)
        paint.color = color
        // The stroke is 2 icon units wide at any size. In the 48 px example that is 4 px.
        paint.strokeWidth = s * 2f
        for (p in paths) {
            // The same scaled Path is reused for every sub-path and every frame, so it is cleared
            // before each transform writes into it.
            scaled.reset()
            p.transform(scaleMatrix, scaled)
            if (filled) {
                // Filling also covers shapes with open ends, such as the "fav" heart. The style is
                // set back to STROKE right after, so the next path and the next frame start
                // stroked.
                paint.style = Paint.Style.FILL_AND_STROKE
                canvas.drawPath(scaled, paint)
                paint.style = Paint.Style.STROKE
            } else {
                canvas.drawPath(scaled, paint)
            }
        }
    }

    /**
     * Holds the icon data shared by every instance.
     */
    companion object {
        /**
         * Builds a full circle as two half-circle arcs: from the leftmost point across to the
         * rightmost, then back. For circle(6f, 12f, 3f) this gives "M3.0 12.0a3.0 3.0 0 1 0 6.0
         * 0a3.0 3.0 0 1 0 -6.0 0".
         */
        private fun circle(cx: Float, cy: Float, r: Float) =
            "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

        /**
         * Keyed by the names setIcon accepts. Each value is a list of path strings in a 24×24
         * space, and each string is parsed separately. Some entries repeat the same strings:
         * "restart" and "resume" share their first two, and "device" and "stretch" share the
         * outline.
         */
        val ICONS: Map<String, List<String>> = mapOf(
            "restart" to listOf(
                "M3 12a9 9 0 1 0 9-9 9.75 9.75 0 0 0-6.74 2.74L3 8",
                "M3 3v5h5"
            ),
            "send" to listOf(
                circle(18f, 5f, 3f),
                circle(6f, 12f, 3f),
                circle(18f, 19f, 3f),
                "M8.59 13.51L15.42 17.49",
                "M15.41 6.51L8.59 10.49"
            ),
            "device" to listOf(
                "M9 10l3-3 3 3", "M12 13V7",
                "M4 3h16a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z",
                "M12 17v4", "M8 21h8"
            ),
            "versions" to listOf(
                "M12.83 2.18a2 2 0 0 0-1.66 0L2.6 6.08a1 1 0 0 0 0 1.83l8.58 3.91a2 2 0 0 0 1.66 0l8.58-3.9a1 1 0 0 0 0-1.83Z",
                "M22 17.65l-9.17 4.16a2 2 0 0 1-1.66 0L2 17.65",
                "M22 12.65l-9.17 4.16a2 2 0 0 1-1.66 0L2 12.65"
            ),
            "av" to listOf(
                "M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z",
                "M13 8H7", "M17 12H7"
            ),
            "fav" to listOf(
                "M19 14c1.49-1.46 3-3.21 3-5.5A5.5 5.5 0 0 0 16.5 3c-1.76 0-3 0.5-4.5 2-1.5-1.5-2.74-2-4.5-2A5.5 5.5 0 0 0 2 8.5c0 2.3 1.5 4.05 3 5.5l7 7Z"
            ),
            "watched" to listOf("M20 6L9 17l-5-5"),
            "group" to listOf(
                "M16 21v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2",
                circle(9f, 7f, 4f),
                "M22 21v-2a4 4 0 0 0-3-3.87",
                "M16 3.13a4 4 0 0 1 0 7.75"
            ),
            "series" to listOf(
                "M4 7h16a2 2 0 0 1 2 2v11a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V9a2 2 0 0 1 2-2z",
                "M17 2L12 7L7 2"
            ),
            "trailer" to listOf(
                "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z",
                "M7 3v18", "M3 7.5h4", "M3 12h18", "M3 16.5h4",
                "M17 3v18", "M17 7.5h4", "M17 16.5h4"
            ),
            "vr" to listOf(
                circle(6f, 15f, 4f),
                circle(18f, 15f, 4f),
                "M14 15a2 2 0 0 0-2-2 2 2 0 0 0-2 2",
                "M2.5 13L5 7c0.7-1.3 1.4-2 3-2",
                "M21.5 13L19 7c-0.7-1.3-1.5-2-3-2"
            ),
            "stretch" to listOf(
                "M4 3h16a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z",
                "M8 21h8", "M12 17v4"
            ),
            "quality" to listOf(
                "M12.22 2h-0.44a2 2 0 0 0-2 2v0.18a2 2 0 0 1-1 1.73l-0.43 0.25a2 2 0 0 1-2 0l-0.15-0.08a2 2 0 0 0-2.73 0.73l-0.22 0.38a2 2 0 0 0 0.73 2.73l0.15 0.1a2 2 0 0 1 1 1.72v0.51a2 2 0 0 1-1 1.74l-0.15 0.09a2 2 0 0 0-0.73 2.73l0.22 0.38a2 2 0 0 0 2.73 0.73l0.15-0.08a2 2 0 0 1 2 0l0.43 0.25a2 2 0 0 1 1 1.73V20a2 2 0 0 0 2 2h0.44a2 2 0 0 0 2-2v-0.18a2 2 0 0 1 1-1.73l0.43-0.25a2 2 0 0 1 2 0l0.15 0.08a2 2 0 0 0 2.73-0.73l0.22-0.39a2 2 0 0 0-0.73-2.73l-0.15-0.08a2 2 0 0 1-1-1.74v-0.5a2 2 0 0 1 1-1.74l0.15-0.09a2 2 0 0 0 0.73-2.73l-0.22-0.38a2 2 0 0 0-2.73-0.73l-0.15 0.08a2 2 0 0 1-2 0l-0.43-0.25a2 2 0 0 1-1-1.73V4a2 2 0 0 0-2-2z",
                circle(12f, 12f, 3f)
            ),
            "resume" to listOf(
                "M3 12a9 9 0 1 0 9-9 9.75 9.75 0 0 0-6.74 2.74L3 8",
                "M3 3v5h5",
                "M12 7v5l4 2"
            ),
            "audioLang" to listOf(
                "M11 4.702a0.705 0.705 0 0 0-1.203-0.498L6.413 7.587A1.4 1.4 0 0 1 5.416 8H3a1 1 0 0 0-1 1v6a1 1 0 0 0 1 1h2.416a1.4 1.4 0 0 1 0.997 0.413l3.383 3.384A0.705 0.705 0 0 0 11 19.298z",
                "M16 9a5 5 0 0 1 0 6",
                "M19.364 18.364a9 9 0 0 0 0-12.728"
            ),
            "subs" to listOf(
                "M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z",
                "M7 15h4", "M15 15h2",
                "M7 11h2", "M13 11h4"
            ),
            "subsOff" to listOf(
                "M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z",
                "M2 2L22 22"
            ),
            "refresh" to listOf(
                "M3 12a9 9 0 0 1 9-9 9.75 9.75 0 0 1 6.74 2.74L21 8",
                "M21 3v5h-5",
                "M21 12a9 9 0 0 1-9 9 9.75 9.75 0 0 1-6.74-2.74L3 16",
                "M8 16H3v5"
            )
        )
    }
}
