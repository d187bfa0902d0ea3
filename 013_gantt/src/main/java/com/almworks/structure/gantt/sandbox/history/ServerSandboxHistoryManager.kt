/*
 * Keeps each sandbox's undo/redo history in two kinds of rows: one history-state row per sandbox
 * and one row per history item. The state row holds a serialized tree of item ids, the current
 * item, a running change counter and a version. Appending a change or restore inserts the item
 * first. It then re-reads the state, edits it in memory and writes it back with a version-checked
 * UPDATE, retrying until one write wins. Change actions are turned into JSON by a serializer
 * chosen per gantt. A user-key change rewrites item authors and any user resources named inside
 * stored change actions.
 */
package com.almworks.structure.gantt.sandbox.history

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.StorageSubsystemException
import com.almworks.structure.commons.db.StructureDatabaseProvider
import com.almworks.structure.gantt.action.data.AOChangeType
import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.BarAttributeFieldToUpdate
import com.almworks.structure.gantt.action.data.BarAttributesAOChange
import com.almworks.structure.gantt.action.data.ConflictChange
import com.almworks.structure.gantt.action.data.LevelingDelayAOChange
import com.almworks.structure.gantt.action.data.ResourceAttributeAOChange
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.GanttRuntimeException
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.log.error
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.log.warn
import com.almworks.structure.gantt.resources.ServerResourceValueSerializer
import com.almworks.structure.gantt.rest.data.sandbox.history.change.AOChange
import com.almworks.structure.gantt.sandbox.DataActionSerializer
import com.almworks.structure.gantt.sandbox.History
import com.almworks.structure.gantt.sandbox.HistoryItem
import com.almworks.structure.gantt.sandbox.PersistentHistoryItem
import com.almworks.structure.gantt.sandbox.SandboxHistoryManager
import com.almworks.structure.gantt.sandbox.codec.HistoryDataSerializerProvider
import com.almworks.structure.gantt.storage.entity.sandbox.HistoryItemAO
import com.almworks.structure.gantt.storage.entity.sandbox.HistoryItemType
import com.almworks.structure.gantt.storage.entity.sandbox.HistoryTreeAO
import com.almworks.structure.gantt.user.anonymize.GanttAnonymizeEntry
import com.almworks.structure.gantt.user.anonymize.GanttUserKeyChangedHandler
import net.java.ao.DBParam

/**
 * Serves both the sandbox history interface and the user-key-change hook, which share the same
 * item rows and serializers.
 */
