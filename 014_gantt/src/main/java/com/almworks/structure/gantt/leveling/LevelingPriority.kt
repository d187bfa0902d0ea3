/*
 * A comparable leveling priority that can be read as an int or a string.
 */
package com.almworks.structure.gantt.leveling

import com.atlassian.annotations.PublicApi

@PublicApi
interface LevelingPriority : Comparable<LevelingPriority> {

    fun asInt(): Int

    fun asString(): String

}
