/*
 * Converts Optional values to Kotlin nullables, optionally mapping a present value first.
 */
package com.almworks.structure.gantt.util

import java.util.Optional

fun <T : Any, R : Any> Optional<R>.getOrNull(map: (R) -> T): T? {
    return if (this.isPresent) map(this.get()) else null
}

fun <T : Any?> Optional<T?>.getOrNull(): T? {
    return if (this.isPresent) this.get() else null
}
