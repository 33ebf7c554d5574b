/* Stand-in for React Native's array whose items live in C++: here they live in a Java list. */
package com.facebook.react.bridge

/**
 * Each getter reads localArray by index and casts the value, so a bad index or wrong type throws
 * from the list or the cast; toArrayList turns nested maps and arrays into plain collections,
 * recursively.
 */
public open class ReadableNativeArray protected constructor() : NativeArray(), ReadableArray {
  internal val localArray: ArrayList<Any?> = ArrayList()

  override fun size(): Int = localArray.size

  override fun isNull(index: Int): Boolean = localArray[index] == null

  override fun getBoolean(index: Int): Boolean = localArray[index] as Boolean

  override fun getDouble(index: Int): Double = (localArray[index] as Number).toDouble()

  override fun getInt(index: Int): Int = (localArray[index] as Number).toInt()

  override fun getLong(index: Int): Long = (localArray[index] as Number).toLong()

  override fun getString(index: Int): String? = localArray[index] as String?

  override fun getArray(index: Int): ReadableNativeArray? = localArray[index] as ReadableNativeArray?

  override fun getMap(index: Int): ReadableNativeMap? = localArray[index] as ReadableNativeMap?

  override fun getType(index: Int): ReadableType = ReadableNativeMap.typeOf(localArray[index])

  override fun getDynamic(index: Int): Dynamic = DynamicFromArray.create(this, index)

  override fun hashCode(): Int = localArray.hashCode()

  override fun equals(other: Any?): Boolean = other is ReadableNativeArray && localArray == other.localArray

  override fun toArrayList(): ArrayList<Any?> =
      ArrayList(localArray.map {
        when (it) {
          is ReadableNativeMap -> it.toHashMap()
          is ReadableNativeArray -> it.toArrayList()
          else -> it
        }
      })

  override fun toString(): String = localArray.toString()
}