class ServerSandboxHistoryManager(
    private val aoHelper: AOHelper,
    private val ganttManager: GanttManager,
    private val actionSerializerProvider: HistoryDataSerializerProvider,
    private val dbProvider: StructureDatabaseProvider,
    private val structurePluginHelper: StructurePluginHelper
) : SandboxHistoryManager, GanttUserKeyChangedHandler {

    private val logger by logger()
    /**
     * Optimistic-lock update: the row changes only when C_VERSION still equals the version read
     * earlier. A concurrent writer that bumped the version makes this match zero rows.
     */
    private val updateStateSql = aoHelper.sql(
            "UPDATE %s SET %s = ?, %s = ?, %s = ?, %s = ? WHERE %s = ? AND %s = ?",
            HistoryTreeAO::class.java,
            "C_VERSION",
            "C_CURRENT_ITEM_ID",
            "C_TREE",
            "C_CURRENT_CHANGES_COUNTER",
            "C_SANDBOX_ID", // WHERE
            "C_VERSION"
    )

    /**
     * Creates the state row on first access. It then loads every item of the sandbox, newest first
     * by timestamp, and builds the History from them with a filter made from the tree's keys.
     */
    override fun getOrCreate(sandboxId: Long, userKey: String): History {
        val state = getOrCreateHistoryState(sandboxId, userKey)

        val sorter = aoHelper.descending("C_TIMESTAMP")
        val itemsAndEvents = aoHelper.findSorted(
                HistoryItemAO::class.java,
                sorter,
                AOHelper.whereEq("C_SANDBOX_ID", sandboxId)
        )

        return aoToHistory(sandboxId, state, itemsAndEvents)
    }

    override fun changeCounter(sandboxId: Long, userKey: String): Int {
        val state = getOrCreateHistoryState(sandboxId, userKey)

        // A null counter on the state row is reported as 0.
        return state.currentChangesCounter ?: 0
    }

    /**
     * Both id and sandbox must match. first() throws when no row matches, so an id from another
     * sandbox fails instead of returning null.
     */
    override fun getItem(sandboxId: Long, id: Int): PersistentHistoryItem {
        val whereAnd = AOHelper.whereAnd(
                AOHelper.whereEq("ID", id),
                AOHelper.whereEq("C_SANDBOX_ID", sandboxId))
        val actionSerializer = getActionSerializer(sandboxId)
        return aoHelper.find(
                HistoryItemAO::class.java,
                whereAnd
                ).map { convert(it, actionSerializer) }
                .first()
    }

    /**
     * Pages backwards in time: offsetTimestamp is an exclusive upper bound (C_TIMESTAMP < offset),
     * and results are newest first. To get the next page, pass the timestamp of the last item
     * returned.
     */
    override fun getItems(sandboxId: Long, limit: Int, offsetTimestamp: Long?): List<PersistentHistoryItem> {
        val sorter = aoHelper.descending("C_TIMESTAMP")
        val actionSerializer = getActionSerializer(sandboxId)
        val offset = offsetTimestamp?.let { AOHelper.whereLt("C_TIMESTAMP", it) }
        // A null offset yields a null condition, and filterNotNull drops it, so the first page is
        // filtered by sandbox only.
        val where = arrayOf(offset, AOHelper.whereEq("C_SANDBOX_ID", sandboxId)).filterNotNull().toTypedArray()
        return aoHelper.findSortedLimited(
                HistoryItemAO::class.java,
                sorter,
                limit,
                *where
        ).map { convert(it, actionSerializer) }
    }

    /**
     * Returns false, storing nothing, for changes that are not recorded. Returns true once a
     * change, merge or restore has been stored. Root items come only from create().
     */
    override fun append(sandboxId: Long, item: HistoryItem): Boolean {
        when (item) {
            is HistoryItem.Change -> {
                // Leveling apply/clear and conflict changes are kept out of the history entirely,
                // even when mixed with other actions in the same item.
                if (item.redoActions.any {
                            it is ResourceLevelingDataChange.Apply ||
                                    it is ResourceLevelingDataChange.Clear ||
                                    it is ConflictChange
                        }) {
                    return false
                }

                if (item.redoActions.isEmpty()) {
                    return false
                }

                appendChange(
                        sandboxId = sandboxId,
                        redoActions = item.redoActions,
                        undoActions = item.undoActions,
                        userKey = item.userKey
                )
            }

            is HistoryItem.Merge -> appendMergeMessage(sandboxId, item.userKey)
            is HistoryItem.Restore -> appendRestoreMessage(
                    sandboxId = sandboxId,
                    previousItemId = item.previousItemId,
                    desiredItemId = item.itemId,
                    userKey = item.userKey
            )
            is HistoryItem.Root -> throw GanttException("appending root is not allowed")
        }

        return true
    }

    /**
     * Net effect of one change on the current changes counter. Redo and undo are paired by
     * position, and each pair's strategy gives +1, -1 or a size difference. Any mismatch or
     * unsupported action yields 0, so a bad item never fails the append.
     */
    private fun calculateChanges(redoActions: List<AttributeChange>, undoActions: List<AttributeChange>): Int {
        if (redoActions.size != undoActions.size) {
            logger.warn(ServerSandboxHistoryManagerCalculateChangesClosure(redoActions, undoActions))
            return 0
        }

        return try {
            // Example: pairs whose increments are +1, +1 and -1 give 0+1+1-1 = 1.
            redoActions.zip(undoActions).fold(0) { accumulator, (redo, undo) ->
                accumulator + redo.strategy().increment(redo, undo)
            }
        } catch (e: GanttRuntimeException) {
            logger.warn(ServerSandboxHistoryManagerCalculateChangesClosure3(e))
            0
        }
    }

    /**
     * Per action kind, how many pending sandbox changes one redo/undo pair adds or removes.
     */
    private sealed class Strategy {
        abstract fun increment(redo: AttributeChange, undo: AttributeChange): Int

        object Attribute : Strategy() {
            /**
             * A DISCARD on the redo side removes one pending change (-1). A DISCARD only on the
             * undo side means the redo introduces one (+1). Any other combination leaves the count
             * unchanged.
             */
            override fun increment(redo: AttributeChange, undo: AttributeChange): Int {
                return when (AOChange.of(redo).type) {
                    AOChangeType.DISCARD -> -1

                    else -> when (AOChange.of(undo).type) {
                        AOChangeType.DISCARD -> 1

                        else -> 0
                    }
                }
            }

        }

        object Leveling : Strategy() {
            /**
             * Counts removed entries. If undo removes 3 and redo removes 1, the result is 3 - 1 =
             * 2. Any pair that is not Store on both sides counts 0.
             */
            override fun increment(redo: AttributeChange, undo: AttributeChange): Int {
                return if (redo is ResourceLevelingDataChange.Store &&
                        undo is ResourceLevelingDataChange.Store) undo.remove.size - redo.remove.size
                else 0
            }
        }
    }

    /**
     * Throws GanttRuntimeException for other action types, which calculateChanges catches and
     * turns into 0.
     */
    private fun AttributeChange.strategy(): Strategy {
        return when (this) {
            is BarAttributesAOChange<*> -> Strategy.Attribute
            is ResourceLevelingDataChange -> Strategy.Leveling
            is ResourceAttributeAOChange<*> -> Strategy.Attribute
            is LevelingDelayAOChange -> Strategy.Attribute
            else -> throw GanttRuntimeException("Unsupported sandbox change type: $this")
        }
    }

    private fun appendChange(sandboxId: Long, redoActions: List<AttributeChange>, undoActions: List<AttributeChange>,
                             userKey: String) {
        // Serialization and counting happen once, outside the retry loop, since they do not depend
        // on the state row.
        val actionSerializer = getActionSerializer(sandboxId)
        val redoJson = actionSerializer.serialize(redoActions)
        val undoJson = actionSerializer.serialize(undoActions)
        val numberOfChanges = calculateChanges(redoActions, undoActions)

        var newTreeItem: HistoryItemAO? = null

        // Each attempt re-reads the state so the counter and tree build on the latest committed
        // values. The item row is inserted on the first attempt only. Later attempts just rewrite
        // its counter, so retries never leave duplicate items.
        val success = doWithRetries {
            val historyState = getOrCreateHistoryState(sandboxId, userKey)
            // The item stores the counter value as of itself. For example, current 4 plus a change
            // worth 1 stores 5, and a later restore to this item sets the counter back to 5.
            val newUpdatesCounter = (historyState.currentChangesCounter ?: 0) + numberOfChanges
            if (newTreeItem != null) {
                newTreeItem!!.changesCounter = newUpdatesCounter
                AOHelper.save(newTreeItem!!)
            } else {
                newTreeItem = aoHelper.create(HistoryItemAO::class.java,
                        DBParam("C_TYPE", HistoryItemType.CHANGE.id),
                        DBParam("C_SANDBOX_ID", sandboxId),
                        DBParam("C_REDO", redoJson),
                        DBParam("C_UNDO", undoJson),
                        DBParam("C_USER_KEY", userKey),
                        DBParam("C_TIMESTAMP", System.currentTimeMillis()),
                        DBParam("C_CHANGES_COUNTER", newUpdatesCounter)
                )
            }

            val historyTree = HistoryTree.of(historyState.tree)
            val newTreeItemId = newTreeItem!!.id
            // Links the new item under the item that was current, so undone branches stay in the
            // tree.
            historyState.tree = historyTree.put(newTreeItemId, historyState.currentItemId).serialize()
            historyState.currentChangesCounter = newUpdatesCounter
            val version = historyState.version
            historyState.version = version + 1
            historyState.currentItemId = newTreeItemId

            // The result of updateState is the closure's result: false (version moved on) makes
            // doWithRetries run the closure again.
            updateState(tree = historyState, version = version)
        }

        // After all attempts lose the race, the orphan item row is removed. A failed delete is
        // only logged, and the append still fails with GanttException.
        if (!success) {
            try {
                newTreeItem?.let { aoHelper.delete(HistoryItemAO::class.java, it.id) }
            } catch (ex: StorageSubsystemException) {
                logger.error("failed to delete HistoryItem $sandboxId:${newTreeItem?.id}", ex)
            }

            throw GanttException("failed to append change into sandbox $sandboxId")
        }
    }

    /**
     * Runs the closure at least once and at most UPDATE_TRY_LIMIT times, stopping at the first
     * true.
     */
    private fun doWithRetries(closure: () -> Boolean): Boolean {
        var tryCounter = 0
        var success: Boolean

        do {
            success = closure()
            tryCounter++
        } while (!success && tryCounter < UPDATE_TRY_LIMIT)

        return success
    }

    /**
     * Two callers may both see no row and both call create(). The loser's
     * StorageSubsystemException is swallowed, and the final re-read returns whichever row was
     * stored.
     */
    private fun getOrCreateHistoryState(sandboxId: Long, userKey: String): HistoryTreeAO {
        var res = aoHelper.get(HistoryTreeAO::class.java, sandboxId)
        try {
            if (res == null) {
                create(sandboxId, userKey)
            }
        } catch (ex: StorageSubsystemException) {
            // create() could have been called twice in case concurrent create() calls
            if (logger.isDebugEnabled) {
                logger.debug("Seems that tree already initialized", ex)
            }
        }
        res = aoHelper.get(HistoryTreeAO::class.java, sandboxId)
        return res
    }

    private fun getHistoryItem(historyItemId: Int): HistoryItemAO? {
        return aoHelper.get(HistoryItemAO::class.java, historyItemId)
    }

    /**
     * Parameters 1-4 are the new SET values taken from the in-memory row, 5 is the sandbox key and
     * 6 is the version read before editing. Exactly one updated row counts as success.
     */
    private fun updateState(tree: HistoryTreeAO, version: Int): Boolean {
        return aoHelper.connection.use { conn ->
            dbProvider.preparedStatement(conn, updateStateSql.get()).use { ps ->
                dbProvider.setParameter(ps, 1, tree.version)
                dbProvider.setParameter(ps, 2, tree.currentItemId)
                dbProvider.setParameter(ps, 3, tree.tree)
                dbProvider.setParameter(ps, 4, tree.currentChangesCounter)
                dbProvider.setParameter(ps, 5, tree.sandboxId)
                dbProvider.setParameter(ps, 6, version)
                ps.executeUpdate() == 1
            }
        }
    }

    /**
     * The RESTORE record is inserted before the state update and deleted if every attempt fails.
     * Only the current item and counter move; the tree itself is not changed.
     */
    private fun appendRestoreMessage(sandboxId: Long, previousItemId: Int, desiredItemId: Int, userKey: String) {
        val restoreItem = getHistoryItem(desiredItemId)

        val restoreRecord = createItem(HistoryItemType.RESTORE, sandboxId, userKey,
                DBParam("C_RESTORE_PREVIOUS_ITEM_ID", previousItemId),
                DBParam("C_RESTORE_ITEM_ID", desiredItemId)
        )

        val isUpdated = doWithRetries {
            val historyState = getOrCreateHistoryState(sandboxId, userKey)
            historyState.currentItemId = desiredItemId
            val changesCounter = 0
            // Restoring to an item whose row is missing or has no counter resets the counter to 0.
            val desiredChangesCount: Int = restoreItem?.changesCounter ?: changesCounter
            historyState.currentChangesCounter = desiredChangesCount
            val oldVersion = historyState.version
            historyState.version = oldVersion + 1

            updateState(tree = historyState, version = oldVersion)
        }

        if (!isUpdated) {
            try {
                aoHelper.delete(HistoryItemAO::class.java, restoreRecord.id)
            } catch (ex: StorageSubsystemException) {
                logger.error(ServerSandboxHistoryManagerAppendRestoreMessageClosure(sandboxId, restoreRecord, ex))
            }
            throw GanttException("Failed to append restore into sandbox $sandboxId")
        }
    }

    /**
     * A merge is recorded as an item only. The state row, tree and counter are left unchanged.
     */
    private fun appendMergeMessage(sandboxId: Long, userKey: String) {
        createItem(HistoryItemType.MERGE, sandboxId, userKey)
    }

    /**
     * Initial state: a ROOT item with counter 0, and a version-1 state row pointing at it. The
     * root is entered in the tree with itself as parent.
     */
    override fun create(sandboxId: Long, userKey: String) {
        val rootTreeItem = createItem(
                item = HistoryItemType.ROOT,
                sandboxId = sandboxId,
                userKey = userKey,
                DBParam("C_CHANGES_COUNTER", 0)
        )

        aoHelper.create(HistoryTreeAO::class.java,
                DBParam("C_SANDBOX_ID", sandboxId),
                DBParam("C_VERSION", 1),
                DBParam("C_CURRENT_ITEM_ID", rootTreeItem.id),
                DBParam("C_CURRENT_CHANGES_COUNTER", 0),
                DBParam("C_TREE", HistoryTree.of().put(rootTreeItem.id, rootTreeItem.id).serialize())
        )
    }

    /**
     * Fills the columns every item type needs and stamps the current time. Type-specific columns
     * come in through dbParams.
     */
    private fun createItem(
            item: HistoryItemType,
            sandboxId: Long,
            userKey: String,
            vararg dbParams: DBParam): HistoryItemAO {
        return aoHelper.create(
                HistoryItemAO::class.java,
                DBParam("C_TYPE", item.id),
                DBParam("C_SANDBOX_ID", sandboxId),
                DBParam("C_USER_KEY", userKey),
                DBParam("C_TIMESTAMP", System.currentTimeMillis()),
                *dbParams
        )
    }

    private fun aoToHistory(sandboxId: Long, tree: HistoryTreeAO, itemsAo: List<HistoryItemAO>): History {
        val actionSerializer = getActionSerializer(sandboxId)
        val historyTree = HistoryTree.of(tree.tree)
        val counter = tree.currentChangesCounter ?: 0
        val knownTreeItems = historyTree.keys()
        val records = itemsAo.asSequence()
                .filter(ServerSandboxHistoryManagerAoToHistoryRecordsClosure(knownTreeItems))
                .map { convert(it, actionSerializer) }
                .toList()
        return History(tree.sandboxId, tree.currentItemId, counter, records)
    }

    /**
     * Rebuilds the domain item from the row's type id. Only CHANGE rows carry redo/undo JSON to
     * deserialize. An unknown type id throws GanttException.
     */
    private fun convert(entity: HistoryItemAO, actionSerializer: DataActionSerializer): PersistentHistoryItem {
        return when (entity.type) {
            HistoryItemType.ROOT.id -> PersistentHistoryItem(entity.id, entity.timestamp, HistoryItem.Root(entity.userKey))

            HistoryItemType.CHANGE.id -> {
                val redoActions = actionSerializer.deserialize(entity.redoJson)
                val undoActions = actionSerializer.deserialize(entity.undoJson)
                PersistentHistoryItem(entity.id, entity.timestamp, HistoryItem.Change(redoActions, undoActions, entity.userKey))
            }

            HistoryItemType.MERGE.id -> PersistentHistoryItem(entity.id, entity.timestamp, HistoryItem.Merge(entity.userKey))
            HistoryItemType.RESTORE.id -> PersistentHistoryItem(entity.id, entity.timestamp, HistoryItem.Restore(
                    previousItemId = entity.restorePreviousItemId,
                    itemId = entity.restoreItemId,
                    userKey = entity.userKey))

            else -> throw GanttException("ServerSandboxHistoryManager: bad message type ${entity}.type")
        }
    }

    /**
     * The sandbox id is used as the gantt id for this lookup, so each sandbox's actions are
     * encoded with its gantt's serializer.
     */
    private fun getActionSerializer(ganttId: Long): DataActionSerializer {
        val gantt = ganttManager.getExistingGantt(ganttId)
        return actionSerializerProvider.forGantt(gantt)
    }

    /**
     * Two passes. First, every item authored by the old key is re-attributed. Then every CHANGE
     * item whose actions name the old key as a user resource has its redo/undo JSON rewritten.
     */
    override fun handleUserKeyChange(fromUserKey: String, toUserKey: String) {
        findHistoryItemsByCreatedUser(fromUserKey).forEach {
            it.userKey = toUserKey
            AOHelper.save(it)
        }

        val cachedSerializerProvider = CachedDataActionSerializerProvider(ganttManager, actionSerializerProvider)
        findHistoryItemsByResourceChange(fromUserKey).forEach {
            // Items whose sandbox yields no serializer are skipped rather than failing the whole
            // pass.
            val serializer = cachedSerializerProvider.get(it.sandboxId) ?: return@forEach
            val item = convert(it, serializer).item
            if (item is HistoryItem.Change) {
                // The row is fetched again by id and its JSON replaced, so an empty action list
                // keeps its stored JSON untouched.
                val editableEntity = aoHelper.get(HistoryItemAO::class.java, it.id)
                if (item.redoActions.isNotEmpty()) {
                    editableEntity.redoJson = serializer.serialize(anonymizeActions(item.redoActions, fromUserKey, toUserKey))
                }

                if (item.undoActions.isNotEmpty()) {
                    editableEntity.undoJson = serializer.serialize(anonymizeActions(item.undoActions, fromUserKey, toUserKey))
                }

                AOHelper.save(editableEntity)
            }
        }
    }

    /**
     * Groups both matches by sandbox into one entry each, with a count of rows. Sandboxes whose
     * gantt no longer exists get a generic description and a null structure id.
     */
    override fun getAffectedUserKeyChangedEntries(userKey: String): List<GanttAnonymizeEntry> {
        val loadHistoryItemsByUser = findHistoryItemsByCreatedUser(userKey)
        val loadHistoryItemByChange = findHistoryItemsByResourceChange(userKey)

        return (loadHistoryItemsByUser + loadHistoryItemByChange)
                .groupBy { it.sandboxId }
                .map {
                    val gantt = ganttManager.getGantt(it.key).orElse(null)
                    if (gantt == null) {
                        GanttAnonymizeEntry(structurePluginHelper.i18n.getText("s.gantt.anonymize.sandbox-history-deleted.description"), null, it.value.size.toLong())
                    } else {
                        GanttAnonymizeEntry(structurePluginHelper.i18n.getText("s.gantt.anonymize.sandbox-history.description", gantt.name), gantt.structureId, it.value.size.toLong())
                    }
                }
    }

    private fun findHistoryItemsByCreatedUser(userKey: String) = aoHelper.find(
            HistoryItemAO::class.java,
            AOHelper.whereEq("C_USER_KEY", userKey)
    )

    /**
     * Streams only CHANGE rows and decodes each with a per-sandbox serializer from a cache. A row
     * matches when any redo or undo action refers to the key, either as a user bar resource or as
     * a resource setting.
     */
    private fun findHistoryItemsByResourceChange(userKey: String): List<HistoryItemAO> {
        val foundItems = mutableListOf<HistoryItemAO>()

        val cachedSerializerProvider = CachedDataActionSerializerProvider(ganttManager, actionSerializerProvider)
        aoHelper.stream(HistoryItemAO::class.java, {
            val serializer = cachedSerializerProvider.get(it.sandboxId) ?: return@stream
            val item = convert(it, serializer).item
            if (item is HistoryItem.Change) {
                if (hasBarResourceChange(item, userKey) || hasResourceSettingChange(item, userKey)) {
                    foundItems.add(it)
                }
            }
        }, AOHelper.whereEq("C_TYPE", HistoryItemType.CHANGE.id))

        return foundItems
    }

    private fun hasBarResourceChange(item: HistoryItem.Change, userKey: String): Boolean {
        // Only resources of type "user" match, so a resource of another type that happens to have
        // the same key is ignored.
        return (item.redoActions + item.undoActions).any {
            val resource = extractResourceBarValue(it)
            resource != null && resource.type == "user" && resource.resourceKey == userKey
        }
    }

    private fun hasResourceSettingChange(item: HistoryItem.Change, userKey: String): Boolean {
        return (item.redoActions + item.undoActions).any {
            val resource = extractResourceSettingValue(it)
            resource == userKey
        }
    }

    /**
     * Every bar change whose resource is the old user, of any kind, is replaced by an Update of
     * the resource field. That Update carries the same resource re-serialized with the new key.
     * Resource-setting changes are copied with the new key, and all other actions pass through
     * unchanged.
     */
    private fun anonymizeActions(actions: List<AttributeChange>, fromUserKey: String, toUserKey: String): List<AttributeChange> = actions.map {
        when (it) {
            is BarAttributesAOChange<*> -> {
                val resource = extractResourceBarValue(it)
                if (resource != null && resource.type == "user" && resource.resourceKey == fromUserKey) {
                    BarAttributesAOChange.Update(it.rowId, BarAttributeFieldToUpdate.ResourceItemIdField, ServerResourceValueSerializer.serialize(resource.copy(resourceKey = toUserKey)))
                } else {
                    it
                }
            }

            is ResourceAttributeAOChange<*> -> {
                val resource = extractResourceSettingValue(it)
                if (resource == fromUserKey) it.copy(toUserKey) else it
            }

            else -> it
        }
    }

    /**
     * Applies only to bar changes of the resource field that hold a String value. Callers check
     * the parsed result for null before using it.
     */
    private fun extractResourceBarValue(change: AttributeChange) = if (change is BarAttributesAOChange<*> &&
            change.fieldToUpdate is BarAttributeFieldToUpdate.ResourceItemIdField &&
            change.value is String) {
        ServerResourceValueSerializer.parseQuietly(change.value as String, logger)
    } else {
        null
    }

    /**
     * The string id of the resource item is what gets compared with user keys.
     */
    private fun extractResourceSettingValue(change: AttributeChange) = if (change is ResourceAttributeAOChange<*>) {
        change.resourceItemId.stringId
    } else {
        null
    }

    companion object {
        /**
         * Upper bound on optimistic-update attempts in doWithRetries before an append is
         * abandoned.
         */
        const val UPDATE_TRY_LIMIT = 100
    }
}
