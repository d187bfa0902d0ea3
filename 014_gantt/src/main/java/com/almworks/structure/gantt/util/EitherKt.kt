/*
 * Top-level factories that build Left and Right values with the type parameters stated explicitly.
 */
@file:JvmName("EitherKt")

package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.util.Either.Left
import com.almworks.structure.gantt.util.Either.Right

fun <L, R> left(left: L): Left<L, R> = Left(left)

fun <L, R> right(right: R): Right<L, R> = Right(right)
