/*
 * An integer leveling priority that orders by its wrapped Int and sorts below any other kind of
 * LevelingPriority.
 */
package com.almworks.structure.gantt.leveling

data class IntLevelingPriority(val priority: Int): LevelingPriority {

  companion object {
    const val MIN_INTEGER_LEVELING_PRIORITY_VALUE = -1_000_000_000L
    const val MAX_INTEGER_LEVELING_PRIORITY_VALUE = 1_000_000_000L
    /**
     * Equals 1_000_000_001, one past the ceiling that of() clamps to, so of() can never produce
     * this value.
     */
    const val RANK_INTEGER_LEVELING_PRIORITY_STUB = (MAX_INTEGER_LEVELING_PRIORITY_VALUE + 1).toInt()
    @JvmStatic
    fun of(value: Number): IntLevelingPriority = IntLevelingPriority(
      priority = value.toLong()
        .coerceIn(MIN_INTEGER_LEVELING_PRIORITY_VALUE, MAX_INTEGER_LEVELING_PRIORITY_VALUE)
        .toInt()
    )
  }

  override fun compareTo(other: LevelingPriority): Int =
    if (other is IntLevelingPriority) priority compareTo other.priority else -1

  override fun asInt(): Int = priority

  override fun asString(): String = "$priority"

}
