/*
 * Computes a per-item boolean saying whether the current user may link the item. Issues are
 * checked against Jira's link permission unless security is overridden. Other items are decided by
 * their type, and memos need the bar type dependency to tell task bars from the rest. Both loaders
 * are registered together as one composite for the same spec.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext
import com.almworks.jira.structure.api.attribute.loader.basic.AbstractItemAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleAttributeProvider
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.jira.security.PermissionManager
import java.util.Locale

class LinkableAttributeProvider (permissionManager: PermissionManager) : SimpleAttributeProvider() {
    companion object {
        val LINKABLE: AttributeSpec<Boolean> = AttributeSpec("linkable", ValueFormat.BOOLEAN)
    }
    init {
        registerCompositeLoader(LINKABLE,
                object : IssueAttributeLoader<Boolean>(LINKABLE) {
                    override fun getValue(issue: Issue, context: ItemAttributeContext): AttributeValue<Boolean> {
                        // The or short-circuits, so the permission manager is not consulted when
                        // security is overridden.
                        return AttributeValue.of(StructureAuth.isSecurityOverridden()
                                || permissionManager.hasPermission(ProjectPermissions.LINK_ISSUES, issue, StructureAuth.getUser()))
                    }
                },
                object : AbstractItemAttributeLoader<Boolean>(LINKABLE) {
                    override fun loadValue(itemId: ItemIdentity, context: ItemAttributeContext): AttributeValue<Boolean> {
                        // Memos are linkable unless their bar type, upper-cased before comparison,
                        // is the task bar type; for example "task" becomes "TASK" and yields
                        // false.
                        if (itemId.itemType == "com.almworks.jira.structure:type-memo") {
                            // Nullable: a memo with no bar type value stays linkable.
                            val type = context.getDependencyValue(GanttAttributeSpecs.BAR_TYPE_SPEC) as String?
                            if (type != null && BarType.TASK.name == type.uppercase(Locale.getDefault())) {
                                return AttributeValue.of(false)
                            }
                        } else if (itemId.itemType == "com.almworks.jira.structure:type-planning-task") {
                            // Planning tasks are never linkable.
                            return AttributeValue.of(false)
                        }
                        return AttributeValue.of(true) // for all other item types
                    }

                    // Lets loadValue read the bar type through getDependencyValue.
                    override fun getAttributeDependencies(): Set<AttributeSpec<*>> {
                        return setOf(GanttAttributeSpecs.BAR_TYPE_SPEC) // for memo type, if needed
                    }

                    // Asks the framework not to cache these values.
                    override fun getCachingStrategy(): AttributeCachingStrategy {
                        return AttributeCachingStrategy.SHOULD_NOT
                    }

                    // Accepts every item type, so non-issue items reach loadValue and fall through
                    // to the default true.
                    override fun isItemTypeSupported(itemType: String): Boolean = true
                }
        )
    }
}
