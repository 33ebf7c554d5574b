/* Stand-in for React Native's writable C++-backed array: pushes go to ReadableNativeArray's list. */
package com.facebook.react.bridge

public class WritableNativeArray : ReadableNativeArray(), WritableArray {
  override fun pushNull() { localArray.add(null) }

  override fun pushBoolean(value: Boolean) { localArray.add(value) }

  override fun pushDouble(value: Double) { localArray.add(value) }

  override fun pushInt(value: Int) { localArray.add(value.toDouble()) }

  override fun pushLong(value: Long) { localArray.add(value) }

  override fun pushString(value: String?) { localArray.add(value) }

  override fun pushArray(array: ReadableArray?) {
    check(array == null || array is ReadableNativeArray) { "Illegal type provided" }
    // Stores the array by reference; React Native moves its native contents in, consuming it.
    localArray.add(array)
  }

  override fun pushMap(map: ReadableMap?) {
    check(map == null || map is ReadableNativeMap) { "Illegal type provided" }
    localArray.add(map)
  }
}
