package com.almworks.structure.gantt.gantt

/**
 * Sprint and version settings of a gantt: the general sprint layout and the boards that have
 * their own, whether future sprint dates are generated, the projects whose versions are shown and
 * whether versions are shown always.
 */
data class SprintsAndVersionsSettings(
    val sprints: SprintsSettings,
    val projectIdsForVersions: Collection<Long>,
    val additionalSprintSettings: List<AdditionalSprintSettings>,
    val generateDates: Boolean,
    val versionsAlwaysVisible: Boolean
) {
    /**
     * The sprint layout of the board: its own when one is set for it, else the general one.
     */
    fun getBoardSprintSettings(boardId: Long): SprintsSettings =
        additionalSprintSettings.firstOrNull { boardId in it.boardIds }
            ?.let { SprintsSettings(it.startDay, it.weeks) }
            ?: sprints

    companion object {
        /**
         * Null collections from callers become empty lists, so the properties are never null. For
         * example, of(sprints, null, null, true, false) has no version projects and no board
         * layouts.
         */
        @JvmStatic
        fun of(
            sprints: SprintsSettings,
            projectIdsForVersions: Collection<Long>?,
            additionalSprintSettings: List<AdditionalSprintSettings>?,
            generateDates: Boolean,
            versionsAlwaysVisible: Boolean
        ) = SprintsAndVersionsSettings(sprints, projectIdsForVersions ?: emptyList(),
            additionalSprintSettings ?: emptyList(), generateDates, versionsAlwaysVisible)

        /**
         * Default sprints, no versions; sprint dates generated unless [generateDates] says otherwise.
         */
        @JvmStatic
        @JvmOverloads
        fun defaultSettings(generateDates: Boolean = true) =
            SprintsAndVersionsSettings(SprintsSettings.defaultSettings(), emptyList(), emptyList(), generateDates, false)
    }
}
