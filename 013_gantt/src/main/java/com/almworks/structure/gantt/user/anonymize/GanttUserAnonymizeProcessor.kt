/*
 * Converts a GanttAnonymizeEntry into a Jira AffectedEntity of the given type, copying its
 * description key and occurrence count.
 */
package com.almworks.structure.gantt.user.anonymize

import com.atlassian.jira.user.anonymize.AffectedEntity
import com.atlassian.jira.user.anonymize.AffectedEntityLink
import com.atlassian.jira.user.anonymize.AffectedEntityType
import java.net.URI

// entries bound to a structure link to that structure's Gantt view
fun GanttAnonymizeEntry.toAffectedEntity(type: AffectedEntityType): AffectedEntity {
    val builder = AffectedEntity.newBuilder(type)
            .descriptionKey(i18nDescription)
            .numberOfOccurrences(numberOfOccurrences)
    if (structureId != null) {
        // The link is a relative URI; with structureId 7 it points to StructureBoard.jspa?s=7 with
        // the ganttWithResources layout.
        builder.link(AffectedEntityLink(URI("StructureBoard.jspa?s=$structureId#layout=ganttWithResources"), "Structure"))
    }
    return builder.build()
}
