/*
 * Reads Gantt settings and feature switches from dark-feature properties, falling back to built-in
 * defaults, and writes a few of them back through the application properties. Most getters read
 * the property on every call and convert units, such as seconds or years to milliseconds, or a
 * ratio to a thread count. The set of structures excluded from scheduling is stored as a
 * comma-separated string. A parsed copy is reused while that string is unchanged, and toggles go
 * through a write lock so each read-modify-write runs alone. The feature watcher snapshots every
 * feature's state and reports when any of them has flipped.
 */
package com.almworks.structure.gantt.settings

import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.darkfeature.DarkFeatures
import com.almworks.jira.structure.api.util.StructureUtil
import com.atlassian.jira.config.properties.ApplicationProperties
import org.apache.commons.lang3.StringUtils
import java.time.Duration
import java.util.EnumMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

const val PREFIX = "structure.gantt.settings"
const val FEATURE_PREFIX = "structure.gantt.features"
//
// Scheduling
//
const val KEY_SCHEDULING_TIME_LIMIT = PREFIX + ".schedulingTimeLimit"
const val KEY_EXCLUDED_FROM_SCHEDULING = PREFIX + ".excludedFromScheduling"
//
// Leveling
//
const val LEVELING_PREFIX = PREFIX + ".leveling"
const val KEY_LEVELING_MAX_COUNT_OF_PRESERVED_DECISIONS = LEVELING_PREFIX + ".maxCountOfPreservedDecisions"
const val KEY_LEVELING_PERCENTAGES_OF_PRESERVED_DECISIONS = LEVELING_PREFIX + ".percentagesOfPreservedDecisions"
const val KEY_LEVELING_PROGRESS_REPORTING_PERIOD = LEVELING_PREFIX + ".progressReporting.period"
const val KEY_LEVELING_AUDIT_SIZE = LEVELING_PREFIX + ".auditSize"
const val KEY_LEVELING_REQUIRE_CONTROL = LEVELING_PREFIX + ".requireControl"
const val KEY_LEVELING_RECALCULATE_GANTT_CHART = LEVELING_PREFIX + ".recalculateGanttChart"
const val KEY_LEVELING_THREAD_POOL_SIZE_FACTOR = LEVELING_PREFIX + ".threadPoolSizeFactor"
const val KEY_LEVELING_TASK_LIMIT = LEVELING_PREFIX + ".taskLimit"
/**
 * This key is spelled out in full rather than built from LEVELING_PREFIX, so changing that prefix
 * does not move it.
 */
const val KEY_LEVELING_MAX_ITERATIONS = "com.almworks.structure.gantt.leveling.maxIterations"
const val KEY_MAX_CUSTOM_ESTIMATE = PREFIX + ".maxCustomEstimateYears"
const val KEY_MAX_RECENT_BASELINES = PREFIX + ".maxRecentBaselines"
const val KEY_MAX_RECENT_SANDBOXES = PREFIX + ".maxRecentSandboxes"
const val KEY_DURATION_STRING_FORMAT = "$PREFIX.durationStringFormat"
const val KEY_UPDATE_TIMEOUT = "$PREFIX.updateTimeLimit"
const val USE_OFBIZ_LINK_EXTRACTOR = "$PREFIX.useOfBizLinkExtractor"
const val UPDATE_AUDIT_SIZE = "$PREFIX.updateAuditSize"
const val KEY_SANDBOX_HISTORY_LOG_PAGE_SIZE = "$PREFIX.sandboxHistoryLogPageSize"
/**
 * Built on FEATURE_PREFIX, the same namespace isEnabled uses for GanttFeature keys.
 */
const val KEY_DO_NOT_CALCULATE_GANTT_IN_ATTRIBUTE_THREADS = "$FEATURE_PREFIX.doNotCalculateGanttInAttributeThreads"
const val KEY_CALENDAR_EDIT_LOCK_TIMEOUT = "$FEATURE_PREFIX.calendarEditLockTimeout"
/**
 * Both statistics timeouts are stored in seconds and returned in milliseconds by their getters.
 */
