/*
 * Supplies BoardInfo for a board id; the result may be null.
 */
package com.almworks.structure.gantt.backup

import com.almworks.structure.gantt.backup.dto.BoardInfo

interface BoardInfoProvider {
  fun getBoardInfo(boardId: Long): BoardInfo?
}
