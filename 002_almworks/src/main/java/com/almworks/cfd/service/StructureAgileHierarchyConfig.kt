/*
 * Turns a REST agile hierarchy configuration, whose fields may be null, into a model where every
 * attribute spec and issue-type set is filled in. fromRest checks the fields in declaration order
 * and throws IllegalArgumentException naming the first one that is missing.
 */
package com.almworks.cfd.service

import com.almworks.cfd.rest.data.RestStructureAgileHierarchyConfig
import com.almworks.cfd.util.toModel
import com.almworks.jira.structure.api.attribute.AttributeSpec

data class StructureAgileHierarchyConfig(
    val teamAttributeSpec: AttributeSpec<String>,
    val whenAppearedAttributeSpec: AttributeSpec<Long>,
    val whenWorkStartedAttributeSpec: AttributeSpec<Long>,
    val whenCompletedAttributeSpec: AttributeSpec<Long>,
    val estimationIssueTypes: Set<String>,
    val scopeIssueTypes: Set<String>
) {
    companion object {
        fun fromRest(config: RestStructureAgileHierarchyConfig): StructureAgileHierarchyConfig {
            // A null REST field skips toModel and falls through to the throw, so the checks below
            // run only if this one passes.
            val teamAttributeSpec: AttributeSpec<String> = config.teamAttributeSpec
                ?.toModel()
                ?: throw IllegalArgumentException("No team attribute specified")
            val whenAppearedAttributeSpec: AttributeSpec<Long> = config.whenAppearedAttributeSpec
                ?.toModel()
                ?: throw IllegalArgumentException("No 'when appeared' attribute specified")
            val whenWorkStartedAttributeSpec: AttributeSpec<Long> = config.whenWorkStartedAttributeSpec
                ?.toModel()
                ?: throw IllegalArgumentException("No 'when work started' attribute specified")
            val whenCompletedAttributeSpec: AttributeSpec<Long> = config.whenCompletedAttributeSpec
                ?.toModel()
                ?: throw IllegalArgumentException("No 'when completed' attribute specified")
            // toSet drops duplicates, and an empty result is rejected like null: ["Story",
            // "Story"] becomes {"Story"} and passes, while [] throws.
            val estimationIssueTypes = config.estimationIssueTypes
                ?.toSet()
                ?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("No estimation issue types specified")
            val scopeIssueTypes = config.scopeIssueTypes
                ?.toSet()
                ?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("No scope issue types specified")
            // Arguments are positional, and the three Long specs share a type, so swapping any two
            // of them would still compile but mix up their meanings.
            return StructureAgileHierarchyConfig(
                teamAttributeSpec,
                whenAppearedAttributeSpec,
                whenWorkStartedAttributeSpec,
                whenCompletedAttributeSpec,
                estimationIssueTypes,
                scopeIssueTypes)
        }
    }
}
