/*
 * Keeps a per-gantt resource-leveling lock in application properties. Each lock is a LevelingInfo
 * stored as JSON under the leveling prefix plus the gantt id, and its progress is stored under a
 * second prefixed key. tryAcquire and tryAcquireForReset read the stored entry and write a new one
 * only when there is no usable entry or the node that wrote it is no longer live. They return Left
 * with the current holder or Right with the new entry. stopIfActual and tryRelease match node id
 * and version, so a caller clears only the entry it wrote.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.util.JsonUtil
import com.atlassian.fugue.Either
import com.atlassian.jira.cluster.ClusterManager
import com.atlassian.jira.config.properties.ApplicationProperties
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.HashMap
import java.util.concurrent.atomic.AtomicLong

const val LEVELING_KEY_PREFIX = "gantt.resourceLeveling_"

const val LEVELING_PROGRESS_KEY_PREFIX = "gantt.resourceLevelingProgress_"

/**
 * Stored as requestType: tryAcquire writes "apply", and the reset closure writes "reset".
 */
const val APPLY_REQUEST_TYPE = "apply"

const val RESET_REQUEST_TYPE = "reset"

private const val LEVELING_PROPERTY_NAME = "gantt.resourceLeveling_"
private const val LEVELING_PROGRESS_PROPERTY_NAME = "gantt.resourceLevelingProgress_"

