package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.dto.BoardInfo

/**
 * Stub implementation of BoardResolver. Always resolves board to 0.
 */
class NoOpBoardResolver : BoardResolver {
    /**
     * Every board resolves to 0, whatever its info.
     */
    override fun resolveBoard(boardInfo: BoardInfo): Long = 0
}
