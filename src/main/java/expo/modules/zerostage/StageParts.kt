/*
 * Helpers used by the stage views: a Glide request fixed to an exact size and center-cropped, a
 * resolver that maps a bare name to a drawable resource id or passes the string on, a color parser
 * that never throws on bad input, and a system font picker that takes a numeric weight.
 */
package expo.modules.zerostage

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

fun stageRequest(glide: RequestManager, url: String, w: Int, h: Int): RequestBuilder<Drawable> {
  // Exact target size, center-cropped.
  return glide.load(url).override(w, h).centerCrop()
}

// Bare names resolve to drawable resources when one exists; anything else is treated as a URI.
fun glideModel(context: Context, uri: String): Any {
  // Strings with a scheme or an absolute path are returned without a resource lookup.
  if (uri.contains("://") || uri.startsWith("/")) return uri
  val resId = context.resources.getIdentifier(uri, "drawable", context.packageName)
  // getIdentifier returns 0 when no drawable matches, so the string is kept.
  return if (resId != 0) resId else uri
}

fun parseColor(s: String?, fallback: Int): Int {
  return try {
    // Null or empty input returns fallback; malformed input throws and is caught below.
    if (s.isNullOrEmpty()) fallback else Color.parseColor(s)
  } catch (e: IllegalArgumentException) {
    fallback
  }
}

fun systemFont(weight: Int, italic: Boolean): Typeface {
  // API 28+ honors the exact weight. Older versions map 600 and up to bold.
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    Typeface.create(Typeface.DEFAULT, weight, italic)
  } else {
    Typeface.create(
      Typeface.DEFAULT,
      when {
        weight >= 600 && italic -> Typeface.BOLD_ITALIC
        weight >= 600 -> Typeface.BOLD
        italic -> Typeface.ITALIC
        else -> Typeface.NORMAL
      }
    )
  }
}
