package com.almworks.structure.gantt.links

import kotlin.Pair

// Backward links swap the two ends.
private inline fun <T> getDirected(source: T, destination: T, direction: LinkDirection): Pair<T, T> =
    if (direction == LinkDirection.BACKWARD) destination to source else source to destination
