/*
 * Maps a BoardInfo description to a board id as a Long.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.dto.BoardInfo

interface BoardResolver {
  fun resolveBoard(boardInfo: BoardInfo): Long
}
