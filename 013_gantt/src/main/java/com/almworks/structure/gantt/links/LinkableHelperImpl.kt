/*
 * Decides whether a dependency between two structure rows may be edited. It returns a failure with
 * a localized message for the first problem it finds, or success otherwise. The checks run in a
 * fixed order: a zero source row, a zero target row, then the LINKABLE attribute of both rows.
 * Because of this order, the attribute service is only queried when both rows are non-zero. Only
 * the permission failure carries a specific error type, PERMISSION_DENIED_EDIT_LINK.
 */
package com.almworks.structure.gantt.links

import com.almworks.integers.LongArray
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.attributes.LinkableAttributeProvider
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import org.slf4j.Logger

class LinkableHelperImpl(private val myAttributeService: StructureAttributeService) : LinkableHelper {
    private val logger: Logger = createLogger(this)

    override suspend fun checkDependency(structureId: Long, sourceRow: Long, targetRow: Long): Result<Unit> {
        when {
            // Row id 0 means there is no row at that end of the dependency.
            sourceRow == 0L -> {
                debug(logger) { "Empty dependency source: structureId: $structureId" }
                return Result.fail<Unit>(StructureUtil.getTextInCurrentUserLocale("s.gantt.update.dependency.empty.source"))
            }
            targetRow == 0L -> {
                debug(logger) { "Empty dependency target: structureId: $structureId" }
                return Result.fail<Unit>(StructureUtil.getTextInCurrentUserLocale("s.gantt.update.dependency.empty.target"))
            }
            // Reached only when both rows are non-zero.
            !canModifyLink(structureId, sourceRow, targetRow) -> {
                debug(logger) { """No permission to change issue links: structureId: $structureId""" }
                return Result.fail<Unit>(Result.ErrorType.PERMISSION_DENIED_EDIT_LINK, StructureUtil.getTextInCurrentUserLocale("s.gantt.update.permissions.denied.link-edit"))
            }
        }
        return Result.success(Unit)
    }

    /**
     * Loads LINKABLE for both rows in one call, on the structure's forest spec.
     */
    private fun canModifyLink(structureId: Long, sourceRow: Long, targetRow: Long): Boolean {
        val values = myAttributeService.getAttributeValues(ForestSpec.structure(structureId),
            LongArray.create(sourceRow, targetRow),setOf(LinkableAttributeProvider.LINKABLE))
        // Only an explicit false denies the edit. A null or missing value counts as allowed, so if
        // the source is true and the target has no value, the result is true.
        return values[sourceRow, LinkableAttributeProvider.LINKABLE] != false && values[targetRow, LinkableAttributeProvider.LINKABLE] != false
    }
}
