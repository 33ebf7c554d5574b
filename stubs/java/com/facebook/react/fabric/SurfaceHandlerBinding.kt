/*
 * Stand-in for the C++ SurfaceHandler behind a React surface: it keeps the surface's id, module
 * name, running state and display mode; FabricUIManagerBinding (stand-in) starts and stops it.
 */
package com.facebook.react.fabric

import com.facebook.jni.HybridClassBase
import com.facebook.react.bridge.NativeMap

internal open class SurfaceHandlerBinding(moduleName: String) : HybridClassBase() {
  var surfaceId: Int = 0
    internal set

  var isRunning: Boolean = false
    internal set

  val moduleName: String = moduleName

  internal var mountable = false

  fun setLayoutConstraints(
      widthMeasureSpec: Int,
      heightMeasureSpec: Int,
      offsetX: Int,
      offsetY: Int,
      doLeftAndRightSwapInRTL: Boolean,
      isRTL: Boolean,
      pixelDensity: Float,
      fontScale: Float
  ) = Unit

  fun setProps(props: NativeMap?) = Unit

  fun setMountable(mountable: Boolean) {
    this.mountable = mountable
  }
}
