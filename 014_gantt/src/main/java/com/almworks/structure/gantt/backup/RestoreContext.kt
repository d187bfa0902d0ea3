/*
 * Maps ids and item identities from a backup to their counterparts in this instance during a
 * restore. Full returns every id unchanged. Partial starts with only a given structure map and
 * fills its other maps as restore code records each restored gantt, config, calendar, PI list,
 * item id and resolved board, so a lookup succeeds only after the matching record call. An id that
 * maps to 0 counts as not restored. Partial also holds postponed entities, grouped by class, until
 * processPostponed takes each group out once.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.dto.BoardInfo
import com.almworks.structure.gantt.backup.dto.EntityDto
import com.almworks.structure.gantt.backup.dto.GanttEntityDto
import com.google.common.collect.ArrayListMultimap

sealed class RestoreContext : RestoreConfiguration {
    abstract fun mapStructureId(xmlStructureId: Long): Long
    abstract fun mapGanttId(xmlGanttId: Long): Long
    abstract fun mapConfigId(xmlConfigId: Long): Long
    abstract fun mapCalendarId(xmlCalendarId: Long): Long
    /** An item identity of the backup (its text, as `ItemIdentity.toString()` writes it) as it is here. */
    abstract fun mapItemId(xmlItemId: String): String
    /**
     * A mapping of 0 means not restored; in Full that happens only when the backup id is itself 0.
     */
    override fun isStructureRestored(xmlStructureId: Long) = mapStructureId(xmlStructureId) != 0L
    override fun isGanttRestored(xmlGanttId: Long) = mapGanttId(xmlGanttId) != 0L
    override fun isConfigRestored(xmlConfigId: Long) = mapConfigId(xmlConfigId) != 0L

    object Full : RestoreContext() {
        override fun mapStructureId(xmlStructureId: Long): Long = xmlStructureId
        override fun mapGanttId(xmlGanttId: Long): Long = xmlGanttId
        override fun mapConfigId(xmlConfigId: Long): Long = xmlConfigId
        override fun mapCalendarId(xmlCalendarId: Long): Long = xmlCalendarId
        override fun mapItemId(xmlItemId: String): String = xmlItemId
    }

    /**
     * Apart from structures, every map starts empty, so the map functions give 0, or the backup
     * identity for items, for anything not yet recorded.
     */
    class Partial(val structures: Map<Long, Long>, private val boardResolver: BoardResolver) : RestoreContext() {
        /**
         * Keyed by the exact runtime class of each entity; both the map and its lists keep
         * insertion order.
         */
        private val _postponed: MutableMap<Class<out EntityDto>, MutableList<EntityDto>> = LinkedHashMap()
        private val _gantts: MutableMap<Long, Long> = LinkedHashMap()
        /**
         * Backup config id to every restored gantt id that referenced it, in recording order;
         * duplicates are kept.
         */
        private val _ganttsByConfig = ArrayListMultimap.create<Long, Long>()
        private val _configs: MutableMap<Long, Long> = LinkedHashMap()
        private val _calendars: MutableMap<Long, Long> = LinkedHashMap()
        private val _piLists: MutableMap<Long, Long> = LinkedHashMap()
        private val _boards: MutableMap<Long, Long> = LinkedHashMap()
        private val _itemIds: MutableMap<String, String> = LinkedHashMap()

        /**
         * A structure missing from the given map yields 0, so isStructureRestored is false for it.
         */
        override fun mapStructureId(xmlStructureId: Long): Long = structures[xmlStructureId] ?: 0L
        override fun mapGanttId(xmlGanttId: Long): Long = _gantts[xmlGanttId] ?: 0L
        override fun mapConfigId(xmlConfigId: Long): Long = _configs[xmlConfigId] ?: 0L
        override fun mapCalendarId(xmlCalendarId: Long): Long = _calendars[xmlCalendarId] ?: 0L
        /** An identity that the migration did not map stays as it is in the backup. */
        override fun mapItemId(xmlItemId: String): String = _itemIds[xmlItemId] ?: xmlItemId

        /**
         * These return the internal maps themselves, so later record calls show through them.
         */
        fun getGantts(): Map<Long, Long> = _gantts
        fun getConfigs(): Map<Long, Long> = _configs
        val calendars: Map<Long, Long> get() = _calendars
        val piLists: Map<Long, Long> get() = _piLists
        /** Boards of the backup (by id) resolved with [resolveBoard]: the board here, 0 when none matched. */
        val boards: Map<Long, Long> get() = _boards

        fun recordRestoredGantt(gantt: GanttEntityDto, restoredGanttId: Long) {
            // Recording the same backup gantt again replaces its mapping but adds a second entry
            // to _ganttsByConfig.
            _gantts[gantt.id] = restoredGanttId
            val configId = gantt.configId
            // A null or 0 config id means the gantt has no config to link.
            if (configId != null && configId != 0L) {
                _ganttsByConfig.put(configId, restoredGanttId)
                // Maps the config to itself as a placeholder, e.g. 7 to 7, which makes
                // isConfigRestored true; a later recordRestoredConfig(7, 12) replaces it, while an
                // earlier one is kept.
                _configs.putIfAbsent(configId, configId)
            }
        }

        fun recordRestoredConfig(xmlConfigId: Long, restoredConfigId: Long) {
            _configs[xmlConfigId] = restoredConfigId
        }

        fun recordRestoredCalendar(xmlCalendarId: Long, restoredCalendarId: Long) {
            _calendars[xmlCalendarId] = restoredCalendarId
        }

        fun recordRestoredPIList(xmlPIListId: Long, restoredPIListId: Long) {
            _piLists[xmlPIListId] = restoredPIListId
        }

        fun recordRestoredItemId(xmlItemId: String, restoredItemId: String) {
            _itemIds[xmlItemId] = restoredItemId
        }

        /** Finds the board of this instance that a board of the backup stands for, and records it in [boards]. */
        fun resolveBoard(boardInfo: BoardInfo): Long =
            _boards.getOrPut(boardInfo.id) { boardResolver.resolveBoard(boardInfo) }

        /**
         * Returns only configs whose restored id differs from the backup id: 7 to 12 is listed,
         * the 7 to 7 placeholder is not.
         */
        fun findNewConfigs(): List<Map.Entry<Long, Long>> = _configs.entries
            .filter { (key, id) -> id != key }

        fun restoredGanttsForXmlConfig(xmlConfigId: Long): List<Long> = _ganttsByConfig[xmlConfigId] ?: emptyList()

        /**
         * Store some entity for later processing
         * @see .processPostponed
         */
        fun postpone(dto: EntityDto) {
            // A subclass instance is filed under its own class, so processPostponed for a
            // superclass does not return it.
            _postponed.computeIfAbsent(dto::class.java) { mutableListOf<EntityDto>() }
                .plusAssign(dto)
        }

        /**
         * Get [.postpone]ed entities and clear them from the storage so they are not processed more than once
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : EntityDto> processPostponed(klass: Class<T>): List<T> {
            // Removing the group makes a second call for the same class return an empty list.
            return _postponed.remove(klass) as? List<T> ?: emptyList()
        }
    }
}
