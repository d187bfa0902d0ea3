/*
 * Backs up and restores gantt bar attribute rows. On export, fromAO copies each stored row into a
 * DTO and converts the item id to its backup form. On restore, toDBParams goes the other way: it
 * converts the item id back, maps the gantt id through the restore context and recomputes the item
 * id hash. Export reads only rows of the context's gantt ids, ordered by gantt id and then by row
 * id.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.DcGanttIdConverter
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.BarAttributesEntityDto
import com.almworks.structure.gantt.backup.xml.BarAttributesXmlParser
import com.almworks.structure.gantt.storage.entity.BarAttributesAO

import net.java.ao.DBParam

import org.apache.commons.codec.digest.DigestUtils

class AttributeBackupManager(restoreHelper: DBRestoreHelper, aoHelper: AOHelper,
		itemTypeRegistry: ItemTypeRegistry) :
		AOBackupManager<BarAttributesAO, Long, BarAttributesEntityDto>(BarAttributesXmlParser, restoreHelper, aoHelper) {

	override val rootElementName: String = "attributes"
	/**
	 * The Baseline manager uses 10070, so the two managers have distinct priorities.
	 */
	override val priority: Int = 10060

	override val entityClass: Class<BarAttributesAO> = BarAttributesAO::class.java
	/**
	 * toDBParams supplies no C_ID column, so a row id is never taken from the backup.
	 */
	override val idProcessingType: IdProcessingType = IdProcessingType.AUTO

	private val conv = DcGanttIdConverter(itemTypeRegistry)

	override fun fromAO(ao: BarAttributesAO): BarAttributesEntityDto {
		return BarAttributesEntityDto(
			ao.ganttId,
			conv.toBackup(ao.itemId),
			ao.manualStart,
			ao.manualFinish,
			ao.milestoneDate,
			ao.estimate,
			ao.fixedDuration,
			ao.type,
			ao.isAutoScheduled,
			ao.maxCapacity,
			ao.levelingPriority,
			ao.sprintId,
			ao.rapidViewId,
			ao.resource,
			ao.attributeFlags
		)
	}

	override fun toDBParams(dto: BarAttributesEntityDto, ctx: RestoreContext): List<DBParam> {
		// The item id is converted once and stored in a variable, so that C_ITEM_ID and
		// C_ITEM_ID_HASH come from the same value. The hash is the SHA-1 hex of the converted id,
		// not of the backup form.
		val itemIdDc = conv.fromBackup(dto.itemId, ctx)
		return listOf(
			DBParam("C_GANTT_ID", ctx.mapGanttId(dto.ganttId)),
			DBParam("C_ITEM_ID", itemIdDc),
			DBParam("C_ITEM_ID_HASH", DigestUtils.sha1Hex(itemIdDc)),
			DBParam("C_MANUAL_START", dto.manualStart),
			DBParam("C_MANUAL_FINISH", dto.manualFinish),
			DBParam("C_DEADLINE", dto.milestoneDate),
			DBParam("C_ESTIMATE", dto.estimate),
			DBParam("C_FIXED_DURATION", dto.fixedDuration),
			DBParam("C_TYPE", dto.type),
			DBParam("C_AUTO_SCHEDULE", dto.isAutoScheduled),
			DBParam("C_MAX_CAPACITY", dto.maxCapacity),
			DBParam("C_LEVELING_PRIORITY", dto.levelingPriority),
			DBParam("C_SPRINT_ID", dto.sprintId),
			DBParam("C_RAPID_VIEW_ID", dto.rapidViewId),
			DBParam("C_RESOURCE", dto.resource),
			DBParam("C_ATTRIBUTE_FLAGS", dto.attributeFlags)
		)
	}

	/**
	 * Sorting by gantt id and then C_ID gives a stable export order, even when a gantt has many
	 * attribute rows.
	 */
	override fun createEntitySorters(): List<AOHelper.Sort> =
		listOf(
			aoHelper.ascending("C_GANTT_ID"),
			aoHelper.ascending("C_ID")
		)

	/**
	 * Only rows whose C_GANTT_ID appears in ctx.ganttIds are exported.
	 */
	override fun createEntityFilter(ctx: BackupContext) = AOLongColumnFilter("C_GANTT_ID", ctx.ganttIds)

}
