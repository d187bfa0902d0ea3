/*
 * Renders a bar's resource as HTML: a localized user link when a user is known, otherwise the
 * escaped resource id.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper
import com.atlassian.jira.user.ApplicationUser
import com.opensymphony.util.TextUtils

class ResourceHtmlAttributeLoader(ganttId: Long,
                                  specParams: SpecParams,
                                  config: Config<*>,
                                  rowMapperFactory: RowMapperFactory, barMapper: GanttBarMapper)
    : ResourceAttributeLoader(ganttId, GanttAttributeSpecs.RESOURCE_HTML_SPEC,
        specParams, config, rowMapperFactory, barMapper) {

    override fun getGanttValue(resourceId: String?, user: ApplicationUser?): String? {
        if (user != null) {
            // The display name falls back to the user key. Username and name are HTML-escaped
            // before they go into the message with the base URL.
            val displayName = user.displayName ?: user.key
            val linkMessage = StructureUtil.getTextInCurrentUserLocale("s.gantt.column.gantt.resourceLink",
                    StructureUtil.getBaseUrl(), TextUtils.htmlEncode(user.username), TextUtils.htmlEncode(displayName))
            // A null message from the text lookup falls through to the escaped resource id.
            if (linkMessage != null) return linkMessage
        }
        return TextUtils.htmlEncode(resourceId)
    }
}
