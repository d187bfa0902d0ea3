/*
 * Backs up and restores baseline rows. A snapshot baseline's JSON data can hold gantt ids as keys
 * of its bars and duplicateBars maps. These keys are converted to backup form on export and back
 * on restore, through the same replaceGanttIds path. Jira-based baselines and empty data pass
 * through unchanged. The original row id is written only for a full restore.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.BackupException
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.DcGanttIdConverter
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.BaselineEntityDto
import com.almworks.structure.gantt.backup.id.GanttIdConverterException
import com.almworks.structure.gantt.backup.replaceKeys
import com.almworks.structure.gantt.backup.xml.BaselineXmlParser
import com.almworks.structure.gantt.baseline.BaselineManagerInternal
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto
import com.almworks.structure.gantt.baseline.SnapshotBaselineDataDto
import com.almworks.structure.gantt.storage.entity.BaselineAO

import net.java.ao.DBParam

class BaselineBackupManager(restoreHelper: DBRestoreHelper, aoHelper: AOHelper, itemTypeRegistry: ItemTypeRegistry,
		private val baselineManager: BaselineManagerInternal) :
		AOBackupManager<BaselineAO, Long, BaselineEntityDto>(BaselineXmlParser, restoreHelper, aoHelper) {

	override val rootElementName: String = "baselines"
	override val priority = 10070

	override val entityClass: Class<BaselineAO> = BaselineAO::class.java
	/**
	 * With MANUAL processing, toDBParams writes C_ID itself, but only for RestoreContext.Full.
	 */
	override val idProcessingType: IdProcessingType = IdProcessingType.MANUAL

	private val ganttIdConv = DcGanttIdConverter(itemTypeRegistry)

	override fun fromAO(ao: BaselineAO) =
		BaselineEntityDto(
			id = ao.id,
			ganttId = ao.ganttId,
			name = ao.name,
			timestamp = ao.timestamp,
			creator = ao.creator,
			data = ao.dataJSON
		).replaceGanttIds(ganttIdConv::toBackup)

	override fun toDBParams(dto: BaselineEntityDto, ctx: RestoreContext): List<DBParam> {
		// The ids inside the JSON are converted before any parameter is built. A parse failure or
		// a converter error ends the row with an exception.
		val dcIdsDto = dto.replaceGanttIdsWithRestoreContext(ctx, ganttIdConv::fromBackup)

		// listOfNotNull drops the null entry. A Full context yields 6 parameters, any other
		// context yields 5, and then C_ID is left out.
		return listOfNotNull(
			if (ctx is RestoreContext.Full) DBParam("C_ID", dcIdsDto.id) else null,
			DBParam("C_GANTT_ID", ctx.mapGanttId(dcIdsDto.ganttId)),
			DBParam("C_NAME", dcIdsDto.name),
			DBParam("C_CREATOR", dcIdsDto.creator),
			DBParam("C_TIMESTAMP", dcIdsDto.timestamp),
			DBParam("C_DATA", dcIdsDto.data)
		)
	}

	override fun createEntitySorters(): List<AOHelper.Sort> =
		listOf(
			aoHelper.ascending("C_GANTT_ID"),
			aoHelper.ascending("C_ID")
		)

	override fun createEntityFilter(ctx: BackupContext) = AOLongColumnFilter("C_GANTT_ID", ctx.ganttIds)

	/**
	 * Binds ctx to the two-argument fromBackup so that replaceGanttIds can be shared by export and
	 * restore.
	 */
	@Throws(GanttIdConverterException::class, BackupException::class)
	private fun BaselineEntityDto.replaceGanttIdsWithRestoreContext(ctx: RestoreContext,
			mapper: (String, RestoreContext) -> String): BaselineEntityDto =
		replaceGanttIds { mapper(it, ctx) }

	@Throws(GanttIdConverterException::class, BackupException::class)
	private fun BaselineEntityDto.replaceGanttIds(mapper: (String) -> String): BaselineEntityDto {
		// Null or empty data returns the DTO as is, without parsing.
		val parsedData = if (data.isNullOrEmpty()) {
			return this // nothing to map
		} else {
			// If parse returns null, the baseline cannot be mapped, so a BackupException is thrown
			// that names the baseline's id and name.
			baselineManager.parse(data) ?: throw BackupException(
				I18nText("s.gantt.backup.baseline.parse.error", id, name),
				"Could not parse baseline #$id JSON"
			)
		}
		return when (parsedData) {
			is JiraBasedBaselineDataDto -> this // nothing to map
			is SnapshotBaselineDataDto -> {
				val newData = parsedData.replaceGanttIds(mapper)
				// The re-serialized JSON replaces only data in a copy; id, name, creator and the
				// other fields are kept.
				copy(data = baselineManager.serialize(newData))
			}
		}
	}

	companion object {

		@JvmStatic
		private fun SnapshotBaselineDataDto.replaceGanttIds(mapper: (String) -> String): SnapshotBaselineDataDto {
			// bars and duplicateBars both pass through replaceKeys with the same mapper, so the
			// two maps are converted alike.
			val newBars = bars.replaceKeys(mapper)
			val newDuplicateBars = duplicateBars.replaceKeys(mapper)
			return copy(bars = newBars, duplicateBars = newDuplicateBars)
		}

	}

}
