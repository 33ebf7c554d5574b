/* Stand-in for the Hermes engine (Android-only native): there is no JavaScript runtime here. */
package com.facebook.react.runtime.hermes

import com.facebook.jni.HybridData
import com.facebook.react.runtime.JSRuntimeFactory

public class HermesInstance(allocInOldGenBeforeTTI: Boolean) : JSRuntimeFactory(HybridData()) {
  public constructor() : this(false)
}
