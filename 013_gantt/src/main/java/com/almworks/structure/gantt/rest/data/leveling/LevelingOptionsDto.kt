/*
 * Carries leveling flags to and from JSON: Jackson builds it through the annotated constructor,
 * and of converts a LevelingOptions for output.
 */
package com.almworks.structure.gantt.rest.data.leveling

import com.almworks.structure.gantt.leveling.LevelingOptions
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class LevelingOptionsDto @JsonCreator constructor(
    @param:JsonProperty("levelManual") @get:JsonProperty("levelManual") override val levelManual: Boolean = false,
    @param:JsonProperty("levelResolved") @get:JsonProperty("levelResolved") override val levelResolved: Boolean = false,
    @param:JsonProperty("levelInProgress") @get:JsonProperty("levelInProgress") override val levelInProgress: Boolean = false,
    @param:JsonProperty("levelAgile") @get:JsonProperty("levelAgile") val levelAgile: Boolean = false,
    @param:JsonProperty("clearLevelingDelay") @get:JsonProperty("clearLevelingDelay") override val clearLevelingDelay: Boolean = false
) : RestLevelingOptions {

    companion object {
        /**
         * Copies only the four shared flags, so levelAgile keeps its default of false.
         */
        fun of(options: LevelingOptions): LevelingOptionsDto = LevelingOptionsDto(
            levelManual = options.levelManual,
            levelResolved = options.levelResolved,
            levelInProgress = options.levelInProgress,
            clearLevelingDelay = options.clearLevelingDelay
        )
    }
}
