/*
 * Outcome of reading one backup entity: either the parsed DTO, or a skip recording which owner
 * kept it out of the restore.
 */
package com.almworks.structure.gantt.backup.xml

import com.almworks.structure.gantt.backup.dto.EntityDto

sealed class EntityParseResult<out E : EntityDto> {

    class Success<out E : EntityDto>(val dto: E) : EntityParseResult<E>()

    class Skip<out E : EntityDto>(
            val entityName: String,
            val ownerName: String,
            val ownerId: Long
    ) : EntityParseResult<E>() {
        /**
         * This is a skip keyed by the entity's own id, so Skip("config", 7) prints config[id=7].
         */
        constructor(entityName: String, entityId: Long) : this(entityName, "id", entityId)

        fun toDebugString(): String = "$entityName[$ownerName=$ownerId]"
    }
}
