/*
 * Routes attribute changes in both directions to the codec for their concrete kind: resource
 * attribute, resource leveling data or bar attribute. Only the bar path needs the row id resolver,
 * so a BarAttributeChangeCodec is built around it on each call. The other two codecs are called
 * directly, without an instance.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.BarAttributesAOChange
import com.almworks.structure.gantt.action.data.ResourceAttributeAOChange
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.sandbox.codec.AttributeChangeDto.BarAttributeChangeDto
import com.almworks.structure.gantt.sandbox.codec.AttributeChangeDto.ResourceAttributeAOChangeDto
import com.almworks.structure.gantt.sandbox.codec.AttributeChangeDto.ResourceLevelingDataChangeDto

class AttributeChangeCodec(
    private val rowIdResolver: GanttIdentityRowIdResolver
) : DtoCodec<AttributeChange, AttributeChangeDto> {

    /**
     * Other change types throw IllegalArgumentException naming the class. fromDto below needs no
     * else because its when covers every AttributeChangeDto subtype, so a new DTO type will not
     * compile until it is handled there.
     */
    override fun toDto(obj: AttributeChange): AttributeChangeDto = when (obj) {
        is ResourceAttributeAOChange<*> -> ResourceAttributeAOChangeCodec.toDto(obj)
        is ResourceLevelingDataChange -> ResourceLevelingDataChangeCodec.toDto(obj)
        is BarAttributesAOChange<*> -> BarAttributeChangeCodec(rowIdResolver).toDto(obj)
        else -> throw IllegalArgumentException("Unsupported change: ${obj::class.java.simpleName}")
    }

    override fun fromDto(dto: AttributeChangeDto): AttributeChange = when (dto) {
        is ResourceAttributeAOChangeDto -> ResourceAttributeAOChangeCodec.fromDto(dto)
        is ResourceLevelingDataChangeDto -> ResourceLevelingDataChangeCodec.fromDto(dto)
        is BarAttributeChangeDto -> BarAttributeChangeCodec(rowIdResolver).fromDto(dto)
    }
}
