package com.almworks.jira.structure.integration.insight

import com.atlassian.jira.user.ApplicationUser
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.ItemResolver
import com.almworks.jira.structure.extension.generator.grouper.AbstractIssueFunction
import com.almworks.jira.structure.extension.generator.grouper.InsightObjectIssueFunction
import com.atlassian.jira.issue.fields.CustomField
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean

/**
 * Insight (assets) as the plug-in sees it. The plug-in carries no client of Insight's services, so Insight counts as
 * not installed: its fields are not offered for grouping, and no object is found by key; objects that a field
 * already holds are still read.
 */
class InsightIntegration(private val itemResolver: ItemResolver) {
  /**
   * Always false; every lookup below answers as if Insight were not installed.
   */
  fun isInsightEnabled(): Boolean = false

  /** Groups by the field's objects; Insight fields are not offered for grouping while Insight is not installed ([isInsightEnabled]). */
  fun getIssueFunction(customField: CustomField, emptyGroup: ItemIdentity): AbstractIssueFunction<*> =
    InsightObjectIssueFunction(customField, itemResolver, emptyGroup)

  /**
   * A null bean gives null; the bean's id is widened to a long.
   */
  fun toInsightObject(bean: ObjectBean?): InsightObject? =
    bean?.let { InsightObject(it.id.toLong(), it.objectKey, it.label, it.objectTypeId) }

  /**
   * No object is found by key: always null.
   */
  fun getObjectByKey(key: String): InsightObject? = null

  /** An Insight field's value (its object beans) as objects. */
  fun convertObjectBeans(value: List<*>?): Collection<InsightObject> =
    (value ?: emptyList<Any>()).mapNotNull { toInsightObject(it as? ObjectBean) }

  /** No object is found by id while Insight is not installed ([isInsightEnabled]). */
  fun getObjectById(id: Long): InsightObject? = null

  /**
   * No object counts as visible to any user, a null user included.
   */
  fun isObjectVisible(user: ApplicationUser?, objectId: Long): Boolean = false

  /**
   * No attributes are known: always empty.
   */
  fun getObjectAttributes(objectId: Long): List<InsightAttribute> = emptyList()

  /** The name of an Insight status; none is known while Insight is not installed. */
  fun getStatusName(statusId: Int): String? = null
}
