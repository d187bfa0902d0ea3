/*
 * Holds one Insight attribute's id, name, type ids and its list of raw values.
 */
package com.almworks.jira.structure.integration.insight

data class InsightAttribute(
  val id: Long,
  val name: String,
  val type: InsightAttributeType,
  val values: List<InsightAttributeValue>
) {
  class InsightAttributeType(val typeId: Int, val defaultTypeId: Int)

  class InsightAttributeValue(val id: Long, val value: Any)
}
