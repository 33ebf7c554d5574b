/* Stand-in for the C++ inspector flags: no debugger or profiler here. */
package com.facebook.react.devsupport

internal object InspectorFlags {
  @JvmStatic fun getFuseboxEnabled(): Boolean = false

  @JvmStatic fun getIsProfilingBuild(): Boolean = false
}
