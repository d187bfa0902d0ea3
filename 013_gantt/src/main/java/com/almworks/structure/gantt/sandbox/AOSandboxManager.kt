/*
 * Manages sandboxes, which are gantts of type SANDBOX stored through GanttManager and linked to an
 * original gantt by its id. Every public read or write first checks a permission on the original
 * gantt's structure: view for reading, admin for creating or editing. A failed check throws a
 * 404-style exception. Sandboxes are resolved through get, which rejects non-sandbox gantts and
 * attaches the current user's change counter from the history manager. The class also rewrites
 * creator keys when a user key changes and removes sandbox history rows when a gantt is deleted.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.exception.Gantt400Exception
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.SandboxSettings
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.sandbox.SandboxPermission.CREATE
import com.almworks.structure.gantt.sandbox.SandboxPermission.EDIT
import com.almworks.structure.gantt.sandbox.SandboxPermission.VIEW
import com.almworks.structure.gantt.services.PermissionService
import com.almworks.structure.gantt.services.deletion.GanttDeletionHandler
import com.almworks.structure.gantt.storage.entity.GanttAO
import com.almworks.structure.gantt.storage.entity.sandbox.HistoryItemAO
import com.almworks.structure.gantt.storage.entity.sandbox.HistoryTreeAO
import com.almworks.structure.gantt.user.anonymize.GanttAnonymizeEntry
import com.almworks.structure.gantt.user.anonymize.GanttUserKeyChangedHandler
import org.apache.commons.lang3.StringUtils

class AOSandboxManager(
        private val aoHelper: AOHelper,
        private val structurePluginHelper: StructurePluginHelper,
        private val ganttManager: GanttManager,
        internal val historyManager: SandboxHistoryManager,
        private val permissionService: PermissionService
) : GanttUserKeyChangedHandler, SandboxManager, GanttDeletionHandler {

    /** @return ID of created Sandbox */
    override fun create(ganttId: Long, name: String, description: String): Long {
        // Creating is checked as EDIT, which maps to admin permission on the original structure;
        // the name is validated before anything is written.
        checkAccessible(ganttId, EDIT)
        validateName(name)

        val newSandbox = ganttManager.create(createSandboxGantt(ganttId, name, description))

        // The id comes from the gantt the manager returns, not from the 0 passed into the new
        // Gantt.
        return newSandbox.id
    }

    /**
     * currentUserKey is read first, so without a current user this throws before the original
     * gantt is looked up.
     */
    private fun createSandboxGantt(originalGanttId: Long, sandboxName: String, description: String): Gantt {
        val currentUserKey = currentUserKey
        val currentTimeMillis = System.currentTimeMillis()
        val originalGantt = ganttManager.getExistingGantt(originalGanttId)

        val sandboxSettings = SandboxSettings(originalGanttId, currentUserKey, currentTimeMillis, description)
        // Structure, config, start date, deadline, sprint and version settings and the email flag
        // are copied from the original. The name, creation time and sandbox settings are new, and
        // the creation time and settings timestamp share one value.
        return Gantt(
                0,
                originalGantt.structureId,
                sandboxName,
                currentTimeMillis,
                originalGantt.configId,
                originalGantt.startDate,
                originalGantt.deadline,
                originalGantt.sprintsAndVersionsSettings,
                originalGantt.isEmailNotificationEnabled,
                originalGanttId,
                sandboxSettings
        )
    }

    /**
     * Only bumps updatedAt and saves. Access is checked against the original gantt, not the
     * sandbox.
     */
    override fun update(sandboxId: Long) {
        val sandbox = get(sandboxId)

        checkAccessible(sandbox.originalGanttId, EDIT)

        sandbox.updatedAt = System.currentTimeMillis()

        ganttManager.update(sandbox.gantt)
    }

    override fun update(sandboxId: Long, name: String, description: String): Sandbox {
        val sandbox = get(sandboxId)

        checkAccessible(sandbox.originalGanttId, EDIT)

        // Validation runs before any field is set, so a rejected name leaves the loaded sandbox
        // unchanged.
        validateName(name)
        sandbox.description = description
        sandbox.updatedAt = System.currentTimeMillis()
        sandbox.name = name

        ganttManager.update(sandbox.gantt)

        return sandbox
    }

    /**
     * Unlike handleUserKeyChange, this path checks EDIT access and needs a current user through
     * get.
     */
    private fun changeCreator(sandboxId: Long, creator: String): Sandbox {
        val sandbox = get(sandboxId)

        checkAccessible(sandbox.originalGanttId, EDIT)

        sandbox.creator = creator

        ganttManager.update(sandbox.gantt)

        return sandbox
    }

    /**
     * Matches only SANDBOX rows, so regular gantts by the same creator are excluded.
     */
    private fun listByCreator(creator: String): List<GanttAO> {
        return aoHelper.find(
                GanttAO::class.java,
                AOHelper.whereAnd(
                        AOHelper.whereEq("C_CREATOR", creator),
                        AOHelper.whereEq("C_TYPE", GanttType.SANDBOX.toString())
                )
        )
    }

    /**
     * Returns the sandbox as loaded before deletion, so its fields can still be read.
     */
    override fun remove(sandboxId: Long): Sandbox {
        val sandbox = get(sandboxId)

        checkAccessible(sandbox.originalGanttId, EDIT)

        ganttManager.delete(sandbox.gantt)

        return sandbox
    }

    override fun list(ganttId: Long): List<Sandbox> {
        checkAccessible(ganttId, VIEW)
        // Each matching row is reloaded through get, which adds its change counter and throws 404
        // for any row whose type is not SANDBOX.
        return aoHelper.find(GanttAO::class.java, AOHelper.whereEq("C_ORIGINAL_GANTT_ID", ganttId)).map {
            get(it.id)
        }
    }

    override fun findByName(ganttId: Long, name: String): Long? {
        checkAccessible(ganttId, VIEW)
        // Returns null when no row matches; if several do, the first one the query returns is
        // used.
        return aoHelper.find(GanttAO::class.java,
                AOHelper.whereEq("C_ORIGINAL_GANTT_ID", ganttId),
                AOHelper.whereEq("C_NAME", name)
        ).firstOrNull()?.id
    }

    override fun load(sandboxId: Long): Sandbox {
        val sandbox = get(sandboxId)

        checkAccessible(sandbox.originalGanttId, VIEW)

        return sandbox
    }

    /**
     * A missing gantt and a gantt of another type both end in the same not-found exception. A
     * current user is also required, because the change counter is looked up per user.
     */
    private fun get(sandboxId: Long) = ganttManager
            .getGantt(sandboxId).filter { it.type == GanttType.SANDBOX }
            .map {
                SandboxAOImpl(it, historyManager.changeCounter(sandboxId, currentUserKey))
            }.orElseThrow { Gantt404Exception(I18nText("s.gantt.sandbox.notfound", sandboxId)) }

    /**
     * The when is an expression over the enum, so a new SandboxPermission value requires a new
     * branch here.
     */
    override fun isAccessible(originalGanttId: Long, permission: SandboxPermission): Boolean =
        when (permission) {
            VIEW -> permissionService.isStructureAccessible(originalGanttId, PermissionLevel.VIEW)
            CREATE, EDIT -> permissionService.isStructureAccessible(originalGanttId, PermissionLevel.ADMIN)

        }

    private fun checkAccessible(originalGanttId: Long, permission: SandboxPermission) {
        if (!isAccessible(originalGanttId, permission)) {
            // Each permission has its own message key, but all three raise a 404 rather than a
            // forbidden error.
            when (permission) {
                VIEW -> throw Gantt404Exception(I18nText("s.gantt.sandbox.forbidden.view", originalGanttId))
                CREATE -> throw Gantt404Exception(I18nText("s.gantt.sandbox.forbidden.create", originalGanttId))
                EDIT -> throw Gantt404Exception(I18nText("s.gantt.sandbox.forbidden.edit", originalGanttId))
            }
        }
    }

    /**
     * Each sandbox is updated directly, without checking access or needing a current user, so
     * every sandbox of the creator gets the new key.
     */
    override fun handleUserKeyChange(fromUserKey: String, toUserKey: String) = listByCreator(fromUserKey)
            .forEach {
                // Re-fetched by id and filtered to SANDBOX, so a row removed or changed since the
                // query is skipped.
                ganttManager.getGantt(it.id).filter { gantt -> gantt.type == GanttType.SANDBOX }.ifPresent { gantt ->
                    val sandbox = SandboxAOImpl(gantt, 0)
                    sandbox.creator = toUserKey
                    ganttManager.update(sandbox.gantt)
                }
            }

    override fun getAffectedUserKeyChangedEntries(userKey: String): List<GanttAnonymizeEntry> =
            listByCreator(userKey).map {
                // A sandbox row without an original gantt id aborts the whole listing with a 404.
                val originalGanttId = it.originalGanttId ?:
                    throw Gantt404Exception(I18nText("s.gantt.sandbox.gantt.not.found", it.id))
                // If the original gantt is gone, the entry is still listed with a null structure
                // id.
                val structureId = ganttManager.getGantt(originalGanttId).map { gantt -> gantt.structureId }.orElse(null)

                GanttAnonymizeEntry(
                        structurePluginHelper.i18n.getText("s.gantt.anonymize.sandbox.description", it.name),
                        structureId
                )
            }

    /**
     * Blank covers empty and whitespace-only names. For example, a 190-character name passes and a
     * 191-character one is rejected.
     */
    private fun validateName(name: String) {
        if (StringUtils.isBlank(name)) {
            throw Gantt400Exception(i18nText = I18nText("s.gantt.sandbox.dialog.create.name.missed"))
        } else if (name.length > 190) {
            throw Gantt400Exception(i18nText = I18nText("s.gantt.sandbox.dialog.create.name.too-long", 190))
        }
    }

    /**
     * Read on every access, so it reflects the caller of the current request and throws when no
     * user key is available.
     */
    internal val currentUserKey: String
        get() = StructureAuth.getUserKey()
                ?: throw GanttException(i18nText = I18nText("s.gantt.sandbox.creator.empty"))

    /**
     * History tree rows are deleted before item rows, both matched on C_SANDBOX_ID equal to the
     * deleted gantt's id.
     */
    override fun handleGanttDeletion(deletedGanttId: StructureGanttId) {
        aoHelper.delete(HistoryTreeAO::class.java, AOHelper.whereEq("C_SANDBOX_ID", deletedGanttId.ganttId))
        aoHelper.delete(HistoryItemAO::class.java, AOHelper.whereEq("C_SANDBOX_ID", deletedGanttId.ganttId))
    }

}
