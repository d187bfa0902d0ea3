/*
 * Flips a link direction: FORWARD becomes BACKWARD, and any other value becomes FORWARD.
 */
@file:JvmName("LinkEndKt")

package com.almworks.structure.gantt.links

fun LinkDirection.inverse() = if (this == LinkDirection.FORWARD) LinkDirection.BACKWARD else LinkDirection.FORWARD
