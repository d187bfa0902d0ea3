package com.almworks.structure.gantt.leveling

import com.almworks.integers.LongObjMap
import com.almworks.integers.LongSizedIterable
import com.atlassian.annotations.PublicApi

/**
 * Allows custom priority calculation for tasks during leveling.
 */
@PublicApi
interface LevelingPriorityProvider {

    /**
     * Rows may map to null; LevelingPriorityResolver replaces such entries with a default.
     */
    fun getLevelingPriorities(rows: LongSizedIterable): LongObjMap<LevelingPriority?>

    /**
     * Defaults to true, so results may be kept between calls unless this is overridden.
     */
    fun isCacheable(): Boolean = true

}
