/*
 * Prepares slice parameters for debug output. toDebugParams works on the map returned by
 * JsonMapUtil.copyParameters. It adds link names through RestSliceDescriptionFactory.withLinkNames
 * when a provider is given, then runs withDebugFieldNames. withDebugFieldNames rewrites each
 * attribute-spec JSON string under GanttConfigKeys.SPEC_KEYS so that it carries the matching
 * field's name under FIELD_NAME_KEY. It changes the map it receives and returns that same map.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.jira.structure.api.util.JsonMapUtil
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.config.LinkNameProvider
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.almworks.structure.gantt.util.JsonUtil
import org.apache.commons.lang3.StringUtils
import java.util.Collections

const val FIELD_NAME_KEY = "fieldName"

fun withDebugFieldNames(issueFieldAttributeRegistry: IssueFieldAttributeRegistry, map: MutableMap<String, Any>): Map<String, Any> {
  GanttConfigKeys.SPEC_KEYS.forEach { key ->
    val specString = map[key] as? String
    if (!StringUtils.isBlank(specString)) {
      val restSpec = JsonUtil.fromJson(specString, RestAttributeSpec::class.java)
      if (restSpec != null) {
        val field = issueFieldAttributeRegistry.getField(GanttAttributeUtils.fromRestSpec(restSpec))
        // A spec with no matching field keeps its original JSON text.
        if (field != null) {
          if (restSpec.params != null) {
            restSpec.params[FIELD_NAME_KEY] = field.name
          } else {
            restSpec.params = Collections.singletonMap(FIELD_NAME_KEY, field.name)
          }
          map[key] = JsonUtil.toJson(restSpec)
        }
      }
    }
  }
  return map
}

fun toDebugParams(params: Map<String, Any>,
                  linkNameProvider: LinkNameProvider?,
                  issueFieldAttributeRegistry: IssueFieldAttributeRegistry?) : Map<String, Any> {
  // With neither source given, the caller's own map is returned unchanged.
  if (linkNameProvider == null && issueFieldAttributeRegistry == null) {
    return params
  }

  val debugParams = JsonMapUtil.copyParameters(params, false, false, false)

  if (linkNameProvider != null) {
    RestSliceDescriptionFactory.withLinkNames(linkNameProvider, debugParams, false)
  }

  if (issueFieldAttributeRegistry != null) {
    withDebugFieldNames(issueFieldAttributeRegistry, debugParams)
  }

  return debugParams
}
