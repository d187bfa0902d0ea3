/*
 * Adapts Insight object custom fields to the generic multi-value effect provider, with each value
 * identified by its string key. The base class calls back here to parse keys, read current values
 * from an issue and convert between keys, objects and text. The companion builds stored effects
 * under this provider's module key.
 */
package com.almworks.jira.structure.effectprovider.multivalue

import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.effectprovider.EffectProviderHelper
import com.almworks.jira.structure.effectprovider.MultiValueEffectProvider
import com.almworks.jira.structure.effectprovider.ResolvedParameters
import com.almworks.jira.structure.integration.insight.InsightIntegrationSupplier
import com.almworks.jira.structure.integration.insight.InsightObject
import com.almworks.jira.structure.integration.insight.InsightUtils
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.issue.fields.CustomField
import com.riadalabs.jira.plugins.insight.services.model.ObjectBean

class InsightObjectEffectProvider(
  private val insightIntegrationSupplier: InsightIntegrationSupplier,
  providerHelper: EffectProviderHelper
) : MultiValueEffectProvider<String, InsightObject>(
  providerHelper,
  providerHelper.customField(InsightUtils.getEffectSupportingFieldTypes()),
  "s.ext.effect.error.no-insight-object"
) {

  /**
   * Keys come from a parameter that may hold several values.
   */
  override fun parseKeys(parameters: Map<String, Any>, key: String): List<String> =
    StructureUtil.getMultiParameter(parameters, key)

  /**
   * Throws if the custom field cannot be resolved. A null field value counts as empty. Elements
   * that are not ObjectBean reach toInsightObject as null, and any null result is dropped.
   */
  override fun getIssueValue(issue: Issue, rp: ResolvedParameters): Collection<InsightObject> =
    (myFieldTypeDescriptor.resolveCustomField(rp)!!
      .getValue(issue) as List<*>? ?: emptyList<Any>())
      .mapNotNull { insightIntegrationSupplier.get().toInsightObject(it as? ObjectBean) }

  /**
   * No extra checks: any change passes validation.
   */
  override fun validate(issue: Issue, newValues: Collection<InsightObject>, oldValues: Collection<InsightObject>, rp: ResolvedParameters): I18nText? = null

  override fun describeUnknownValue(key: String): String =
    StructureUtil.getTextInCurrentUserLocale("s.ext.effect.multi.field.insight-object", key)

  override fun valueToString(value: InsightObject): String = value.label

  override fun valueToKey(value: InsightObject): String = value.key

  override fun keyToValue(key: String): InsightObject? =
    insightIntegrationSupplier.get().getObjectByKey(key)

  companion object {
    const val MODULE_KEY = "com.almworks.jira.structure:insight-object-custom-field-effect-provider"

    // Null values give an empty "set" list. Duplicate keys are removed in first-seen order, so
    // objects keyed A, B, A store [A, B].
    fun setEffect(issue: Issue, customField: CustomField, values: Collection<InsightObject>?): StoredEffect = StoredEffect.builder(MODULE_KEY)
      .setParameter("customField", customField.id)
      .setParameter("issue", issue.id)
      .setParameter("set", values?.map { it.key }?.distinct() ?: emptyList<String>())
      .build()

    // Null objects become null keys, so either end of the move may be empty.
    fun moveEffect(issue: Issue, customField: CustomField, from: InsightObject?, to: InsightObject?): StoredEffect =
      moveEffect(MODULE_KEY, issue, customField, from?.key, to?.key)
  }
}
