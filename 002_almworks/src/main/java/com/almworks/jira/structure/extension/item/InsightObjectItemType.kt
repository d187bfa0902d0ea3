/*
 * Exposes Insight objects as structure items, and fetches the integration from the supplier on
 * every call for lookups, visibility checks and attribute reads. Formula fields resolve either to
 * the object's label or to a matching attribute, which is converted into an expression value.
 */
package com.almworks.jira.structure.extension.item

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.StructureItemType
import com.almworks.jira.structure.expr.ExprFieldContext
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil
import com.almworks.jira.structure.expr.value.ExprValue
import com.almworks.jira.structure.integration.insight.InsightExprConverter
import com.almworks.jira.structure.integration.insight.InsightIntegrationSupplier
import com.almworks.jira.structure.integration.insight.InsightObject
import com.atlassian.jira.user.ApplicationUser

class InsightObjectItemType(
  private val insightIntegrationSupplier: InsightIntegrationSupplier,
  private val exprConverter: InsightExprConverter)
  : StructureItemType<InsightObject>, ExprEnabledStructureItemType<InsightObject> {

  override fun accessItem(itemId: ItemIdentity): InsightObject? =
    insightIntegrationSupplier.get().getObjectById(itemId.longId)

  override fun isVisible(item: InsightObject, user: ApplicationUser?): Boolean =
    insightIntegrationSupplier.get().isObjectVisible(user, item.id)

  override fun getDisplayText(item: InsightObject): String = item.label

  /**
   * Only the exact string "label" is served from the item; every other name is normalized and
   * looked up among the object's attributes by id.
   */
  override fun getField(itemId: ItemIdentity, item: InsightObject, field: String, ctx: ExprFieldContext): ExprValue =
    if (field == "label") {
      ExprValue.of(item.label)
    } else {
      getObjectAttribute(ExprExecutorUtil.normalizeName(field), itemId.longId, ctx)
    }

  private fun getObjectAttribute(attrName: String, objectId: Long, ctx: ExprFieldContext): ExprValue {
    // The requested name and each attribute name pass through the same normalization, and the
    // first attribute that matches is used.
    val attribute = insightIntegrationSupplier.get().getObjectAttributes(objectId)
      .find { ExprExecutorUtil.normalizeName(it.name) == attrName }
    // A missing attribute yields an undefined value, never null.
    return attribute?.let { exprConverter.convertAttributeValues(it, ctx) } ?: ExprValue.undefined()
  }
}
