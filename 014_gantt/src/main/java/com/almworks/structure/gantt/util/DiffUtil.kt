/*
 * Computes differences between two snapshots of fix versions and of per-board sprint lists,
 * matching elements by id. A version diff splits into added, removed and changed versions. A board
 * diff reports boards present in both snapshots whose sprint lists differ in length, in order, or
 * in any compared sprint field. The LongObjMap overload copies both maps into standard maps and
 * reuses the Map version.
 */
package com.almworks.structure.gantt.util

import com.almworks.integers.LongArray
import com.almworks.integers.LongObjMap
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.gantt.FixVersion

fun calculateVersionsDiff(previous: Set<FixVersion>,
                                  versions: Set<FixVersion>): VersionsDiff = with(previous.associateBy { it.id }) {
    val currentVersionsMap = versions.associateBy { it.id }
    // Ids only in the current map count as added, and ids only in the previous map count as
    // removed; e.g. previous ids {1,2} and current ids {2,3} give added {3} and removed {1}.
    val addedVersions = (currentVersionsMap - keys).values.toSet()
    val removedVersions = (this - currentVersionsMap.keys).values.toSet()
    VersionsDiff(addedVersions, removedVersions, findChangedVersions(this, currentVersionsMap))
}

fun findChangedBoards(previousSprints: Map<Long, List<Sprint>>, currentSprints: Map<Long, List<Sprint>>): Set<Long> {
    val result = HashSet<Long>()
    for ((boardId, current) in currentSprints) {
        // Boards missing from the previous snapshot are skipped, so a newly appearing board is
        // never reported as changed.
        val prev = previousSprints[boardId] ?: continue
        // equal with order
        if (current.size != prev.size || prev.indices.any { !sprintsEqual(prev[it], current[it]) }) {
            result.add(boardId)
        }
    }
    return result
}

fun findChangedBoards(previousSprints: LongObjMap<List<Sprint>>, currentSprints: LongObjMap<List<Sprint>>): LongSet {
    val changedBoards = findChangedBoards(
            previousSprints.toMap(),
            currentSprints.toMap()
    )
    return LongOpenHashSet.createFrom(LongArray.create(changedBoards))
}

fun findChangedVersions(previousVersions: Map<Long, FixVersion>, currentVersions: Map<Long, FixVersion>): Set<FixVersion> {
    val result = ArrayList<FixVersion>()
    for ((versionId, previous) in previousVersions) {
        currentVersions[versionId]?.let {
            // FixVersion equality decides a change, and the current instance is the one reported.
            if (previous != it) {
                result.add(it)
            }
        }
    }
    return result.toSet()
}

private fun sprintsEqual(s1: Sprint, s2: Sprint) =
        s1.sprintId == s2.sprintId && s1.name == s2.name && s1.state == s2.state &&
                s1.startDate == s2.startDate && s1.endDate == s2.endDate

private fun <T> LongObjMap<T>.toMap(): Map<Long, T> {
    val res = HashMap<Long, T>(size())
    forEach {
        res[it.left()] = it.right()
    }
    return res
}
