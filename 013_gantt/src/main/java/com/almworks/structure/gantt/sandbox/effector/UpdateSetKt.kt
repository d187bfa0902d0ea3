@file:JvmName("UpdateSetKt")

package com.almworks.structure.gantt.sandbox.effector

/**
 * @param isRunnable predicate to include update into runnable scope
 */
fun <T> List<T>.toUpdateSet(isRunnable: (T) -> Boolean = { true }): UpdateSet<T> {
    // Folding keeps list order; with the default predicate every change is runnable.
    return fold(UpdateSet()) { updates, change -> updates.add(change, isRunnable(change)) }
}
