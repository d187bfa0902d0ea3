package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.dto.EntityDto
import com.almworks.structure.gantt.backup.dto.GanttEntityDto
import com.google.common.collect.ArrayListMultimap

sealed class RestoreContext : RestoreConfiguration {
    abstract fun mapStructureId(xmlStructureId: Long): Long
    abstract fun mapGanttId(xmlGanttId: Long): Long
    abstract fun mapConfigId(xmlConfigId: Long): Long
    abstract fun mapCalendarId(xmlCalendarId: Long): Long
    /**
     * Zero is the "not restored" marker: every Partial lookup returns 0 for an unknown id, so a
     * real id of 0 would read as absent.
     */
    override fun isStructureRestored(xmlStructureId: Long) = mapStructureId(xmlStructureId) != 0L
    override fun isGanttRestored(xmlGanttId: Long) = mapGanttId(xmlGanttId) != 0L
    override fun isConfigRestored(xmlConfigId: Long) = mapConfigId(xmlConfigId) != 0L

    /**
     * Ids are kept as they are in the backup, so every id counts as restored, including any
     * non-zero one never seen.
     */
    object Full : RestoreContext() {
        override fun mapStructureId(xmlStructureId: Long): Long = xmlStructureId
        override fun mapGanttId(xmlGanttId: Long): Long = xmlGanttId
        override fun mapConfigId(xmlConfigId: Long): Long = xmlConfigId
        override fun mapCalendarId(xmlCalendarId: Long): Long = xmlCalendarId
    }

    /**
     * Ids restored here are recorded as restoring goes on, so a lookup made before the matching
     * record call returns 0.
     */
    class Partial(val structures: Map<Long, Long>) : RestoreContext() {
        private val _postponed: MutableMap<Class<out EntityDto>, MutableList<EntityDto>> = LinkedHashMap()
        private val _gantts: MutableMap<Long, Long> = LinkedHashMap()
        private val _ganttsByConfig = ArrayListMultimap.create<Long, Long>()
        private val _configs: MutableMap<Long, Long> = LinkedHashMap()
        private val _calendars: MutableMap<Long, Long> = LinkedHashMap()

        override fun mapStructureId(xmlStructureId: Long): Long = structures[xmlStructureId] ?: 0L
        override fun mapGanttId(xmlGanttId: Long): Long = _gantts[xmlGanttId] ?: 0L
        override fun mapConfigId(xmlConfigId: Long): Long = _configs[xmlConfigId] ?: 0L
        override fun mapCalendarId(xmlCalendarId: Long): Long = _calendars[xmlCalendarId] ?: 0L

        fun getGantts(): Map<Long, Long> = _gantts
        fun getConfigs(): Map<Long, Long> = _configs
        fun getCalendars(): Map<Long, Long> = _calendars

        fun recordRestoredGantt(gantt: GanttEntityDto, restoredGanttId: Long) {
            _gantts[gantt.id] = restoredGanttId
            val configId = gantt.configId
            if (configId != null && configId != 0L) {
                _ganttsByConfig.put(configId, restoredGanttId)
                // Seeds the config with its own xml id; recordRestoredConfig later overwrites it
                // with the new id, and putIfAbsent keeps a second gantt from undoing that.
                _configs.putIfAbsent(configId, configId)
            }
        }

        fun recordRestoredConfig(xmlConfigId: Long, restoredConfigId: Long) {
            _configs[xmlConfigId] = restoredConfigId
        }

        fun recordRestoredCalendar(xmlCalendarId: Long, restoredCalendarId: Long) {
            _calendars[xmlCalendarId] = restoredCalendarId
        }

        /**
         * Entries whose value still equals the key were only seeded by a gantt; a differing value
         * means a new id was recorded, e.g. 7 -> 12 is returned, 7 -> 7 is not.
         */
        fun findNewConfigs(): List<Map.Entry<Long, Long>> = _configs.entries
            .filter { (key, id) -> id != key }

        fun restoredGanttsForXmlConfig(xmlConfigId: Long): List<Long> = _ganttsByConfig[xmlConfigId] ?: emptyList()

        /**
         * Store some entity for later processing
         * @see .processPostponed
         */
        fun postpone(dto: EntityDto) {
            // Keyed by the runtime class, so processPostponed must be given the exact class, not a
            // supertype.
            _postponed.computeIfAbsent(dto::class.java) { mutableListOf<EntityDto>() }
                .plusAssign(dto)
        }

        /**
         * Get [.postpone]ed entities and clear them from the storage so they are not processed more than once
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : EntityDto> processPostponed(klass: Class<T>): List<T> {
            // A class never postponed, or already taken, yields an empty list.
            return _postponed.remove(klass) as? List<T> ?: emptyList()
        }
    }
}
