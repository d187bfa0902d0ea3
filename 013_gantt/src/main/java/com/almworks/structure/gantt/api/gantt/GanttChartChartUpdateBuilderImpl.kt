/*
 * Collects optional name, start date and config changes for one gantt and applies them in update.
 * The setters only record values and return the builder for chaining. Nothing is checked until
 * update runs. update loads the main gantt, checks edit rights on its structure through the
 * supplied callback, resolves a config name to an id, validates the config, and saves a copy with
 * only the set fields replaced. Config access and chart conversion come from the delegated
 * ConfigManagerAware.
 */
package com.almworks.structure.gantt.api.gantt

import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.localizedMessage
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.getMainGanttById
import java.time.LocalDate

class GanttChartChartUpdateBuilderImpl(
    private val ganttId: Long,
    private val delegate: GanttManager,
    ganttConfigManagerAware: ConfigManagerAware,
    private val checkStructure: (structureId: Long, allowEditError: String) -> Unit,
) : GanttChartUpdateBuilder,
    ConfigManagerAware by ganttConfigManagerAware {
    /**
     * A null field means "unchanged": update keeps the stored value for every field that is still
     * null.
     */
    private var newName: String? = null
    private var newStart: LocalDate? = null
    private var newConfigId: Long? = null
    private var newConfigName: String? = null

    override fun setName(name: String): GanttChartUpdateBuilder {
        newName = name
        return this
    }

    override fun setProjectStart(projectStart: LocalDate): GanttChartUpdateBuilder {
        newStart = projectStart
        return this
    }

    override fun setConfigId(configId: Long): GanttChartUpdateBuilder {
        newConfigId = configId
        return this
    }

    override fun setConfigByName(name: String): GanttChartUpdateBuilder {
        newConfigName = name
        return this
    }

    override fun update(): GanttChart {
        val gantt = delegate.getMainGanttById(ganttId)
            ?: throw GanttChartNotFoundException(ganttId, i18nProvider.forCurrentUser())

        // The callback receives the localized edit-forbidden text to report. It runs before any
        // config argument is examined.
        checkStructure(
            gantt.structureId,
            i18nProvider.forCurrentUser()
                .getText("s.gantt.public.api.gantt-chart.error.forbidden.edit", ganttId),
        )

        // a config may be given either by id or by name, not both
        if (newConfigId != null && newConfigName != null) {
            throw GanttChartException(
                i18nProvider.forCurrentUser()
                    .getText("s.gantt.public.api.gantt-chart.error.name-or-config-id"),
            )
        }
        // The name is turned into an id here so that the checkConfig call below validates it. For
        // example, setConfigByName("Plan") with an existing config named Plan sets newConfigId to
        // that config's id.
        newConfigName?.let { configName ->
            val config = try {
                configManager.getConfigBean(configName)
            } catch (e: GanttException) {
                throw GanttChartException(e.localizedMessage())
            }
            if (config.isPresent) {
                newConfigId = config.get().id
            } else {
                throw GanttChartException("Config with name \"$configName\" doesn't exist")
            }
        }

        // This runs for both an explicit id and a resolved name. Lookup failures surface as
        // GanttChartException or PermissionGanttChartException.
        newConfigId?.let { checkConfig(it) }

        // The id, structure, creation time, deadline, sprint and version settings, and email flag
        // are always copied unchanged from the stored gantt.
        val update = Gantt(
            gantt.id,
            gantt.structureId,
            newName ?: gantt.name,
            gantt.createdAt,
            newConfigId ?: gantt.configId,
            newStart ?: gantt.startDate,
            gantt.deadline,
            gantt.sprintsAndVersionsSettings,
            gantt.isEmailNotificationEnabled,
        )

        // Converts the result returned by the manager, not the locally built copy.
        return toGanttChart(delegate.update(update))
    }
}
