/* Stand-in for React Native's writable C++-backed map: writes go to ReadableNativeMap's Java map. */
package com.facebook.react.bridge

public class WritableNativeMap : ReadableNativeMap(), WritableMap {
  override fun putBoolean(key: String, value: Boolean) { localMap[key] = value }

  override fun putDouble(key: String, value: Double) { localMap[key] = value }

  override fun putInt(key: String, value: Int) { localMap[key] = value.toDouble() }

  override fun putLong(key: String, value: Long) { localMap[key] = value }

  override fun putNull(key: String) { localMap[key] = null }

  override fun putString(key: String, value: String?) { localMap[key] = value }

  override fun putMap(key: String, value: ReadableMap?) {
    check(value == null || value is ReadableNativeMap) { "Illegal type provided" }
    // Stores the map by reference, so later writes show here; React Native moves in its contents,
    // consuming it.
    localMap[key] = value
  }

  override fun putArray(key: String, value: ReadableArray?) {
    check(value == null || value is ReadableNativeArray) { "Illegal type provided" }
    localMap[key] = value
  }

  override fun merge(source: ReadableMap) {
    check(source is ReadableNativeMap) { "Illegal type provided" }
    localMap.putAll(source.localMap)
  }

  override fun copy(): WritableMap = WritableNativeMap().also { it.merge(this) }
}
