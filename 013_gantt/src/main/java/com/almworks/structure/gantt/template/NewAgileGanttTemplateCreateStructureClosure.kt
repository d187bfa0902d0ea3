/*
 * Role callback for structure creation: for any role id other than -1, it replaces the structure's
 * permissions with EDIT rules for that role in each selected project, while -1 leaves them
 * unchanged.
 */
package com.almworks.structure.gantt.template

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.permissions.PermissionRule
import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.jira.structure.api.structure.Structure
import com.almworks.jira.structure.api.util.StructureUtil

import java.util.ArrayList

internal class NewAgileGanttTemplateCreateStructureClosure(private val stepParams: Map<String, Any>, private val structure: Structure) : (Long) -> Unit {
    override fun invoke(it: Long) {
        if (it != -1L) {
            val rules: MutableList<PermissionRule> = ArrayList()
            // One rule per project, e.g. projects 10 and 11 with role 5 give two rules; no
            // projects give an empty list.
            StructureUtil.getMultiParameterLong(stepParams, PROJECTS).forEach { project -> rules.add(PermissionRule.SetLevel(PermissionSubject.ProjectRole(project, it), PermissionLevel.EDIT)) }
            structure.setPermissions(rules)
        }
    }
}
