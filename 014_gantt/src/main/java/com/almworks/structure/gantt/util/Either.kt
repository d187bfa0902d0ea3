/*
 * Holds exactly one of two values, a left or a right, as one of two data subclasses. Asking for
 * the missing side throws NoSuchElementException. fold applies only the function that matches the
 * side present.
 */
package com.almworks.structure.gantt.util

import com.atlassian.annotations.PublicApi

@PublicApi
sealed class Either<out L, out R> {

    fun isLeft(): Boolean = this is Left

    fun isRight(): Boolean = this is Right

    fun left(): L = when (this) {
        is Left<L, R> -> this.left
        else -> throw NoSuchElementException()
    }

    fun right(): R = when (this) {
        is Right<L, R> -> this.right
        else -> throw NoSuchElementException()
    }

    fun <V> fold(ifLeft: (L) -> V, ifRight: (R) -> V): V = when (this) {
        is Left<L, R> -> ifLeft(this.left)
        is Right<L, R> -> ifRight(this.right)
    }

    data class Left<out L, out R>(val left: L) : Either<L, R>()

    data class Right<out L, out R>(val right: R) : Either<L, R>()
}
