/*
 * Pairs one attribute spec with the list of values exported for it, where values may be null, and
 * JAXB reads its fields directly.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.jira.structure.api.rest.RestAttributeSpec
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class ExportAttributeValuesDto(
    override val attribute: RestAttributeSpec,
    override val values: List<Any?>
) : ExportAttributeValues
