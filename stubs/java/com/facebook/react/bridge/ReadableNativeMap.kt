/*
 * Stand-in for React Native's map whose entries live in C++: here they live in a Java map, with
 * numbers as Double (Long as Long), nested maps and arrays as ReadableNativeMap/-Array.
 */
package com.facebook.react.bridge

/**
 * A missing key throws NoSuchKeyException from isNull, getType and the Boolean and number getters,
 * but gives null from getString, getArray and getMap. A key holding null throws
 * IllegalStateException from those same Boolean and number getters, and a value of the wrong type
 * throws UnexpectedNativeTypeException naming both types.
 */
public open class ReadableNativeMap protected constructor() : NativeMap(), ReadableMap {
  internal val localMap: LinkedHashMap<String, Any?> = LinkedHashMap()

  override fun hasKey(name: String): Boolean = localMap.containsKey(name)

  override fun isNull(name: String): Boolean =
      if (localMap.containsKey(name)) localMap[name] == null else throw NoSuchKeyException(name)

  private fun value(name: String): Any =
      if (localMap.containsKey(name)) checkNotNull(localMap[name]) else throw NoSuchKeyException(name)

  private inline fun <reified T> typed(name: String, v: Any?): T =
      v as? T
          ?: throw UnexpectedNativeTypeException(
              "Value for $name cannot be cast from ${v?.javaClass?.simpleName ?: "NULL"} to ${T::class.java.simpleName}")

  override fun getBoolean(name: String): Boolean = typed(name, value(name))

  override fun getDouble(name: String): Double = (typed<Number>(name, value(name))).toDouble()

  override fun getInt(name: String): Int = (typed<Number>(name, value(name))).toInt()

  override fun getLong(name: String): Long = (typed<Number>(name, value(name))).toLong()

  override fun getString(name: String): String? = localMap[name]?.let { typed<String>(name, it) }

  override fun getArray(name: String): ReadableArray? = localMap[name]?.let { typed<ReadableNativeArray>(name, it) }

  override fun getMap(name: String): ReadableNativeMap? = localMap[name]?.let { typed<ReadableNativeMap>(name, it) }

  override fun getType(name: String): ReadableType =
      if (localMap.containsKey(name)) typeOf(localMap[name]) else throw NoSuchKeyException(name)

  override fun getDynamic(name: String): Dynamic = DynamicFromMap.create(this, name)

  @Suppress("UNCHECKED_CAST")
  override val entryIterator: Iterator<Map.Entry<String, Any>>
    get() = synchronized(this) { (LinkedHashMap(localMap) as Map<String, Any>).entries.iterator() }

  override fun keySetIterator(): ReadableMapKeySetIterator {
    val keys = localMap.keys.toList()
    return object : ReadableMapKeySetIterator {
      var index = 0

      override fun hasNextKey(): Boolean = index < keys.size

      override fun nextKey(): String = keys[index++]
    }
  }

  override fun hashCode(): Int = localMap.hashCode()

  override fun equals(other: Any?): Boolean = other is ReadableNativeMap && localMap == other.localMap

  override fun toHashMap(): HashMap<String, Any?> =
      HashMap(localMap.mapValues { (_, v) ->
        when (v) {
          is ReadableNativeMap -> v.toHashMap()
          is ReadableNativeArray -> v.toArrayList()
          else -> v
        }
      })

  override fun toString(): String = localMap.toString()

  internal companion object {
    // Any value that is not null, Boolean, Number, String or ReadableMap is reported as Array.
    fun typeOf(v: Any?): ReadableType =
        when (v) {
          null -> ReadableType.Null
          is Boolean -> ReadableType.Boolean
          is Number -> ReadableType.Number
          is String -> ReadableType.String
          is ReadableMap -> ReadableType.Map
          else -> ReadableType.Array
        }
  }
}
