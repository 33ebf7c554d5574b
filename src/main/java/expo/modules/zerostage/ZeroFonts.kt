package expo.modules.zerostage

import android.content.Context
import android.graphics.Typeface
import com.facebook.react.common.assets.ReactFontManager
import java.util.HashMap

/**
 * Space Grotesk faces resolved through React Native's font manager and cached
 * per font name. The weight is part of the font name ("SpaceGrotesk-<Weight>").
 */
object ZeroFonts {
  /**
   * Shared by every caller for the process lifetime; entries are never evicted.
   */
  private val cache = HashMap<String, Typeface>()

  // Resolve via RN; if that fails, the fallback is cached under the name instead.
  private fun load(context: Context, family: String, fallback: Typeface): Typeface =
    cache.getOrPut(family) {
      try {
        // NORMAL style, since the weight is carried by the family name.
        ReactFontManager.getInstance().getTypeface(family, Typeface.NORMAL, context.assets)
      } catch (e: Throwable) { fallback }
    }

  fun regular(context: Context): Typeface = load(context, "SpaceGrotesk-Regular", Typeface.DEFAULT)

  fun medium(context: Context): Typeface = load(context, "SpaceGrotesk-Medium", Typeface.DEFAULT)

  /**
   * The bold fallback keeps the weight when the face is missing.
   */
  fun bold(context: Context): Typeface = load(context, "SpaceGrotesk-Bold", Typeface.DEFAULT_BOLD)
}
