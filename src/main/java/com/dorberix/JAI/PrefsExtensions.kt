/*
 * Reads preferences through getAll, so a value stored as Int, Long, Float or String is converted
 * to the wanted type. An absent key or a string that doesn't parse gives def.
 */
package com.dorberix.JAI

import android.content.SharedPreferences

// Typed reads that tolerate a value stored under another type and fall back to the default.

fun SharedPreferences.safeLong(key: String, def: Long): Long = when (val v = all[key]) {
    is Long -> v
    is Int -> v.toLong()
    is Float -> v.toLong()
    is String -> v.toLongOrNull() ?: def
    else -> def
}

/**
 * Float and Long values are narrowed without rounding: a stored 2.9f reads as 2.
 */
fun SharedPreferences.safeInt(key: String, def: Int): Int = when (val v = all[key]) {
    is Int -> v
    is Long -> v.toInt()
    is Float -> v.toInt()
    is String -> v.toIntOrNull() ?: def
    else -> def
}

fun SharedPreferences.safeFloat(key: String, def: Float): Float = when (val v = all[key]) {
    is Float -> v
    is Int -> v.toFloat()
    is Long -> v.toFloat()
    is String -> v.toFloatOrNull() ?: def
    else -> def
}

fun SharedPreferences.safeString(key: String, def: String?): String? = when (val v = all[key]) {
    null -> def
    is String -> v
    else -> v.toString()
}
