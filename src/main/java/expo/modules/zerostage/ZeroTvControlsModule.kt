package expo.modules.zerostage

// Color int from a JS number; null gives 0.
internal fun argb(v: Double?): Int = (v ?: 0.0).toLong().toInt()
