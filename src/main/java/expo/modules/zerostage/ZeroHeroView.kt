package expo.modules.zerostage

import android.content.Context
import android.graphics.Typeface
import com.facebook.react.common.assets.ReactFontManager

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
        ReactFontManager.getInstance().getTypeface(name, 0, context.assets)
    } catch (e: Throwable) {
        systemFont(weight, false)
    }
}
