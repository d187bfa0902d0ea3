/*
 * Null-safe casts of untyped values to maps, collections, Int or Long, giving null on mismatch.
 */
@file:JvmName("TypeUtilsKt")

package com.almworks.structure.gantt.util

fun Any?.asObject(): Map<*, *>? = this as? Map<*, *>

fun Any?.asList(): Collection<*>? = this as? Collection<*>

fun Any?.asInt(): Int? = (this as? Number)?.toInt()

fun Any?.asLong(): Long? = (this as? Number)?.toLong()
