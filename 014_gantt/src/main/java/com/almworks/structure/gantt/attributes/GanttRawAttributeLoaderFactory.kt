/*
 * Declares how a raw attribute loader is made for one gantt id, attribute spec and config; the
 * factory may return null.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.structure.gantt.config.Config

interface GanttRawAttributeLoaderFactory {
    fun create(ganttId: Long, spec: AttributeSpec<*>, config: Config<*>): AttributeLoader<*>?
}
