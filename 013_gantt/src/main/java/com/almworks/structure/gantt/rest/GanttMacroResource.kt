/*
 * Serves JSON option lists at /ganttmacro for configuring a gantt view. The settings endpoint
 * lists the structures that have a main gantt, plus fixed zoom levels, timeline modes and year
 * start choices. The additionalsettings endpoint takes one structure id and lists the baselines
 * and sandboxes of that structure's main gantt. Every option is a RestEntity key/label pair.
 * Handled failures still return a normal response whose body carries a localized error field, so
 * the client must check that field.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.commons.rest.SkipStructureAccessChecks
import com.almworks.structure.commons.rest.interceptor.InterceptorDynamicBinding
import com.almworks.structure.commons.rest.interceptor.jira9.NoCacheRestInterceptorJ9
import com.almworks.structure.gantt.api.baseline.BaselineManager
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.rest.GanttMacroResource.RestEntity.Companion.create
import com.almworks.structure.gantt.sandbox.SandboxManager
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain
import com.atlassian.plugins.rest.common.security.AnonymousAllowed
import java.time.Month
import java.time.format.TextStyle
import java.util.Collections
import java.util.Locale
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import org.slf4j.Logger

/**
 * Anonymous callers are allowed in. A no-cache interceptor is attached directly, and a second one
 * is bound by class name through InterceptorDynamicBinding.
 */
