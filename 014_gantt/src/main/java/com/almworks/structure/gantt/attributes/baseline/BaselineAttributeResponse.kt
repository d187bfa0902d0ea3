/*
 * Wraps a baseline loader in one of two closed cases, a Gantt bar loader or a general attribute
 * loader, so callers can branch exhaustively.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.structure.gantt.attributes.GanttBarAttributeLoader

sealed class BaselineAttributeResponse {
    class SnapshotLoader(val loader: GanttBarAttributeLoader<*>) : BaselineAttributeResponse()
    class JiraLoader(val loader: AttributeLoader<*>) : BaselineAttributeResponse()
}
