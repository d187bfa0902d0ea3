/*
 * Groups issues by the Insight objects stored in a custom field. getValue extracts object ids from
 * the field value, and getGroups turns those ids into Insight item identities. sortRegularGroups
 * orders the groups by resolving each identity back to an Insight object.
 */
package com.almworks.jira.structure.extension.generator.grouper

import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.util.La
import com.almworks.jira.structure.integration.insight.InsightObject
import com.almworks.jira.structure.util.Util
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.fields.CustomField
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean
import kotlin.comparisons.compareBy

class InsightObjectIssueFunction(
    private val customField: CustomField,
    private val itemResolver: ItemResolver,
    emptyGroup: ItemIdentity
) : FieldGrouper.AbstractIssueMultiFunction<List<Int>>(itemResolver, emptyGroup, null) {

    /**
     * Duplicate ids collapse into one group through toSet. An empty list returns null instead of
     * an empty set.
     */
    override fun getGroups(value: List<Int>): Set<ItemIdentity>? {
        return if (value.isEmpty()) null else value.map { CoreIdentities.insightObject(it.toLong()) }.toSet()
    }

    /**
     * A null field value yields an empty list, and elements that are not ObjectBean are dropped
     * silently.
     */
    override fun getValue(issue: Issue): List<Int> {
        return (customField.getValue(issue) as List<*>?)?.mapNotNull { it as? ObjectBean }?.map { it.id } ?: emptyList()
    }

    override fun sortRegularGroups(groups: Set<ItemIdentity>): List<ItemIdentity> {
        val la = La.adapt { identity: ItemIdentity -> itemResolver.resolveItem(identity, InsightObject::class.java) }
        // The order is by type id, then by label. By Kotlin's compareValues rules, identities that
        // resolve to null, or that have null keys, sort before non-null ones.
        return Util.orderByTransformer(groups, la, compareBy<InsightObject?>({ it?.typeId }, { it?.label }))
    }
}
