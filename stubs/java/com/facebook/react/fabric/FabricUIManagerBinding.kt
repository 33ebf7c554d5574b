/*
 * Stand-in for Fabric's C++ binding (shadow tree, layout, mount instructions). With no JavaScript
 * here, the host driver plays that part and mounts views through the real MountingManager; this
 * keeps only the surfaces' state.
 */
package com.facebook.react.fabric

internal class FabricUIManagerBinding {
  fun register(fabricUIManager: FabricUIManager) {
    fabricUIManager.setBinding(this)
  }

  fun startSurfaceWithSurfaceHandler(surfaceId: Int, surfaceHandler: SurfaceHandlerBinding, isMountable: Boolean) {
    surfaceHandler.surfaceId = surfaceId
    surfaceHandler.mountable = isMountable
    surfaceHandler.isRunning = true
  }

  fun stopSurfaceWithSurfaceHandler(surfaceHandler: SurfaceHandlerBinding) {
    surfaceHandler.isRunning = false
  }

  fun stopSurface(surfaceId: Int) = Unit

  fun setConstraints(
      surfaceId: Int,
      minWidth: Float,
      maxWidth: Float,
      minHeight: Float,
      maxHeight: Float,
      offsetX: Float,
      offsetY: Float,
      isRTL: Boolean,
      doLeftAndRightSwapInRTL: Boolean
  ) = Unit

  // No shadow tree to search: the platform's own focus search is used.
  fun findNextFocusableElement(parentTag: Int, focusedTag: Int, direction: Int): Int = -1

  fun getRelativeAncestorList(rootTag: Int, childTag: Int): IntArray = IntArray(0)

  fun driveCxxAnimations() = Unit

  fun drainPreallocateViewsQueue() = Unit

  fun reportMount(surfaceId: Int) = Unit

  fun unregister() = Unit
}
