// Stand-in for React Native's bridge data (com.facebook.react:react-android): the real maps and arrays
// live in React Native's native runtime. These hold their values in Java collections.
package com.facebook.react.bridge

import android.os.Bundle

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean
    fun nextKey(): String
}

interface ReadableMap {
    fun keySetIterator(): ReadableMapKeySetIterator
    fun getType(name: String): ReadableType
    fun getBoolean(name: String): Boolean
    fun getDouble(name: String): Double
    fun getString(name: String): String?
    fun getMap(name: String): ReadableMap?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putNull(key: String)
    fun putBoolean(key: String, value: Boolean)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putString(key: String, value: String?)
    fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
    fun size(): Int
    fun isNull(index: Int): Boolean
    fun getString(index: Int): String?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushNull()
    fun pushBoolean(value: Boolean)
    fun pushMap(map: ReadableMap?)
}

/**
 * Any value of a class not listed, such as a List, reports Array in this stub. React Native's
 * JavaOnlyMap throws IllegalArgumentException for an unsupported class.
 */
private fun typeOf(value: Any?) = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap -> ReadableType.Map
    else -> ReadableType.Array
}

private fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun keySetIterator() = object : ReadableMapKeySetIterator {
        private val keys = values.keys.toList().iterator()
        override fun hasNextKey() = keys.hasNext()
        override fun nextKey() = keys.next()
    }

    override fun getType(name: String) = typeOf(values[name])
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getString(name: String) = values[name] as String?
    override fun getMap(name: String) = values[name] as ReadableMap?
    override fun toHashMap() = HashMap(values.mapValues { plain(it.value) })
    override fun putNull(key: String) { values[key] = null }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun toString() = toHashMap().toString()
}

class JavaOnlyArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun size() = values.size
    override fun isNull(index: Int) = values[index] == null
    override fun getString(index: Int) = values[index] as String?
    override fun toArrayList() = ArrayList(values.map { plain(it) })
    override fun pushNull() { values.add(null) }
    override fun pushBoolean(value: Boolean) { values.add(value) }
    override fun pushMap(map: ReadableMap?) { values.add(map) }
    fun pushAny(value: Any?) { values.add(value) }
    override fun toString() = toArrayList().toString()
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic
    fun fromBundle(bundle: Bundle): WritableMap {
        val map = JavaOnlyMap()
        for (key in bundle.keySet()) {
            // Any value that is not null, a Boolean, a Number or a Bundle, including arrays and
            // lists, is stored here as its toString() text. React Native's Arguments.fromBundle
            // turns arrays and lists into arrays and throws for other classes.
            when (val value = bundle.get(key)) {
                null -> map.putNull(key)
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Number -> map.putDouble(key, value.toDouble())
                is Bundle -> map.putMap(key, fromBundle(value))
                else -> map.putString(key, value.toString())
            }
        }
        return map
    }
}
