package com.almworks.structure.gantt.backup

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOLock
import com.almworks.structure.gantt.backup.dto.GanttEntityDto
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.google.common.collect.Maps
import com.google.common.collect.Sets

fun <T> Collection<T>.mapToLongSet(mapper: (T) -> Long): Set<Long> = mapTo(Sets.newHashSetWithExpectedSize(size), mapper)
fun GanttEntityDto.toSGID(): StructureGanttId = StructureGanttId(structureId, id, if (isMain()) GanttType.MAIN else GanttType.SANDBOX,
    originalGanttId, configId, name)

/**
 * Returns the keys whose value equals the key, for example {1=1, 2=3} gives {1}.
 */
fun Map<Long, Long>.findMappedToItself(): Set<Long> = asSequence()
        .filter { (key, value) -> key == value }
        .map { it.value }
        .toHashSet()

/**
 * Executes the given [action] while holding this lock and releases the lock afterwards.
 */
fun <R> AOLock.withLock(action: () -> R): R {
    // The lock is taken outside the try, so a failed lock() never reaches unlock().
    lock()
    try {
        return action()
    } finally {
        unlock()
    }
}

/**
 * Splits [ids][AOLongColumnFilter.ids] into chunks of at most [size] elements and invokes [callback]
 * with a `where` clause matching the filter column against each chunk.
 */
inline fun AOLongColumnFilter.forEachChunk(size: Int = AOHelper.MAX_QUERY_PARAMS, callback: (AOHelper.Where) -> Unit) {
    // 2500 ids with the default size give three clauses of 999, 999 and 502 ids; empty ids give no
    // callback.
    ids.asSequence().chunked(size).forEach { chunk ->
        callback(AOHelper.whereIn(columnName, chunk))
    }
}

inline fun <K, V, R> Map<K, V>.replaceKeys(mapper: (K) -> R): MutableMap<R, V> {
    val destination = Maps.newHashMapWithExpectedSize<R, V>(size)
    // Keys that map to the same value collide, and the last entry iterated wins, so the result can
    // be smaller than this map.
    entries.forEach { (key, value) -> destination[mapper(key)] = value }
    return destination
}
