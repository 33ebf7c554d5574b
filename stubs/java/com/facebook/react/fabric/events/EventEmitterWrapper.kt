/*
 * Stand-in for the C++ event emitter that carries a view's events to JavaScript: each event is
 * handed to [listener] (the host driver prints it) with the view's tag, name and payload.
 */
package com.facebook.react.fabric.events

import com.facebook.jni.HybridClassBase
import com.facebook.react.bridge.WritableMap

internal class EventEmitterWrapper(private val reactTag: Int) : HybridClassBase() {
  @Synchronized
  fun dispatch(eventName: String, params: WritableMap?, eventCategory: Int) {
    listener?.invoke(reactTag, eventName, params)
  }

  @Synchronized
  fun dispatchEventSynchronously(eventName: String, params: WritableMap?) {
    listener?.invoke(reactTag, eventName, params)
  }

  @Synchronized
  fun dispatchUnique(eventName: String, params: WritableMap?) {
    listener?.invoke(reactTag, eventName, params)
  }

  @Synchronized fun destroy() = Unit

  companion object {
    @JvmStatic var listener: ((Int, String, WritableMap?) -> Unit)? = null
  }
}
