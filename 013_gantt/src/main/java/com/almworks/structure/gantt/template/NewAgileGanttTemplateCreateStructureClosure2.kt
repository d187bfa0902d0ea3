/*
 * Group callback for structure creation: replaces the structure's permissions with a single rule
 * granting EDIT to the chosen group.
 */
package com.almworks.structure.gantt.template

import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.permissions.PermissionRule
import com.almworks.jira.structure.api.permissions.PermissionSubject
import com.almworks.jira.structure.api.structure.Structure
import com.google.common.collect.ImmutableList

internal class NewAgileGanttTemplateCreateStructureClosure2(private val structure: Structure) : (String) -> Unit {
    override fun invoke(it: String) {
        val set = PermissionRule.SetLevel(PermissionSubject.JiraGroup(it), PermissionLevel.EDIT)
        structure.setPermissions(ImmutableList.of(set))
    }
}