class LevelingPropertyService(private val clusterManager: ClusterManager,
                              private val propertyService: ApplicationProperties) : LevelingProgressRecorder {

    /**
     * A cluster that reports no node id is treated as single-node, matching the fallback that
     * isNodeAlive uses for live nodes without an id.
     */
    internal val nodeId = clusterManager.nodeId ?: JIRA_SERVER_NODE_ID
    /**
     * Held in memory and shared with the reset closure, so a new service instance starts numbering
     * again from 1; only the pair with nodeId identifies an entry.
     */
    internal val versionSequence = AtomicLong()


    /**
     * The LevelingInfo lambda runs only when the lock is free, so a refused request does not
     * advance versionSequence.
     */
    fun tryAcquire(ganttId: Long,
                   structureId: Long,
                   requestWithUser: LevelingRequestWithUser<ApplyResourceLevelingRequest>): Either<LevelingInfo, LevelingInfo> {

        return tryAcquireInternal(ganttId) {
            val (user, request) = requestWithUser
            LevelingInfo(
                    ganttId = ganttId,
                    structureId = structureId,
                    startTimestamp = System.currentTimeMillis(),
                    nodeId = nodeId,
                    version = versionSequence.incrementAndGet(),
                    userKey = user.key,
                    startDay = request.startDay,
                    resources = request.resources.map(ItemIdentity::toString),
                    options = toOptions(request),
                    requestType = APPLY_REQUEST_TYPE
            )
        }
    }

    /**
     * Same acquisition as tryAcquire, but the entry is built by the reset closure with requestType
     * "reset" and no options.
     */
    fun tryAcquireForReset(ganttId: Long,
                           structureId: Long,
                           requestWithUser: LevelingRequestWithUser<ClearResourceLevelingRequest>): Either<LevelingInfo, LevelingInfo> {

        return tryAcquireInternal(ganttId,
                LevelingPropertyServiceTryAcquireForResetClosure(requestWithUser, ganttId, structureId, this))
    }

    /**
     * Overwrites a stored entry that is absent, fails to parse, or belongs to a node that is no
     * longer live. For example, an entry from node "n2" after n2 has left the cluster is replaced
     * by this node's entry.
     */
    private fun tryAcquireInternal(ganttId: Long, createLevelingInfo: () -> LevelingInfo): Either<LevelingInfo, LevelingInfo> {

        val levelingKey = toLevelingKey(ganttId)
        propertyService.getText(levelingKey)?.let { parseLevelingInfo(it, ganttId) }?.let { levelingInfo ->
            if (isNodeAlive(levelingInfo.nodeId)) {
                return Either.left(levelingInfo)
            }
        }

        val levelingInfo = createLevelingInfo()
        // Also writes the new entry's progress to the progress key, replacing any value left by
        // the previous holder.
        saveLevelingInfo(ganttId, levelingInfo)
        return Either.right(levelingInfo)
    }

    /**
     * Returns true and clears the lock only when the stored entry has this entry's gantt id, node
     * id and version, so a stale holder cannot remove a newer lock.
     */
    fun tryRelease(levelingInfo: LevelingInfo): Boolean {
        return isActualLevelingInfo(levelingInfo.ganttId, levelingInfo.nodeId, levelingInfo.version)
                .also { shouldBeReleased -> if (shouldBeReleased) stop(levelingInfo.ganttId) }
    }

    /**
     * Writing null text clears both the entry key and the progress key.
     */
    fun stop(ganttId: Long) = saveLevelingInfo(ganttId, null)

    /**
     * Returns the entry it cleared, or null when the key is missing, unparsable, or holds another
     * node's or version's entry.
     */
    fun stopIfActual(ganttId: Long, nodeId: String, version: Long): LevelingInfo? {
        val levelingInfo = propertyService.getText(toLevelingKey(ganttId))
                ?.let { parseLevelingInfo(it, ganttId) }
                ?.takeIf { checkLevelingInfo(it, ganttId, nodeId, version) }
        if (levelingInfo != null) {
            stop(ganttId)
            return levelingInfo
        }
        return null
    }

    // Stops the levelings whose property was stored for this node.
    fun releaseLocals() {
        // Matches on node id alone, so every entry written under this node id is cleared, whatever
        // its version.
        getRunningLevelingKeys()
                .asSequence()
                .mapNotNull(propertyService::getText)
                .forEach { levelingJson ->
                    val levelingInfo = parseLevelingInfo(levelingJson)
                    if (levelingInfo?.nodeId == nodeId) {
                        stop(levelingInfo.ganttId)
                        logger.info("Cleaned up an outdated leveling property [nodeId=$nodeId, leveling=$levelingInfo].")
                    }
                }
    }

    fun isActualLevelingInfo(levelingInfo: LevelingInfo): Boolean {
        return isActualLevelingInfo(levelingInfo.ganttId, levelingInfo.nodeId, levelingInfo.version)
    }

    /**
     * A missing key or an unparsable value yields false.
     */
    private fun isActualLevelingInfo(ganttId: Long, nodeId: String, version: Long): Boolean {
        return propertyService.getText(toLevelingKey(ganttId))
                ?.let { checkLevelingInfo(parseLevelingInfo(it, ganttId), ganttId, nodeId, version) }
                ?: false
    }

    /**
     * A null levelingInfo makes the first comparison false, so the whole check is false.
     */
    private fun checkLevelingInfo(levelingInfo: LevelingInfo?, otherGanttId: Long, otherNodeId: String, otherVersion: Long) =
            levelingInfo?.ganttId == otherGanttId && levelingInfo.nodeId == otherNodeId && levelingInfo.version == otherVersion

    /**
     * Returns null for a missing or unparsable entry, or for an entry whose node is not live.
     */
    fun getLevelingInfo(ganttId: Long): LevelingInfo? {
        val rawText = propertyService.getText(toLevelingKey(ganttId)) ?: return null
        return parseLevelingInfo(rawText, ganttId)?.takeIf { isNodeAlive(it.nodeId) }?.also { info ->
            propertyService.getText(toLevelingProgressKey(ganttId))?.also { progressValue ->
                info.progress = try {
                    // "100" gives 100, and "-5" is clamped to 0. "150" is outside the Byte range
                    // and throws, so it falls back to 0.
                    progressValue.toByte().coerceIn(0, 100)
                } catch (e: NumberFormatException) {
                    logger.warn("GanttId: $ganttId; Failed to parse progress value: $progressValue, fallback to '0'")
                    0
                }
            }
        }
    }

    /**
     * Strips the prefix and parses the rest as a gantt id, skipping keys with non-numeric
     * suffixes; getLevelingInfo then drops entries of dead nodes.
     */
    fun getActiveLevelingInfos(): Collection<LevelingInfo> = getRunningLevelingKeys()
            .asSequence()
            .mapNotNull { it.drop(LEVELING_PROPERTY_NAME.length).toLongOrNull() }
            .mapNotNull(::getLevelingInfo)
            .toList()

    /**
     * A null progress is written as null text, which clears the progress key.
     */
    override fun recordProgress(ganttId: Long, progress: Byte?) =
            propertyService.setText(toLevelingProgressKey(ganttId), progress?.toString())


    /**
     * Any deserialization exception is logged and turned into null, so callers treat a corrupt
     * value as having no entry.
     */
    private fun parseLevelingInfo(serialized: String, ganttId: Long? = null): LevelingInfo? {
        return try {
            JsonUtil.fromJson(serialized, LevelingInfo::class.java, mapper)
        } catch (e: Exception) {
            logger.warn {
                "Couldn't deserialize leveling info. Existing value will be ignored [value=$serialized, " +
                        "ganttId=${ganttId ?: "N/A"}."
            }
            null
        }
    }

    private fun saveLevelingInfo(ganttId: Long, levelingInfo: LevelingInfo?) {
        propertyService.setText(toLevelingKey(ganttId), levelingInfo?.let { JsonUtil.toJson(it, mapper) })
        recordProgress(ganttId, levelingInfo?.progress)
    }

    private fun toLevelingKey(ganttId: Long) = "$LEVELING_PROPERTY_NAME$ganttId"
    private fun toLevelingProgressKey(ganttId: Long) = "$LEVELING_PROGRESS_PROPERTY_NAME$ganttId"

    /**
     * The single-node id always counts as alive. Live nodes without an id are compared as
     * JIRA_SERVER_NODE_ID, matching how nodeId is assigned.
     */
    private fun isNodeAlive(nodeId: String): Boolean {
        // Refresh the live nodes before checking them
        clusterManager.refreshLiveNodes()

        return nodeId == JIRA_SERVER_NODE_ID ||
                clusterManager.findLiveNodes().any { StructureUtil.nnv(it?.nodeId, JIRA_SERVER_NODE_ID) == nodeId }
    }

    private fun getRunningLevelingKeys(): List<String> {
        return propertyService.keys
                .filter { it.startsWith(LEVELING_PROPERTY_NAME) }
    }

    companion object {
        private val logger by logger()
        private val mapper: ObjectMapper = JsonUtil.withUnknownPropertiesMapper()
        const val JIRA_SERVER_NODE_ID = "single_node"
        private const val IS_ALL_RESOURCES = "isAllResources"

        /**
         * Converts the options object to a string map; a null value becomes the text "null". It
         * then adds isAllResources, which is "true" exactly when the request lists no resources.
         */
        fun toOptions(request: ApplyResourceLevelingRequest): Map<String, String> {
            return mapper.convertValue(request.options, Map::class.java)
                    .map { it.key.toString() to it.value.toString() }
                    .toMap(HashMap())
                    .also { it[IS_ALL_RESOURCES] = request.resources.isEmpty().toString() }
        }
    }
}
