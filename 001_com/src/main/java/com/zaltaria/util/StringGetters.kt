@file:JvmName("StringGettersKt")

package com.zaltaria.util

// Kotlin callers import the String helpers of StringUtils.kt under their JVM getter names
// (getLabelify, getNullIfBlank, getBlankIfNull); these hand on to the properties.

fun getLabelify(str: String): String = str.labelify

fun getNullIfBlank(str: String?): String? = str.nullIfBlank

/**
 * Renamed on the JVM, since as a static in StringGettersKt it would clash with the top-level
 * getNullIfBlank(String?).
 */
@JvmName("nullIfBlankOf")
fun String?.getNullIfBlank(): String? = this.nullIfBlank

fun String?.getBlankIfNull(): String = this.blankIfNull
