/*
 * Implements the item type for artificial tasks stored as generic items: expressions can read
 * their name and description, and visibility requires the feature flag, the base type's check and
 * project browse permission. When the "useSample" parameter is set, createItem merges values from
 * a sample item before handing off to the base type. A visible sample artificial task supplies its
 * whole parameter map. A sample issue supplies selected fields as JSON under "storedValues" inside
 * the caller's "params".
 */
package com.almworks.jira.structure.extension.item

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.api.item.generic.GenericItemManager
import com.almworks.jira.structure.api.item.generic.GenericItemService
import com.almworks.jira.structure.api.item.generic.GenericItemType
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.art.ArtificialTaskField
import com.almworks.jira.structure.art.ArtificialTaskFieldValue
import com.almworks.jira.structure.art.LongListValue
import com.almworks.jira.structure.art.StringValue
import com.almworks.jira.structure.art.TextValue
import com.almworks.jira.structure.art.UserValue
import com.almworks.jira.structure.art.storage.ATFieldKey
import com.almworks.jira.structure.art.storage.ArtificialTaskStoredValuesSerializer
import com.almworks.jira.structure.art.storage.atFieldKey
import com.almworks.jira.structure.expr.ExprFieldContext
import com.almworks.jira.structure.expr.value.ExprValue
import com.almworks.jira.structure.expr.value.SpecialExprValue
import com.almworks.jira.structure.rest.v2.isArtificialTaskFeatureEnabled
import com.atlassian.jira.bc.project.ProjectService
import com.atlassian.jira.entity.WithId
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.jira.user.util.UserManager
import com.atlassian.jira.util.ErrorCollection

class ArtificialItemType(
  genericItemService: GenericItemService,
  userManager: UserManager,
  private val genericItemManager: GenericItemManager,
  private val projectService: ProjectService,
  private val helper: StructurePluginHelper,
  private val itemResolver: ItemResolver
) : GenericItemType(genericItemService, genericItemManager, helper), ExprEnabledStructureItemType<GenericItem> {

  /**
   * Built once per instance; it turns the fields copied from an issue into the JSON placed under
   * "storedValues".
   */
  private val serializer = ArtificialTaskStoredValuesSerializer(userManager)

  /**
   * Only "name" and "description" resolve; any other field yields UNDEFINED rather than an error,
   * and the context is not used.
   */
  override fun getField(itemId: ItemIdentity, item: GenericItem, field: String, context: ExprFieldContext?): ExprValue =
    when (field) {
      "name" -> ExprValue.of(item.name)
      "description" -> ExprValue.of(item.description)
      else -> SpecialExprValue.UNDEFINED
    }

  override fun getDisplayText(item: GenericItem): String = item.name

  /**
   * The checks short-circuit left to right, so the project lookup runs only when the feature is on
   * and the base check passes.
   */
  override fun isVisible(item: GenericItem, user: ApplicationUser?): Boolean =
    isArtificialTaskFeatureEnabled() && super.isVisible(item, user) && isArtificialTaskVisible(item)

  override fun createItem(values: MutableMap<String, Any>, errors: ErrorCollection): ItemIdentity? {
    val useSample = StructureUtil.getSingleParameterBoolean(values, "useSample")
    // Without useSample the caller's map passes through unchanged; the sample paths return new
    // maps built with Map plus.
    val updatedValues = if (useSample) fillValuesFromSample(values) else values
    return super.createItem(updatedValues, errors)
  }

  private fun fillValuesFromSample(values: Map<String, Any>): Map<String, Any> {
    // With no sampleItemId there is nothing to copy; sample ids of any other item type also fall
    // through unchanged.
    val sampleItemIdParam = StructureUtil.getSingleParameter(values, "sampleItemId") ?: return values
    val sampleItemId = ItemIdentity.parse(sampleItemIdParam)
    return when (sampleItemId.itemType) {
      "com.almworks.jira.structure:type-issue" -> fillValuesFromSampleIssue(sampleItemId, values)
      "com.almworks.jira.structure:type-artificial" -> fillValuesFromSampleAT(sampleItemId, values)
      else -> values
    }
  }

  private fun fillValuesFromSampleAT(sampleItemId: ItemIdentity, values: Map<String, Any>): Map<String, Any> {
    val item = genericItemManager.getItem(sampleItemId)
    // The sample's parameters replace the caller's whole "params" entry; a missing sample, or one
    // the current user cannot see, is ignored.
    return if (item != null && isVisible(item, StructureAuth.getUser())) values + ("params" to item.parameters) else values
  }

  private fun fillValuesFromSampleIssue(sampleItemId: ItemIdentity, values: Map<String, Any>): Map<String, Any> {
    val sampleIssue = itemResolver.resolveItem(sampleItemId, Issue::class.java)
                        as Issue?
      ?: return values

    val storedValues = serializer.toJson(getCopiedFieldsForNewArtificialTasks(sampleIssue))

    // Unlike the artificial-task path, this merges storedValues into the caller's params; if
    // "params" is absent or does not convert to a map, nothing is attached.
    val updateParams = values["params"]
      ?.let { StructureUtil.toMap(it)?.plus("storedValues" to storedValues) }
    if (updateParams != null) {
      return values + ("params" to updateParams)
    }

    return values
  }

  /**
   * A field the issue lacks maps to null rather than being left out, e.g. an unassigned issue
   * gives ASSIGNEE_ID to null; components with a null id are skipped.
   */
  private fun getCopiedFieldsForNewArtificialTasks(issue: Issue): Map<ATFieldKey, ArtificialTaskFieldValue?> = mapOf(
    ArtificialTaskField.ASSIGNEE_ID.atFieldKey() to issue.assignee?.let { UserValue(it) },
    ArtificialTaskField.PRIORITY_ID.atFieldKey() to issue.priority?.id?.let { StringValue(it) },
    ArtificialTaskField.ENVIRONMENT.atFieldKey() to issue.environment?.let { TextValue(it) },
    ArtificialTaskField.AFFECTED_VERSION_IDS.atFieldKey() to issue.affectedVersions?.ids()?.let { LongListValue(it) },
    ArtificialTaskField.FIX_VERSION_IDS.atFieldKey() to issue.fixVersions?.ids()?.let { LongListValue(it) },
    ArtificialTaskField.COMPONENT_IDS.atFieldKey() to issue.components?.mapNotNull { it.id }?.let { LongListValue(it) }
  )

  // Tasks without a resolvable project stay visible
  private fun isArtificialTaskVisible(item: GenericItem): Boolean {
    val projectId = item.artificialProjectId() ?: return true
    val project = projectService.getProjectById(projectId)?.project ?: return true
    // The permission is checked for the currently authenticated user, not the user passed to
    // isVisible.
    return helper.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, StructureAuth.getUser())
  }

  /**
   * Entities whose id is null are dropped.
   */
  private fun Collection<WithId>.ids(): List<Long> = mapNotNull { it.id }
}
