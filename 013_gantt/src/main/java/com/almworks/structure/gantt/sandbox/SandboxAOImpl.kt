package com.almworks.structure.gantt.sandbox

import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.gantt.SandboxSettings

/**
 * A sandbox as stored: a gantt of type SANDBOX, with the sandbox settings it carries. Name,
 * creator, description and update time can be changed; [gantt] is the gantt to store with them.
 */
internal class SandboxAOImpl(private val stored: Gantt, override val changeCounter: Int) : Sandbox {
    /**
     * A copy, so the setters here never change the stored gantt's settings. A gantt with no
     * settings starts from its main gantt id.
     */
    private val settings: SandboxSettings = (stored.sandboxSettings ?: SandboxSettings(stored.mainGanttId)).copy()

    override val id: Long
        get() = stored.id

    override var name: String? = stored.name

    override val originalGanttId: Long
        get() = settings.originalGanttId

    override var creator: String?
        get() = settings.sandboxCreator
        set(value) {
            settings.sandboxCreator = value
        }

    override var description: String?
        get() = settings.description
        set(value) {
            settings.description = value
        }

    override var updatedAt: Long
        get() = settings.updatedAt
        set(value) {
            settings.updatedAt = value
        }

    override val createdAt: Long
        get() = stored.createdAt

    override val structureId: Long
        get() = stored.structureId

    /**
     * Built fresh on each read with another copy of the settings, so changes to the returned gantt
     * do not reach this sandbox. It carries the current name.
     */
    val gantt: Gantt
        get() = Gantt(
            stored.id, stored.structureId, name, stored.createdAt, stored.configId, stored.startDate, stored.deadline,
            stored.sprintsAndVersionsSettings, stored.isEmailNotificationEnabled, originalGanttId, settings.copy()
        )

    override fun toIGantt(): IGantt = gantt
}
