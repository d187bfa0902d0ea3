/*
 * Exposes Gantt chart operations through the public chart API by delegating storage work to
 * GanttManager and converting each stored Gantt into a GanttChart. Every single-chart operation
 * first checks the current user's access to the chart's structure through StructureManager. Edits
 * require ADMIN by default, and reads require VIEW. GanttException from the delegate is rewrapped
 * as GanttChartException carrying its localized message. The list methods drop charts the user
 * cannot view instead of failing.
 */
package com.almworks.structure.gantt.api.gantt

import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.gantt.config.AOGanttConfigBeanManager
import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.localizedMessage
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.SprintsAndVersionsSettings
import com.almworks.structure.gantt.gantt.getMainGanttById
import com.almworks.structure.gantt.util.getOrNull
import java.time.LocalDate

class GanttChartManagerAdapter(private val delegate: GanttManager,
                               override val configManager: AOGanttConfigBeanManager,
                               override val structureManager: StructureManager,
                               override val i18nProvider: I18nProvider,
                               override val zoneProvider: ZoneProvider) : GanttChartManager, ConfigManagerAware {
    /**
     * Returns null when no main Gantt has this id, and throws a permission error when the user
     * lacks VIEW on its structure.
     */
    override fun getGanttChart(ganttId: Long): GanttChart? {
        try {
            val gantt = delegate.getMainGanttById(ganttId) ?: return null
            val structureId = gantt.structureId
            checkStructure(structureId, i18nProvider.forCurrentUser().getText("s.gantt.public.api.gantt-chart.error.forbidden.view", ganttId), PermissionLevel.VIEW)
            return toGanttChart(gantt)
        } catch (ex: GanttException) {
            throw GanttChartException(ex.localizedMessage(), ex)
        }
    }

    /**
     * For example, config ids 3, 7 and 12 select 3. An empty config list fails immediately.
     */
    override fun createGanttChart(structureId: Long, startDate: LocalDate): GanttChart {
        // The configuration with the lowest id is treated as the default one
        val mostOldConfigId = configManager.getGanttConfigBeans()
                .minByOrNull { it.id }?.id
                ?: throw GanttChartException("Can't find default configuration, please make sure you have at least one configuration")

        // The id-based overload with a null name performs the permission and config checks and
        // wraps any GanttException.
        return createGanttChart(structureId, mostOldConfigId, startDate, null)
    }

    override fun createGanttChart(structureId: Long, configName: String, startDate: LocalDate, name: String?): GanttChart {
        try {
            val config = configManager.getConfigBean(configName)
            // getConfigBean returns an Optional. A missing name becomes a GanttChartException that
            // quotes the requested name.
            return config.map { c -> createGanttChart(structureId, c.id, startDate, name) }.orElseThrow { GanttChartException("Config with name \"" + configName + "\" doesn't exist") }
        } catch (ex: GanttException) {
            throw GanttChartException(ex.localizedMessage(), ex)
        }

    }

    override fun createGanttChart(structureId: Long, configId: Long, startDate: LocalDate, name: String?): GanttChart {
        try {
            // Uses the default ADMIN level, so creating a chart needs edit rights on the structure
            // before the config is validated.
            checkStructure(structureId, i18nProvider.forCurrentUser().getText("s.gantt.settings.forbidden.edit", structureId))
            checkConfig(configId)

            // The new Gantt records the current time in milliseconds and starts with default
            // sprint and version settings.
            val gantt = Gantt(
                    -1,
                    structureId,
                    name,
                    System.currentTimeMillis(),
                    configId,
                    startDate,
                    null,
                    SprintsAndVersionsSettings.defaultSettings(false),
                    true)
            // Converts what create returns rather than the local object, so the returned chart
            // reflects the created record.
            return toGanttChart(delegate.create(gantt))
        } catch (ex: GanttException) {
            throw GanttChartException(ex.localizedMessage(), ex)
        }

    }

    override fun getUpdateBuilder(ganttId: Long): GanttChartUpdateBuilder {
        // The lambda gives the builder the same ADMIN structure check used here, so updates follow
        // the edit permission rule.
        return GanttChartChartUpdateBuilderImpl(ganttId, this.delegate, this) { structureId: Long, message: String ->
            checkStructure(structureId, message)
        }
    }

    override fun removeGanttChart(ganttId: Long) {
        try {
            // A missing chart raises GanttChartNotFoundException, which is itself rewrapped by the
            // catch below.
            val gantt = delegate.getMainGanttById(ganttId)
                    ?: throw GanttChartNotFoundException(ganttId, i18nProvider.forCurrentUser())

            val structureId = gantt.structureId
            checkStructure(structureId, i18nProvider.forCurrentUser().getText("s.gantt.public.api.gantt-chart.error.forbidden.edit", ganttId))

            // Deletion happens only after the ADMIN check on the chart's structure passes.
            delegate.delete(gantt)
        } catch (ex: GanttException) {
            throw GanttChartException(ex.localizedMessage(), ex)
        }

    }

    override fun getAllGanttCharts(): List<GanttChart> {
        // Filtering before mapping means only charts the user can VIEW are converted and returned.
        return delegate.getAllMainGantts().filter { gantt -> this.isAccessible(gantt) }.map { gantt -> toGanttChart(gantt) }
    }

    override fun getGanttChartsByName(name: String): List<GanttChart> {
        return delegate.getGanttsByName(name).filter { gantt -> this.isAccessible(gantt) }.map { gantt -> toGanttChart(gantt) }
    }

    override fun getGanttChartByStructureId(structureId: Long): GanttChart? {
        try {
            // The VIEW check runs before the lookup, so an unauthorized user gets a permission
            // error even when no chart exists.
            checkStructure(structureId, i18nProvider.forCurrentUser().getText("s.gantt.settings.forbidden.view", structureId), PermissionLevel.VIEW)

            // getOrNull converts the main Gantt when present and yields null otherwise.
            return delegate.getMainGantt(structureId).getOrNull { obj: Gantt -> toGanttChart(obj) }
        } catch (ex: GanttException) {
            throw GanttChartException(ex.localizedMessage(), ex)
        }

    }

    private fun isAccessible(gantt: Gantt): Boolean {
        return structureManager.isAccessible(gantt.structureId, PermissionLevel.VIEW)
    }

    /**
     * Defaults to ADMIN. Read paths pass VIEW explicitly.
     */
    private fun checkStructure(structureId: Long, message: String, permissionLevel: PermissionLevel = PermissionLevel.ADMIN) {
        if (!structureManager.isAccessible(structureId, permissionLevel)) {
            throw PermissionGanttChartException(message)
        }
    }
}
