/*
 * Converts numbers to Durations and Durations to fractional hours or seconds; toLong truncates, so
 * 1.9 hours becomes 1.
 */
@file:JvmName("TimeUtilsKt")

package com.almworks.cfd.util

import java.time.Duration

fun Number.millis(): Duration = Duration.ofMillis(this.toLong())
fun Number.hours(): Duration = Duration.ofHours(this.toLong())
fun Duration.doubleHours() = this.toMillis() / (60.0 * 60.0 * 1000.0)
fun Duration.doubleSeconds() = this.toMillis() / 1000.0
