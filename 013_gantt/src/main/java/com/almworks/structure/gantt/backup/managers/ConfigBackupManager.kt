/*
 * Backs up and restores Gantt configuration rows through the shared AO backup base class, and
 * takes one of two restore paths depending on the restore context. On backup, each row's JSON is
 * parsed only to find the boards it refers to, and those board infos travel in the DTO with the
 * unchanged JSON strings. A full restore lets the base class insert the row under its original ID.
 * A partial restore parses the config, remaps its calendar and PI-list IDs through the context,
 * then reuses a matching existing row or creates a new one, recording the old-to-new ID in the
 * context.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.BackupErrorReporter
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.BoardInfo
import com.almworks.structure.gantt.backup.dto.ConfigEntityDto
import com.almworks.structure.gantt.backup.mappers.ConfigCalendarMapper
import com.almworks.structure.gantt.backup.mappers.ConfigPIListMapper
import com.almworks.structure.gantt.backup.xml.ConfigXmlParser
import com.almworks.structure.gantt.config.GanttConfigAO
import com.almworks.structure.gantt.config.GanttConfigBeanProvider
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.error
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.safe.SafeConfigHelper
import net.java.ao.DBParam
import org.slf4j.Logger

class ConfigBackupManager(
        restoreHelper: DBRestoreHelper,
        aoHelper: AOHelper,
        private val configManager: GanttConfigBeanProvider<GanttConfigDto>,
        private val safeConfigHelper: SafeConfigHelper
) : AOBackupManager<GanttConfigAO, Int, ConfigEntityDto>(
        ConfigXmlParser,
        restoreHelper,
        aoHelper
) {
    override val priority: Int = 10040
    override val entityClass: Class<GanttConfigAO> = GanttConfigAO::class.java
    /**
     * Manual handling pairs with toDBParams, which writes the ID column itself on a full restore.
     */
    override val idProcessingType: IdProcessingType = IdProcessingType.MANUAL
    override val rootElementName: String = "configs"

    /**
     * A full restore copies the row as is, while a partial restore goes through ID remapping and
     * matching.
     */
    override fun restoreSingle(dto: ConfigEntityDto, reporter: BackupErrorReporter, ctx: RestoreContext) {
        when(ctx) {
            is RestoreContext.Full -> super.restoreSingle(dto, reporter, ctx)
            is RestoreContext.Partial -> partialRestore(dto, reporter, ctx)
        }
    }

    override fun fromAO(ao: GanttConfigAO): ConfigEntityDto {
        // Board infos can only be gathered with a BackupContext, so the overload without a context
        // is refused.
        throw UnsupportedOperationException("Method fromAO(ao, ctx) should be used instead")
    }

    override fun fromAO(ao: GanttConfigAO, ctx: BackupContext): ConfigEntityDto {
        val dto = with(ao) {
            // The config is parsed only to read board IDs from it; the DTO below keeps the raw
            // JSON strings and not the parsed form.
            configManager.parse(id.toLong(), dataJSON, permissionsJSON)
        }
        // Board IDs for which the context returns no info are dropped by mapNotNull.
        val boardInfos: List<BoardInfo> = getBoardInfos(dto, ctx)
        return with(ao)  {
            ConfigEntityDto(id.toLong(), dataJSON, permissionsJSON, boardInfos)
        }
    }

    /**
     * On a full restore the backup ID is written so the row keeps it; for any other context
     * listOfNotNull leaves ID out.
     */
    override fun toDBParams(dto: ConfigEntityDto, ctx: RestoreContext): List<DBParam> =
            listOfNotNull(
                    (ctx as? RestoreContext.Full)?.let{ DBParam("ID", dto.id.toInt()) },
                    DBParam("C_DATA", dto.data),
                    DBParam("C_PERMISSIONS", dto.permissions)
            )

    /**
     * Only a partial backup narrows the rows, to the context's config IDs; any other context gets
     * a null filter.
     */
    override fun createEntityFilter(ctx: BackupContext): AOLongColumnFilter? =
            (ctx as? BackupContext.Partial)?.let {
                AOLongColumnFilter("ID", it.configIds)
            }

    override fun createEntitySorters(): List<AOHelper.Sort> = listOf(aoHelper.ascending("ID"))

    private fun partialRestore(dto: ConfigEntityDto, reporter: BackupErrorReporter, ctx: RestoreContext.Partial) {
        // A config whose data cannot be parsed has already been reported, and this entry is
        // skipped without recording any mapping.
        val xmlConfig = parseConfig(dto, reporter) ?: return
        // Board infos are resolved into the context before the mappers run, since those mappers
        // take the same context.
        dto.boardInfos.forEach { ctx.resolveBoard(it) }
        val calendarsMappingRes = ConfigCalendarMapper.mapCalendarIds(xmlConfig, ctx)
        if (calendarsMappingRes.hasMissingCalendars) {
            reporter.reportProblem(I18nText("s.gantt.backup.restore.configs.missing.calendars", xmlConfig.name))
        }

        val xmlConfigWithUpdatedCalendars = calendarsMappingRes.config

        // PI lists are mapped on the config whose calendars were already remapped, so both sets of
        // replacements end up in the final config.
        val piListMappingRes = ConfigPIListMapper.mapPIListIds(xmlConfigWithUpdatedCalendars, ctx)
        if (piListMappingRes.hasMissingPIList) {
            reporter.reportProblem(I18nText("s.gantt.backup.restore.configs.missing.piLists", xmlConfig.name))
        }
        if (piListMappingRes.hasMissingBoards) {
            reporter.reportProblem(I18nText("s.gantt.backup.restore.configs.missing.boards", xmlConfig.name))
        }

        val updatedXmlConfig = piListMappingRes.config
        // only an unchanged config can match an existing one
        val unchangedConfig =  if (!calendarsMappingRes.changed && !piListMappingRes.changed) updatedXmlConfig
            else null
        val existingConfig = unchangedConfig?.let { resolve(it) }
        if (existingConfig != null) {
            logger.debug { "Matching existing config found: \"${existingConfig.name}\"" }
            // The existing row was found under the same ID, so the config maps to itself.
            ctx.recordRestoredConfig(dto.id, dto.id)
        } else {
            logger.debug { "No matching existing config found for #${updatedXmlConfig.id}" }
            create(updatedXmlConfig, reporter, ctx)
        }
    }

    private fun getBoardInfos(configDto: GanttConfigDto, ctx: BackupContext) : List<BoardInfo> =
            safeConfigHelper.getBoardIdsFromConfig(configDto).mapNotNull { ctx.getBoardInfo(it) }

    private fun parseConfig(dto: ConfigEntityDto, reporter: BackupErrorReporter): GanttConfigDto? {
        val config = configManager.parse(dto.id, dto.data, dto.permissions)
        if (config.hasDataParseError()) {
            reporter.reportProblem(I18nText("s.gantt.backup.restore.configs.invalid", dto.id))
            logger.error { "Cannot parse config #${dto.id}: ${dto.data ?: "<null>"}" }
            return null
        }
        return config
    }

    /**
     * If creation throws, the problem is reported and no mapping is recorded for this config.
     */
    private fun create(configDto: GanttConfigDto, reporter: BackupErrorReporter, ctx: RestoreContext.Partial) {
        try {
            val aoId = configManager.createConfig(configDto)
            logger.debug { "Created config #${configDto.id} as #$aoId" }
            ctx.recordRestoredConfig(configDto.id, aoId)
        } catch (e: Exception) {
            logger.error("Failed to create config #${configDto.id}", e)
            reporter.reportProblem(I18nText("s.gantt.backup.restore.configs.creation.error", configDto.name, e.message))
        }
    }

    /**
     * Returns the stored config only when a row with the same ID exists, its data parses, and its
     * params and slices are equal to the incoming ones; other fields are not compared. Any
     * exception gives null, so the caller creates a new config.
     */
    private fun resolve(config: GanttConfigDto): GanttConfigDto? {
        return try {
            val ao = aoHelper.get(entityClass, config.id.toInt()) ?: run {
                logger.debug { "No existing config #${config.id} found" }
                return null
            }
            val dbConfig = configManager.parse(config.id, ao.dataJSON, ao.permissionsJSON)
            if (dbConfig.hasDataParseError()) {
                logger.warn { "Existing config #${config.id} is invalid" }
                return null
            }

            dbConfig.takeIf { it.params == config.params && it.slices == config.slices}
        } catch (e: Exception) {
            logger.error("Failed to search for existing calendar ${config.id}", e)
            null
        }
    }

    companion object {
        private val logger: Logger = createLogger()
    }
}
