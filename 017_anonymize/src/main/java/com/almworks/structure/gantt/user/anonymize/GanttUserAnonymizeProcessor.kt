/*
 * Converts a GanttAnonymizeEntry into an AffectedEntity, copying its description key and
 * occurrence count.
 */
package com.almworks.structure.gantt.user.anonymize

import com.atlassian.jira.user.anonymize.AffectedEntity
import com.atlassian.jira.user.anonymize.AffectedEntityLink
import com.atlassian.jira.user.anonymize.AffectedEntityType
import java.net.URI

fun GanttAnonymizeEntry.toAffectedEntity(type: AffectedEntityType) : AffectedEntity {
    val builder = AffectedEntity.newBuilder(type)
            .descriptionKey(i18nDescription)
            .numberOfOccurrences(numberOfOccurrences)

    // Only entries with a structure id get a link, a relative URI to that structure's board in the
    // ganttWithResources layout, e.g. s=42.
    if (structureId != null) {
        val uri = URI("StructureBoard.jspa?s=$structureId#layout=ganttWithResources")
        builder.link(AffectedEntityLink(uri, "Structure"))
    }

    return builder.build()
}