const val KEY_MAU_STAT_TIMEOUT_SECONDS = "$PREFIX.mauStatisticsTimeoutSeconds"
const val KEY_FOREST_SIZE_STAT_TIMEOUT_SECONDS = "$PREFIX.forestSizeStatisticsTimeoutSeconds"

class GanttDarkFeaturesImpl(private val myApplicationProperties: ApplicationProperties)
  : GanttDarkFeatures,
    GanttServerDarkFeatures {

    companion object {
        //
        // Defaults
        //
        private const val DEFAULT_SCHEDULING_TIME_LIMIT: Long = 5 * 60        // 5 minutes
        private const val DEFAULT_LEVELING_MAX_COUNT_OF_PRESERVED_DECISIONS = 1000L
        private const val DEFAULT_LEVELING_PERCENTAGES_OF_PRESERVED_DECISIONS = 30L
        private const val DEFAULT_LEVELING_PROGRESS_REPORTING_PERIOD = 1000L
        private const val DEFAULT_LEVELING_AUDIT_SIZE = 50
        private const val DEFAULT_MAX_CUSTOM_ESTIMATE_YEARS = 50L
        private const val DEFAULT_MAX_RECENT_BASELINES = 5
        private const val DEFAULT_MAX_RECENT_SANDBOXES = 5
        /**
         * Fraction of available processors used by levelingThreadPoolSize.
         */
        private const val DEFAULT_LEVELING_THREADS_RATIO = 0.5
        private const val DEFAULT_LEVELING_TASK_LIMIT = 5000
        private const val DEFAULT_LEVELING_MAX_ITERATIONS = 10000
        private const val DEFAULT_LEVELING_REQUIRE_CONTROL: Boolean = false
        private const val DEFAULT_LEVELING_RECALCULATE_GANTT_CHART: Boolean = true
        /**
         * Seconds, so 120 gives a two-minute Duration.
         */
        private const val DEFAULT_UPDATE_TIMEOUT: Int = 2 * 60
        private const val DEFAULT_USE_OFBIZ_LINK_EXTRACTOR = true
        private const val DEFAULT_UPDATE_AUDIT_SIZE = 400
        private const val DEFAULT_SANDBOX_HISTORY_LOG_PAGE_SIZE = 30
        private const val DEFAULT_CALENDAR_EDIT_LOCK_TIMEOUT: Long = 10_000
        private const val DEFAULT_MAU_STAT_TIMEOUT: Long = 86_400 // 24 * 60 * 60 seconds
        private const val DEFAULT_FOREST_SIZE_STAT_TIMEOUT: Long = 14_400 // 4 * 60 * 60 seconds

        @JvmStatic
        private fun serializeSet(longSet: LongSet?): String {
            if (longSet == null || longSet.isEmpty) return ""
            val ls = longSet.toNativeArray(LongArray(longSet.size()))
            return ls.joinToString(",")
        }

        @JvmStatic
        private fun deserializeSet(propValue: String): LongSet {
            // Blank input gives LongSet.EMPTY; otherwise each comma-separated entry goes through
            // StructureUtil.lvn, and entries it turns into null or 0 are dropped.
            if (StringUtils.isBlank(propValue)) return LongSet.EMPTY
            val ids = propValue.trim()
                .split(",")
                .map { StructureUtil.lvn(it) }
                .filter { it != null && it != 0L }
                .map { it!! }.toLongArray()
            // Sized for all ids; repeated ids collapse into one entry.
            val result = LongOpenHashSet.createForAdd(ids.size)
            for (id in ids) result.add(id)
            return result
        }

        /**
         * These features report enabled no matter what the properties say.
         */
        private val CONST_ENABLED_FEATURES =
            hashSetOf(GanttFeature.CLOUD_HIDDEN, GanttFeature.MILESTONES, GanttFeature.RESOURCES)
    }

    /**
     * Last parsed exclusion set paired with the raw string it came from, so an unchanged property
     * is not parsed again.
     */
    private val myLastStructuresList: AtomicReference<ParsedValue<LongSet>> = AtomicReference()
    /**
     * Write side guards the read-modify-write in setSchedulingEnabled; the read side only covers
     * the raw property read in excludedFromScheduling.
     */
    private val myRWLock = ReentrantReadWriteLock()

    /**
     * The setter truncates to whole seconds, so a limit of 1500 ms is stored as 1 and read back as
     * 1000.
     */
    override var schedulingTimeLimit: Long
        get() {
        val seconds = DarkFeatures.getLong(KEY_SCHEDULING_TIME_LIMIT, DEFAULT_SCHEDULING_TIME_LIMIT)
        return TimeUnit.SECONDS.toMillis(seconds)
    }
        set(limit) {
            // The limit is given in milliseconds and stored in seconds, as the getter reads it.
            myApplicationProperties.setString(KEY_SCHEDULING_TIME_LIMIT, TimeUnit.MILLISECONDS.toSeconds(limit).toString())
        }

    override val excludedFromScheduling: LongSet
        get() {
        // The read lock keeps this read from overlapping a write made under the write lock.
        val rawValue = myRWLock.read { StructureUtil.getLongProperty(myApplicationProperties, KEY_EXCLUDED_FROM_SCHEDULING) }
        // A blank value returns the shared empty set and leaves the cache untouched.
        if (StringUtils.isBlank(rawValue)) return LongSet.EMPTY
        val lastParsedValue = myLastStructuresList.get()
        // sameSource decides reuse, so the cached set is returned only while the stored string is
        // unchanged.
        if (lastParsedValue != null && lastParsedValue.sameSource(rawValue)) return lastParsedValue.value
        val excludedSet = deserializeSet(rawValue)
        // compareAndSet keeps a cache entry stored meanwhile by another thread; the fresh set is
        // returned either way.
        myLastStructuresList.compareAndSet(lastParsedValue, ParsedValue(excludedSet, rawValue))
        return excludedSet
    }

    override fun setSchedulingEnabled(structureId: Long, enabled: Boolean) {
        // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so any read locks
        // this thread holds are released first; if it already holds the write lock, the count is 0
        // because the write lock is reentrant.
        val readLock = myRWLock.readLock()
        val countReadLocks = if (myRWLock.writeHoldCount == 0) myRWLock.readHoldCount else 0
        repeat(countReadLocks) { readLock.unlock() }
        val writeLock = myRWLock.writeLock()
        writeLock.lock()
        try {
            // The getter's read lock can be taken while this thread holds the write lock.
            val excludedStructures = excludedFromScheduling
            // A new set is built only when the state must change: enabling 7 with {3, 7} excluded
            // gives {3}, while enabling 7 with {3} excluded gives null and nothing is written.
            val newExcludedStructures = when {
                enabled && excludedStructures.contains(structureId) -> {
                    val l = LongOpenHashSet.createFrom(excludedStructures)
                    l.remove(structureId)
                    l
                }
                !enabled && !excludedStructures.contains(structureId) -> {
                    val l = LongOpenHashSet.createFrom(excludedStructures)
                    l.add(structureId)
                    l
                }
                else -> null
            }
            if (newExcludedStructures != null) {
                val stringValue = serializeSet(newExcludedStructures)
                StructureUtil.setLongProperty(myApplicationProperties, KEY_EXCLUDED_FROM_SCHEDULING, stringValue)
                // Priming the cache with the exact stored string lets the next read skip parsing.
                myLastStructuresList.set(ParsedValue(newExcludedStructures, stringValue))
            }
        } finally {
            // Read locks are retaken before the write lock is released, a downgrade the lock
            // permits, so the caller gets back the same read hold count it had.
            repeat(countReadLocks) { readLock.lock() }
            writeLock.unlock()
        }
    }

    /**
     * Each watcher takes its own snapshot when created.
     */
    override fun createFeatureWatcher(): GanttFeatureWatcherImpl = GanttFeatureWatcherImpl()

    override val maxCustomEstimate: Long
        get() {
        var maxYears = DarkFeatures.getLong(KEY_MAX_CUSTOM_ESTIMATE, DEFAULT_MAX_CUSTOM_ESTIMATE_YEARS)
        // Zero or negative values fall back to 50 years.
        if (maxYears <= 0) maxYears = DEFAULT_MAX_CUSTOM_ESTIMATE_YEARS
        // Years are counted as 365 days: 50 years gives 18250 days, or 1,576,800,000,000 ms.
        return TimeUnit.DAYS.toMillis(365 * maxYears)
    }

    override val textDurationFormat: ValueFormat<String>
        get() {
        // Only the exact value "html" selects HTML; anything else, including an absent property,
        // gives TEXT.
        val format = DarkFeatures.getProperty(KEY_DURATION_STRING_FORMAT)
        return if (format == "html") ValueFormat.HTML else ValueFormat.TEXT
    }

    override var maxCountOfPreservedDecisions: Long
        get()
        = DarkFeatures.getLong(KEY_LEVELING_MAX_COUNT_OF_PRESERVED_DECISIONS, DEFAULT_LEVELING_MAX_COUNT_OF_PRESERVED_DECISIONS)
        set(countOfDecisions) {
            // Written straight to the application properties; the getter reads the same key
            // through DarkFeatures with its default.
            myApplicationProperties.setString(KEY_LEVELING_MAX_COUNT_OF_PRESERVED_DECISIONS, countOfDecisions.toString())
        }

    override var percentagesOfPreservedDecisions: Long
        get()
        = DarkFeatures.getLong(KEY_LEVELING_PERCENTAGES_OF_PRESERVED_DECISIONS, DEFAULT_LEVELING_PERCENTAGES_OF_PRESERVED_DECISIONS)
        set(percentagesOfDecisions) {
            myApplicationProperties.setString(KEY_LEVELING_PERCENTAGES_OF_PRESERVED_DECISIONS, percentagesOfDecisions.toString())
        }

    override val levelingProgressReportingPeriod: Long
        get()
        = DarkFeatures.getLong(KEY_LEVELING_PROGRESS_REPORTING_PERIOD, DEFAULT_LEVELING_PROGRESS_REPORTING_PERIOD)

    override val maxRecentBaselines: Int
        get()
        = DarkFeatures.getInteger(KEY_MAX_RECENT_BASELINES, DEFAULT_MAX_RECENT_BASELINES)

    override val levelingRequiresControl: Boolean
        get()
        = DarkFeatures.getBoolean(KEY_LEVELING_REQUIRE_CONTROL, DEFAULT_LEVELING_REQUIRE_CONTROL)

    override val recalculateGanttChartBeforeLeveling: Boolean
        get()
        = DarkFeatures.getBoolean(KEY_LEVELING_RECALCULATE_GANTT_CHART, DEFAULT_LEVELING_RECALCULATE_GANTT_CHART)

    override val levelingMaxIterations: Int
        get()
        = DarkFeatures.getInteger(KEY_LEVELING_MAX_ITERATIONS, DEFAULT_LEVELING_MAX_ITERATIONS)

    /**
     * The constant set wins; any other feature is read from FEATURE_PREFIX plus "." plus its
     * featureKey, defaulting to the feature's defaultState.
     */
    override fun isEnabled(feature: GanttFeature): Boolean {
        if (CONST_ENABLED_FEATURES.contains(feature)) return true
        val r = DarkFeatures.getBoolean("$FEATURE_PREFIX.${feature.featureKey}", feature.defaultState)
        return r
    }

    override val levelingAuditSize: Int
        get()
            = DarkFeatures.getInteger(KEY_LEVELING_AUDIT_SIZE, DEFAULT_LEVELING_AUDIT_SIZE)

    override val levelingTaskLimit: Int
        get()
            = DarkFeatures.getInteger(KEY_LEVELING_TASK_LIMIT, DEFAULT_LEVELING_TASK_LIMIT)

    override val levelingThreadPoolSize: Int
        get() {
        // An unparsable value falls back to 0.5; parsed values are clamped to between 0 and 1.
        val ratio = try {
            DarkFeatures.getProperty(KEY_LEVELING_THREAD_POOL_SIZE_FACTOR, DEFAULT_LEVELING_THREADS_RATIO.toString())
                .toDouble()
                .coerceIn(0.0, 1.0)
        } catch (nfe: NumberFormatException) {
            DEFAULT_LEVELING_THREADS_RATIO
        }
        val processors = Runtime.getRuntime().availableProcessors()
        // Floor, with at least one thread: 6 processors at 0.5 give 3, 3 processors give 1, and a
        // ratio of 0 still gives 1.
        return Math.max(1, Math.floor(processors * ratio).toInt())
    }

    inner class GanttFeatureWatcherImpl : GanttFeatureWatcher {

        /**
         * Snapshot of every feature, taken through the outer isEnabled when the watcher is built.
         */
        val state: EnumMap<GanttFeature, Boolean> = EnumMap<GanttFeature, Boolean>(GanttFeature::class.java)
            .apply { GanttFeature.values().forEach { put(it, isEnabled(it)) } }

        /**
         * Every entry is checked without stopping early, and the snapshot is updated in place, so
         * each flip is reported only once.
         */
        override fun hasChangedFeatures(): Boolean {
            var changed = false
            state.entries.forEach { entry ->
                val enabled = isEnabled(entry.key)
                if (enabled != entry.value) {
                    entry.setValue(enabled)
                    changed = true
                }
            }
            return changed
        }

    }

    override val updateTimeout: Duration
        get() {
        val timeout = DarkFeatures.getInteger(KEY_UPDATE_TIMEOUT, DEFAULT_UPDATE_TIMEOUT).toLong()
        return Duration.ofSeconds(timeout)
    }

    override fun useOfBizLinkExtractor() = DarkFeatures.getBoolean(USE_OFBIZ_LINK_EXTRACTOR, DEFAULT_USE_OFBIZ_LINK_EXTRACTOR)

    override fun updateAuditSize(): Int = DarkFeatures.getInteger(UPDATE_AUDIT_SIZE, DEFAULT_UPDATE_AUDIT_SIZE)

    override val maxRecentSandboxes: Int
        get() = DarkFeatures.getInteger(KEY_MAX_RECENT_SANDBOXES, DEFAULT_MAX_RECENT_SANDBOXES)

    override val sandboxHistoryLogPageSize: Int
        get()
            = DarkFeatures.getInteger(KEY_SANDBOX_HISTORY_LOG_PAGE_SIZE, DEFAULT_SANDBOX_HISTORY_LOG_PAGE_SIZE)

    /**
     * Defaults to true here rather than to a named constant.
     */
    override fun doNotCalculateGanttInAttributeThreads() =
        DarkFeatures.getBoolean(KEY_DO_NOT_CALCULATE_GANTT_IN_ATTRIBUTE_THREADS, true)

    override fun calendarEditLockTimeout(): Long = DarkFeatures.getLong(KEY_CALENDAR_EDIT_LOCK_TIMEOUT, DEFAULT_CALENDAR_EDIT_LOCK_TIMEOUT)

    /**
     * 86400 seconds becomes 86,400,000 ms.
     */
    override fun mauStatisticsTimeout(): Long =
            DarkFeatures.getLong(KEY_MAU_STAT_TIMEOUT_SECONDS, DEFAULT_MAU_STAT_TIMEOUT) * 1000

    /**
     * 14400 seconds becomes 14,400,000 ms.
     */
    override fun forestSizeStatisticsTimeout(): Long =
        DarkFeatures.getLong(KEY_FOREST_SIZE_STAT_TIMEOUT_SECONDS, DEFAULT_FOREST_SIZE_STAT_TIMEOUT) * 1000
}
