/*
 * Maps a board from a backup to a board on this instance and describes boards by id, name and
 * sorted project keys. getBoardInfo queries the agile integration as the current user and caches
 * the result, including misses. resolveBoard first checks whether the same id still describes an
 * equal board; otherwise it scans every visible board for one with the same name and projects.
 * Both caches live for the lifetime of the instance and are never cleared.
 */
package com.almworks.structure.gantt.backup

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.backup.dto.BoardInfo
import java.util.Optional

class BoardResolverImpl(private val jiraAgile: GreenHopperIntegration): BoardResolver, BoardInfoProvider {

    private val mappingCache = mutableMapOf<Long, Long>()
    /**
     * Values are wrapped in Optional because computeIfAbsent stores nothing when the mapping
     * function returns null, so a missing board would otherwise be looked up again on every call.
     */
    private val boardInfoCache = mutableMapOf<Long, Optional<BoardInfo>>()

    override fun getBoardInfo(boardId: Long): BoardInfo? =
        boardInfoCache.computeIfAbsent(boardId) { Optional.ofNullable(getBoardInfo0(it)) }.orElse(null)

    override fun resolveBoard(boardInfo: BoardInfo): Long {
        return mappingCache.computeIfAbsent(boardInfo.id) { resolve0(boardInfo) }
    }

    private fun getBoardInfo0(boardId: Long): BoardInfo? {
        val name = jiraAgile.getRapidViewName(StructureAuth.getUser(), boardId) ?: return null
        val projects = getProjectsString(boardId)
        return BoardInfo(boardId, name, projects)
    }

    private fun getProjectsString(boardId: Long): String {
        val projects = jiraAgile.findProjectsByRapidView(StructureAuth.getUser(), boardId)
        // Keys are sorted so the same set of projects always yields the same string, for example
        // "B,A" and "A,B" both become "A,B", which lets resolve0 compare them as plain strings.
        return projects.map { it.key }.sorted().joinToString(",")
    }

    private fun resolve0(boardInfo: BoardInfo): Long {
        val boardId = boardInfo.id
        val user = StructureAuth.getUser()
        val existingBoardInfo = getBoardInfo(boardId)
        if (existingBoardInfo != null && existingBoardInfo == boardInfo) {
            return boardId
        }
        // Each candidate board goes through getBoardInfo, so the scan also fills boardInfoCache,
        // and the first match in iteration order wins.
        jiraAgile.getRapidViews(user).forEach {
            val existingBoard = getBoardInfo(it.id)
            if (existingBoard != null && existingBoard.name == boardInfo.name &&
                existingBoard.projects == boardInfo.projects) {
                return it.id
            }
        }
        // 0 means no matching board was found, and this result is cached like any other.
        return 0L
    }
}
