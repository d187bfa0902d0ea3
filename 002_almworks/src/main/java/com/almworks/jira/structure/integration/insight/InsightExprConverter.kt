/*
 * Turns the values of an Insight object attribute into an expression value, picking a conversion
 * by the attribute's type id and yielding undefined for unlisted types. Each raw value is mapped
 * by that conversion, and the resulting list is wrapped by ExtendedValueExprVisitor.
 */
package com.almworks.jira.structure.integration.insight

import com.almworks.jira.structure.StructureDateTimeService
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.expr.ExprFieldContext
import com.almworks.jira.structure.expr.value.ExprValue
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean.DefaultType
import com.riadalabs.jira.plugins.insight.services.model.ObjectTypeAttributeBean.Type
import org.jsoup.Jsoup
import java.util.Date
import java.util.TimeZone

open class InsightExprConverter(insightIntegrationSupplier: InsightIntegrationSupplier) {
  private val insightIntegration: InsightIntegration

  init {
    // Fetched once at construction and only used to look up status names.
    insightIntegration = insightIntegrationSupplier.get()
  }

  fun convertAttributeValues(attribute: InsightAttribute, ctx: ExprFieldContext): ExprValue {
    return when (attribute.type.typeId) {
      Type.DEFAULT.typeId -> toExprValue(attribute) {
        convertDefaultTypeValue(it, attribute.type.defaultTypeId, ctx)
      }

      Type.REFERENCED_OBJECT.typeId -> toExprValue(attribute) {
        // Referenced object, version and project ids arrive as Int and are widened to Long for the
        // identity.
        CoreIdentities.insightObject((it as Int).toLong())
      }

      Type.USER.typeId -> toExprValue(attribute) { CoreIdentities.user(it as String) }

      Type.GROUP.typeId -> toExprValue(attribute) { CoreIdentities.group(it as String) }

      Type.VERSION.typeId -> toExprValue(attribute) { CoreIdentities.version((it as Int).toLong()) }

      Type.PROJECT.typeId -> toExprValue(attribute) { CoreIdentities.project((it as Int).toLong()) }

      // Status values are ids, resolved to names through the integration.
      Type.STATUS.typeId -> toExprValue(attribute) { insightIntegration.getStatusName(it as Int) as Any }

      else -> ExprValue.undefined()
    }
  }

  private fun convertDefaultTypeValue(value: Any, defaultTypeId: Int, ctx: ExprFieldContext): Any =
    when (defaultTypeId) {
      // Plain dates get the time zone correction from UTC applied to their epoch millis, while
      // DATE_TIME keeps the raw millis.
      DefaultType.DATE.defaultTypeId ->
        shiftedDate(value as Date, ctx.timeZone)

      DefaultType.DATE_TIME.defaultTypeId ->
        (value as Date).time

      //need to strip html tags from textarea values
      DefaultType.TEXTAREA.defaultTypeId ->
        Jsoup.parse(value as String).text()
      else -> value
    }

  private fun shiftedDate(date: Date, timeZone: TimeZone) =
      StructureDateTimeService.getTimestampCorrectionFunctionFromUTC(timeZone).applyAsLong(date.time)

  private fun toExprValue(attribute: InsightAttribute, convert: (Any) -> Any): ExprValue {
    // Every value of the attribute is converted, in order; a value of an unexpected class makes
    // the cast inside convert throw.
    val values = attribute.values.map { value -> convert(value.value) }
    return ExtendedValueExprVisitor.toExprValue(values)
  }
}
