/*
 * Forwards usage statistics to a StructureStatisticsRecorder at most once per key within a time
 * window. Each record call checks a Guava cache, keyed by user key or by structure id. The key is
 * written only after the async submit returns without throwing, so a failed attempt is retried on
 * the next call. Entries expire after the configured timeout, which opens the key again. A timeout
 * of zero or less turns that statistic off entirely.
 */
package com.almworks.structure.gantt.statistics

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.statistics.StructureStatisticsRecorder
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.settings.GanttServerDarkFeatures
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import kotlin.math.max

class ThrottlingGanttStatisticsRecorder(
  private val recorder: StructureStatisticsRecorder,
  darkFeatures: GanttServerDarkFeatures
) : GanttStatisticsRecorder {

  private val mauRecordTimeout = darkFeatures.mauStatisticsTimeout()
  private val forestSizeRecordTimeout = darkFeatures.forestSizeStatisticsTimeout()

  /**
   * The max with 1 keeps the expiry positive even when the timeout is zero or negative. That case
   * only arises when recording is off, so the cache is then never used.
   */
  private val activeUserRecorded = CacheBuilder.newBuilder()
      .expireAfterWrite(max(1L, mauRecordTimeout), TimeUnit.MILLISECONDS)
      .build<String, Boolean>()

  private val forestSizeRecorded = CacheBuilder.newBuilder()
      .expireAfterWrite(max(1L, forestSizeRecordTimeout), TimeUnit.MILLISECONDS)
      .build<Long, Boolean>()

  override fun recordActiveUser() {
    if (!isMauEnabled()) return
    val userKey = StructureAuth.getUserKey() ?: return
    if (isUserRecorded(userKey)) return

    try {
      recorder.addUniqueUserCountAsync(ACTIVE_USER_KEY)
      // The user is marked only after the submit succeeds, so a failed submit leaves the user
      // unmarked and it is retried on the next call.
      activeUserRecorded.put(userKey, true)
    } catch (e: Exception) {
      logger.warn("Failed to record active user $userKey", e)
    }
  }

  override fun recordForestSize(structureId: Long, size: Int) {
    if (!isForestSizeEnabled() || isForestSizeRecorded(structureId)) return

    try {
      recorder.addToIntValueDistrAsync(FOREST_SIZE_KEY, size, *FOREST_SIZE_BINS)
      forestSizeRecorded.put(structureId, true)
    } catch (e: Exception) {
      logger.warn("Failed to record forest size for structure #$structureId", e)
    }
  }

  private fun isUserRecorded(userKey: String): Boolean {
    // A failed cache read counts as not recorded, so the statistic may be sent again rather than
    // lost.
    return try {
      activeUserRecorded.getIfPresent(userKey) == true
    } catch (e: Exception) {
      logger.warn("Failed to load cache value for user $userKey", e)
      false
    }
  }

  private fun isForestSizeRecorded(structureId: Long): Boolean {
    return try {
      forestSizeRecorded.getIfPresent(structureId) == true
    } catch (e: Exception) {
      logger.warn("Failed to load cache value for structure #$structureId", e)
      false
    }
  }

  private fun isMauEnabled() = mauRecordTimeout > 0

  private fun isForestSizeEnabled() = forestSizeRecordTimeout > 0

  companion object {
    private val logger = createLogger()

    private const val ACTIVE_USER_KEY = "gantt.activeUser"
    private const val FOREST_SIZE_KEY = "gantt.forestSize"
    private val FOREST_SIZE_BINS = intArrayOf(1000, 2000, 4000, 8000, 16000, 32000, 64000, 128000)
  }
}
