/*
 * Mixin interface that gives config lookups and converts a stored Gantt into the public GanttChart
 * view, using four services the implementer must provide. toGanttChart gets the config name from
 * configName and passes a creator fallback based on the structure owner. checkConfig turns
 * config-manager failures into public-API exceptions, so callers handle only GanttChartException
 * and PermissionGanttChartException.
 */
package com.almworks.structure.gantt.api.gantt

import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.config.AOGanttConfigBeanManager
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.exception.Gantt403Exception
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.localizedMessage
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.rest.data.config.GanttPermissionLevel

interface ConfigManagerAware {
    val configManager: AOGanttConfigBeanManager

    val i18nProvider: I18nProvider

    val zoneProvider: ZoneProvider

    val structureManager: StructureManager

    fun toGanttChart(gantt: Gantt): GanttChart {
        // GanttChartImpl.of calls this lambda only when gantt.creator is null. If the owner key is
        // also null, the creator becomes the literal "Unknown".
        return GanttChartImpl.of(gantt, configName(gantt.configId), zoneProvider) {
            GanttUtils.getStructureOwnerKey(structureManager, gantt.structureId) ?: "Unknown"
        }
    }

    fun configName(configId: Long): String {
        // The lookup uses VIEW permission. An empty Optional returns the localized unavailable
        // text instead of throwing. orElse evaluates that text even when a config is present.
        val configBeanAsOptional = configManager.getConfigBeanAsOptional(configId, GanttPermissionLevel.VIEW)
        return configBeanAsOptional
            .map(GanttConfigDto::name)
            .orElse(i18nProvider.forCurrentUser().getText("s.gantt.config.unavailable"))
    }

    fun checkConfig(configId: Long) {
        // Only failure matters here: a normal return means the config lookup succeeded. The 404
        // and 403 cases are checked before the broader GanttException and Exception branches.
        try {
            configManager.getConfigBean(configId)
            return
        } catch (e: Gantt404Exception) {
            throw GanttChartException("Config not found, configId: $configId")
        } catch (e: Gantt403Exception) {
            throw PermissionGanttChartException(e.localizedMessage())
        } catch (e: GanttException) {
            throw GanttChartException(e.localizedMessage(), e)
        } catch (e: Exception) {
            throw GanttChartException(e.localizedMessage, e)
        }
    }
}
