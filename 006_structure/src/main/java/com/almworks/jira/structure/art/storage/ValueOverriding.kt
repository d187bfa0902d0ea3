/*
 * Checks artificial task values against an OverrideContext and overrides those that do not fit its
 * project or its users. Four handlers run in a fixed order on the same values object: priority,
 * issue type, versions with version and user custom fields, then components. Each one reads values
 * and calls override, either with null to clear a field or with a filtered list. The values object
 * is changed in place.
 */
package com.almworks.jira.structure.art.storage

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.art.ArtificialTaskField
import com.almworks.jira.structure.art.ArtificialTaskValues
import com.almworks.jira.structure.art.LongListValue
import com.almworks.jira.structure.art.LongValue
import com.almworks.jira.structure.art.StringValue
import com.atlassian.jira.issue.context.ProjectContext
import com.atlassian.jira.issue.customfields.impl.UserCFType
import com.atlassian.jira.issue.customfields.impl.VersionCFType

private val PriorityHandler: (OverrideContext, ArtificialTaskValues) -> Unit = { ctx, vs ->
    ctx.apply {
        val project = ctx.project
        // Without a project the priority is left as it is.
        if (project != null) {
            // A null priority counts as valid; otherwise it must be among the options of the
            // project's priority scheme.
            val isPriorityValid = vs.priorityId == null ||
                    prioritySchemeManager.getOptions(ProjectContext(project.id)).contains(vs.priorityId)

            if (!isPriorityValid) {
                vs.override(ATSystemFieldKey(ArtificialTaskField.PRIORITY_ID), null)
            }
        }
    }
}

private val IssueTypeHandler: (OverrideContext, ArtificialTaskValues) -> Unit = { ctx, vs ->
    ctx.apply {
        val project = ctx.project
        if (project != null) {
            val issueTypeId = vs.issueTypeId
            val issueType = issueTypeId?.let {
                // The lookup is made as the current Structure user.
                issueTypeService.getIssueType(StructureAuth.getUser(), it.toString()).getOrNull()
            }


            // An id that yields no issue type is not among the project's types, so the field is
            // cleared.
            val isIssueTypeValid = vs.issueTypeId == null || project.issueTypes.contains(issueType)
            if (!isIssueTypeValid) {
                vs.override(ATSystemFieldKey(ArtificialTaskField.ISSUETYPE_ID), null)
            }
        }
    }
}

private val VersionsHandler: (OverrideContext, ArtificialTaskValues) -> Unit = { ctx, vs ->
    ctx.apply {
        // A null result, from no list or no project, leaves the field untouched; otherwise the
        // filtered list replaces it.
        filterVersionIds(vs.fixVersionIds)?.let {
            vs.override(ATSystemFieldKey(ArtificialTaskField.FIX_VERSION_IDS), LongListValue(it))
        }

        filterVersionIds(vs.affectedVersionIds)?.let {
            vs.override(ATSystemFieldKey(ArtificialTaskField.AFFECTED_VERSION_IDS), LongListValue(it))
        }

        // Version and user custom fields are filtered against the context as well
        for ((k, v) in vs.valuesForServer.filter { it.key is ATCustomFieldKey && it.value != null }) {
            k as ATCustomFieldKey
            // Custom fields that the field manager does not know are skipped.
            val customField = fieldManager.getCustomField("customfield_${k.customFieldId}") ?: continue
            val customFieldType = customField.customFieldType

            // Custom fields of any other type keep their value.
            when (customFieldType) {
                is VersionCFType -> {
                    // Without a project, version custom fields keep their value.
                    if (ctx.project == null) continue
                    if (customFieldType.isMultiple) {
                        // Unlike the system version fields, a null result here clears the custom
                        // field.
                        vs.override(k, filterVersionIds(v?.asLongList())
                            ?.let { ids -> LongListValue(ids) }
                        )
                    } else {
                        vs.override(k, filterVersionId(v?.asLong())?.let { id -> LongValue(id) })
                    }
                }
                is UserCFType -> {
                    // This runs even without a project; a name that matches no user clears the
                    // field.
                    vs.override(k, filterUser(v?.asString())?.let { name -> StringValue(name) })
                }
            }
        }
    }
}

private val ComponentsHandler: (OverrideContext, ArtificialTaskValues) -> Unit = { ctx, vs ->
    ctx.apply {
        // Same rule as the version fields: null leaves the field as it is, anything else replaces
        // it.
        filterComponentIds(vs.componentIds)?.let {
            vs.override(ATSystemFieldKey(ArtificialTaskField.COMPONENT_IDS), LongListValue(it))
        }
    }
}
/**
 * The handlers run in this order.
 */
private val OverrideHandlers = listOf(PriorityHandler, IssueTypeHandler, VersionsHandler, ComponentsHandler)

fun overrideValues(ctx: OverrideContext, values: ArtificialTaskValues) {
    OverrideHandlers.forEach { it(ctx, values) }
}
