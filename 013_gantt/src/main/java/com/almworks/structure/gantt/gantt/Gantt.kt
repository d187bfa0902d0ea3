package com.almworks.structure.gantt.gantt

import java.time.LocalDate

/**
 * A gantt of a structure as stored: name, creation time, configuration, start date and deadline,
 * sprint and version settings, whether it sends e-mail notifications, and its creator.
 * A sandbox also has the id of the main gantt it was copied from and its own settings.
 */
class Gantt private constructor(
    override val id: Long,
    override val structureId: Long,
    override val name: String?,
    val createdAt: Long,
    override val configId: Long,
    override val startDate: LocalDate,
    val deadline: LocalDate?,
    val sprintsAndVersionsSettings: SprintsAndVersionsSettings,
    val isEmailNotificationEnabled: Boolean,
    var creator: String?,
    private val originalGanttId: Long?,
    val sandboxSettings: SandboxSettings?
) : IGantt {
    /**
     * A main gantt: it has no original gantt and no sandbox settings, so [type] is MAIN.
     */
    @JvmOverloads
    constructor(
        id: Long, structureId: Long, name: String?, createdAt: Long, configId: Long, startDate: LocalDate,
        deadline: LocalDate?, sprintsAndVersionsSettings: SprintsAndVersionsSettings,
        emailNotificationEnabled: Boolean, creator: String? = null
    ) : this(id, structureId, name, createdAt, configId, startDate, deadline, sprintsAndVersionsSettings,
        emailNotificationEnabled, creator, null, null)

    /**
     * A sandbox of the main gantt [mainGanttId]; its creator is the one in [sandboxSettings].
     */
    constructor(
        id: Long, structureId: Long, name: String?, createdAt: Long, configId: Long, startDate: LocalDate,
        deadline: LocalDate?, sprintsAndVersionsSettings: SprintsAndVersionsSettings,
        emailNotificationEnabled: Boolean, mainGanttId: Long, sandboxSettings: SandboxSettings?
    ) : this(id, structureId, name, createdAt, configId, startDate, deadline, sprintsAndVersionsSettings,
        emailNotificationEnabled, sandboxSettings?.sandboxCreator, mainGanttId, sandboxSettings)

    /**
     * A gantt is a sandbox exactly when it has an original gantt id; its sandbox settings do not
     * decide this.
     */
    override val type: GanttType
        get() = if (originalGanttId == null) GanttType.MAIN else GanttType.SANDBOX

    /**
     * A main gantt is its own main gantt, so this id serves for both kinds.
     */
    override val mainGanttId: Long
        get() = originalGanttId ?: id

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Gantt) return false
        return id == other.id && structureId == other.structureId && name == other.name &&
            createdAt == other.createdAt && configId == other.configId && startDate == other.startDate &&
            deadline == other.deadline && sprintsAndVersionsSettings == other.sprintsAndVersionsSettings &&
            isEmailNotificationEnabled == other.isEmailNotificationEnabled && creator == other.creator &&
            originalGanttId == other.originalGanttId && sandboxSettings == other.sandboxSettings
    }

    /**
     * Hashes fewer fields than [equals] compares, which keeps the contract. The mutable creator is
     * left out, so setting it does not move a gantt within a hash set.
     */
    override fun hashCode(): Int = java.util.Objects.hash(id, structureId, name, configId)

    override fun toString(): String = "Gantt($id, structure $structureId, $type, config $configId)"
}