@Path("/ganttmacro")
@Produces("application/json")
@Consumes("application/json")
@AnonymousAllowed
@AnonymousSiteAccess
@InterceptorChain(NoCacheRestInterceptorJ9::class)
@InterceptorDynamicBinding("com.almworks.structure.commons.rest.interceptor.jira10.NoCacheRestInterceptorJ10")
class GanttMacroResource @Inject constructor(
  private val ganttManager: GanttManager,
  private val structureManager: StructureManager,
  private val baselineManager: BaselineManager,
  private val sandboxManager: SandboxManager,
  helper: StructurePluginHelper
) :
  AbstractResource(helper) {
  val logger by logger()

  /**
   * Every list starts as null and is only filled on success. error() builds an instance where only
   * error is set.
   */
  @XmlRootElement
  class RestSettings {
    companion object {
      fun error(message: String): RestSettings {
        val settings = RestSettings()
        settings.error = message
        return settings
      }
    }

    @XmlElement
    var structures: List<RestEntity>? = null

    @XmlElement
    var zoomLevels: List<RestEntity>? = null

    @XmlElement
    var timelineModes: List<RestEntity>? = null

    @XmlElement
    var yearStartOptions: List<RestEntity>? = null

    @XmlElement
    var error: String? = null
  }

  /**
   * Options that depend on the selected structure: baselines and sandboxes of its main gantt.
   */
  @XmlRootElement
  class AdditionalRestSettings {
    companion object {
      fun error(message: String): AdditionalRestSettings {
        val settings = AdditionalRestSettings()
        settings.error = message
        return settings
      }
    }

    @XmlElement
    var noBaselineOption: RestEntity? = null

    @XmlElement
    var originalScheduleOption: RestEntity? = null

    @XmlElement
    var baselines: List<RestEntity>? = null

    @XmlElement
    var noSandboxOption: RestEntity? = null

    @XmlElement
    var sandboxes: List<RestEntity>? = null

    @XmlElement
    var error: String? = null
  }

  /**
   * Field access lets JAXB read the two read-only vals directly, because the class has no setters
   * or no-arg constructor.
   */
  @XmlRootElement
  @XmlAccessorType(XmlAccessType.FIELD)
  class RestEntity(val key: String, val value: String) {
    companion object {
      /**
       * Numeric ids become strings, so every key the client sees is text; for example, id 42 gives
       * key "42".
       */
      fun create(id: Long, value: String) = RestEntity(id.toString(), value)

      fun create(id: String, value: String) = RestEntity(id, value)
    }
  }

  /**
   * Structures with a main gantt, zoom levels, timeline modes and year start options.
   */
  @GET
  @Path("/settings")
  fun settings(): Response {
    val i18n = myHelper.i18n

    // A user without Structure access gets an ordinary response carrying an error message, not an
    // HTTP error status.
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      return ok(RestSettings.error(i18n.getText("s.gantt.gadget.option.structureNotAvailable")))
    }

    return try {
      val settings = RestSettings()
      settings.structures = getAvailableStructures()
      // Each key is the enum constant's name, and each label comes from an i18n key built from the
      // constant's key property.
      settings.zoomLevels = FixedZoomLevel.values().map { zoomLevel ->
        create(zoomLevel.name, i18n.getText("s.gantt.toolbar.zoom.level.${zoomLevel.key}"))
      }

      settings.timelineModes = TimelineMode.values().map { timelineMode ->
        create(timelineMode.id, i18n.getText("s.gantt.gadget.mode.+${timelineMode.key}+.label"))
      }
      // The fiscal-year option comes first with key "-1". The months follow, keyed by their
      // zero-based ordinal (January is "0", December is "11"), and their names are always English
      // whatever the user's locale.
      settings.yearStartOptions = listOf(create(-1, i18n.getText("s.gantt.export.dialog.year.start.chart.fiscal"))) +
          Month.values().map { month ->
            create(month.ordinal.toLong(), month.getDisplayName(TextStyle.FULL, Locale.ENGLISH))
          }
      ok(settings)
    } catch (e: GanttException) {
      logger.error("Failed to load structures list", e)
      ok(RestSettings.error(i18n.getText("s.gantt.gadget.option.structuresLoadError", e.message)))
    }
  }

  /**
   * Baseline and sandbox options for the main gantt of the given structure.
   */
  @GET
  @Path("/additionalsettings")
  fun additionalSettings(@QueryParam("structureId") structureId: Long?): Response {
    val i18n = myHelper.i18n

    if (!myHelper.isStructureAvailableToCurrentUser()) {
      return ok(AdditionalRestSettings.error(i18n.getText("s.gantt.gadget.option.structureNotAvailable")))
    }

    // A missing structureId gives an object with every field null and no error.
    if (structureId == null) {
      return ok(AdditionalRestSettings())
    }

    // The VIEW check runs before any gantt data is loaded, so the ids of baselines and sandboxes
    // of an unviewable structure are never exposed.
    if (!structureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      return ok(AdditionalRestSettings.error(i18n.getText("s.gantt.gadget.error.unavailable-gantt", structureId)))
    }

    return try {
      val settings = AdditionalRestSettings()

      // If the structure has no main gantt, the response has all option fields null and still no
      // error.
      val ganttId = ganttManager.getMainGantt(structureId).orElse(null)
      if (ganttId != null) {
        // The no-baseline and no-sandbox entries use key "0". The original schedule entry is keyed
        // by the gantt's own id.
        settings.noBaselineOption = create(0, i18n.getText("s.gantt.baseline.dropdown.no-baseline"))
        settings.originalScheduleOption =
          create(ganttId.id, i18n.getText("s.gantt.baseline.dropdown.original-schedule"))
        settings.baselines = baselineManager.getBaselines(ganttId.id).map { baseline ->
          create(baseline.id, baseline.name)
        }
        settings.noSandboxOption = create(0, i18n.getText("s.gantt.sandbox.dropdown.no-sandbox"))
        // A sandbox whose name is null is still listed, under a localized placeholder label.
        settings.sandboxes = sandboxManager.list(ganttId.id).map { sandbox ->
          create(sandbox.id, sandbox.name ?: i18n.getText("s.gantt.sandbox.dropdown.invalid-sandbox"))
        }
      }
      ok(settings)
    } catch (e: GanttException) {
      logger.error("Failed to load additional macro settings", e)
      ok(AdditionalRestSettings.error(i18n.getText("s.gantt.gadget.option.chartDataLoadError", e.message)))
    }
  }

  @GET
  @Path("/ping")
  @SkipStructureAccessChecks
  fun ping() = ok(Collections.singletonMap("ganttInstalled", true))

  /**
   * Only MAIN gantts count. Structures that toRestStructure cannot resolve are dropped by
   * mapNotNull.
   */
  private fun getAvailableStructures() =
    ganttManager.getAllStructureGanttIds().filter { it.type == GanttType.MAIN }.mapNotNull { toRestStructure(it) }

  private fun toRestStructure(gantt: StructureGanttId): RestEntity? =
    try {
      // Looking the structure up with VIEW level throws StructureException when it cannot be
      // returned to this user. The catch turns that into null, so such a structure is silently
      // left out of the list.
      val structure = structureManager.getStructure(gantt.structureId, PermissionLevel.VIEW)
      create(structure.id, structure.name)
    } catch (e: StructureException) {
      null
    }
}
