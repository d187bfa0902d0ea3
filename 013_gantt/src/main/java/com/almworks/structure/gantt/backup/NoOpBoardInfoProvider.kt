/*
 * Board info provider that finds no board info for any board ID.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.dto.BoardInfo

/**
 * Stub implementation for BoardInfoProvider.
 */
class NoOpBoardInfoProvider : BoardInfoProvider {
    override fun getBoardInfo(boardId: Long): BoardInfo? = null
}
