/*
 * Exposes the TracingConfig.Builder constructor through one stateless static method.
 */
package coil3.size

import android.webkit.TracingConfig

public object ScaleDrawableExternalSyntheticApiModelOutline0 {
  @JvmStatic
  public fun createTracingConfigBuilder(): TracingConfig.Builder = TracingConfig.Builder()
}
