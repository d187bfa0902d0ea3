/*
 * Rewrites the ids that key a resource leveling delays JSON document, for backup and for restore.
 * Both directions go through convertJson. It parses the text into ResourceLevelingDelaysBean,
 * passes the keys of its delays map through the given conversion with replaceKeys, and writes the
 * bean back to JSON. Null or blank input is returned unchanged.
 */
package com.almworks.structure.gantt.backup.id

import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.replaceKeys
import com.almworks.structure.gantt.leveling.ResourceLevelingDelaysBean
import com.almworks.structure.gantt.util.JsonUtil

class LevelingDelayGanttIdConverter(
  private val conv: GanttIdConverter,
) {

  private val mapper = JsonUtil.withUnknownPropertiesMapper()

  fun toBackup(json: String?): String? =
    convertJson(json, conv::toBackup)


  fun fromBackup(json: String?, ctx: RestoreContext): String? =
    convertJsonWithRestoreContext(json, ctx, conv::fromBackup)

  private fun convertJson(
    json: String?,
    conv: (String) -> String,
  ): String? {
    if (json.isNullOrBlank()) return json
    return json
      .let(::parseDto)
      .let { ResourceLevelingDelaysBean(delays = it.delays.replaceKeys(conv)) }
      .let(::formatDto)
  }

  private fun convertJsonWithRestoreContext(
    json: String?,
    ctx: RestoreContext,
    conv: (String, RestoreContext) -> String,
  ): String? {
    // Binds ctx so that the two-argument restore conversion fits the one-argument shape that
    // convertJson expects.
    return convertJson(json) { key -> conv(key, ctx) }
  }

  private fun parseDto(json: String): ResourceLevelingDelaysBean =
    JsonUtil.fromJson(json, ResourceLevelingDelaysBean::class.java, mapper) ?: ResourceLevelingDelaysBean.empty()

  private fun formatDto(bean: ResourceLevelingDelaysBean): String =
    JsonUtil.toJson(bean)
}
