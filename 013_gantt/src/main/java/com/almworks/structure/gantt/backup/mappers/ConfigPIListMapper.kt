/*
 * Rewrites the PI list and board ids stored in a Gantt config's timeline parameters, using the id
 * maps of a partial restore context. mapPIListIds wraps the params in a Changeable.
 * updateMainParams pulls out the timeline map, and processLine handles the ADDITIONAL, UPPER and
 * BOTTOM lines in turn, sending each to processBoard or processPIList. One PIListMappingContext is
 * shared across those steps and records whether any id lacked a mapping. An id with no mapping is
 * left as it was.
 */
package com.almworks.structure.gantt.backup.mappers

import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.backup.Changeable
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.safe.SAFeLine

object ConfigPIListMapper {

  data class Result(
    val config: GanttConfigDto,
    val changed: Boolean,
    val hasMissingPIList: Boolean,
    val hasMissingBoards: Boolean
  )

  fun mapPIListIds(config: GanttConfigDto, ctx: RestoreContext.Partial): Result {
    val mappingCtx = PIListMappingContext(ctx)
    val result = Changeable.of(config.params)
    result.update(updateMainParams(result.current, mappingCtx))

    /**
     * When no line was remapped, the same config instance is returned and changed is false; the
     * missing flags are reported either way.
     */
    return Result(
      if (result.hasChanges)
        config.copy(params = result.current)
      else
        config,
      result.hasChanges,
      mappingCtx.hasMissingPILists,
      mappingCtx.hasMissingBoards
    )
  }

  private val logger = createLogger(this)

  private fun updateMainParams(params: Map<String, Any?>, ctx: PIListMappingContext): Map<String, Any?> {
    // The cast checks only that the value is a Map, since generic types are erased; a missing or
    // non-map timeline leaves params untouched.
    val timelineParams = params["timeline"] as? Map<String, String> ?: return params
    val result = Changeable.of(timelineParams)

    // Each call receives result.current, so every line sees the rewrites made by the lines before
    // it.
    result.update(processLine(result.current, SAFeLine.ADDITIONAL, ctx))
    result.update(processLine(result.current, SAFeLine.UPPER, ctx))
    result.update(processLine(result.current, SAFeLine.BOTTOM, ctx))

    return if (result.hasChanges)
      params + ("timeline" to result.current)
    else
      params
  }

  private fun processLine(timelineParams: Map<String, String>, safeLine: SAFeLine, ctx: PIListMappingContext): Map<String, String> {
    // "none" counts as no setting. "board" means the id sits under boardKey, and the list key
    // itself keeps "board". Any other value must parse as a Long, or toLong throws.
    val oldPIListIdStr = StructureUtil.getSingleParameter(timelineParams, safeLine.listKey)?.takeIf { it != "none" }
    if (oldPIListIdStr == null) {
      logger.debug { "No ${safeLine.listKey} PI List or board configured" }
      return timelineParams
    }
    if (oldPIListIdStr == "board") {
      val oldBoardId = getBoardId(timelineParams, safeLine.boardKey)
      return processBoard(oldBoardId, ctx, safeLine.boardKey, timelineParams)
    }

    val oldPIListId = oldPIListIdStr.toLong()
    return processPIList(oldPIListId, ctx, safeLine.listKey, timelineParams)
  }

  private fun getBoardId(timelineParams: Map<String, String>, boardKey: String): Long {
    // A missing or non-numeric board id yields 0, which processBoard treats as no board
    // configured.
    return StructureUtil.getSingleParameter(timelineParams, boardKey)?.toLongOrNull() ?: 0
  }

  private fun processBoard(boardId: Long, ctx: PIListMappingContext, boardKey: String, timelineParams: Map<String, String>): Map<String, String> {
    if (boardId == 0L) {
      logger.debug { "No $boardKey board configured" }
      return timelineParams
    }
    // Example: if board 5 is mapped to 12, boardKey becomes "12"; if it is mapped to 5, the params
    // are returned unchanged.
    val newBoardId = ctx.boardsMapping[boardId]

    when {

      // A mapping to 0 counts as missing, just like no entry: the old id stays and the flag is set
      // for the caller.
      newBoardId == null || newBoardId == 0L -> {
        logger.warn { "No $boardKey board mapping found for #$boardId" }
        ctx.hasMissingBoards = true
        return timelineParams
      }

      newBoardId == boardId -> {
        logger.debug { "$boardKey boardId #$boardId is not changed" }
        return timelineParams
      }

      else -> return timelineParams + (boardKey to newBoardId.toString())
    }
  }

  private fun processPIList(oldPIListId: Long, ctx: PIListMappingContext, piListKey: String, timelineParams: Map<String, String>): Map<String, String> {
    val newPIListId = ctx.piListMapping[oldPIListId]

    when {

      // Same rules as for boards: null or 0 flags a missing PI list, an equal id is kept, and any
      // other id replaces the value under piListKey.
      newPIListId == null || newPIListId == 0L -> {
        logger.warn { "No $piListKey PI List mapping found for #$oldPIListId" }
        ctx.hasMissingPILists = true
        return timelineParams
      }

      newPIListId == oldPIListId -> {
        logger.debug { "$piListKey PI List #$oldPIListId is not changed" }
        return timelineParams
      }

      else -> {
        return timelineParams + (piListKey to newPIListId.toString())
      }
    }
  }


  /**
   * Holds the two id maps and flags that stay set once any line misses a mapping; mapPIListIds
   * creates a fresh instance on each call.
   */
  private class PIListMappingContext(ctx: RestoreContext.Partial) {
    val piListMapping: Map<Long, Long> = ctx.piLists
    val boardsMapping: Map<Long, Long> = ctx.boards

    var hasMissingPILists = false
    var hasMissingBoards = false
  }

}
