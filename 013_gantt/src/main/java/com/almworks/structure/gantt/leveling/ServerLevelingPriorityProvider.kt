package com.almworks.structure.gantt.leveling

import com.almworks.integers.LongArray
import com.almworks.integers.LongObjMap
import com.almworks.integers.LongSizedIterable
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.isSandbox
import com.almworks.structure.gantt.sandbox.SandboxAttributesProvider
import com.almworks.structure.gantt.util.GanttAuthHelper
import com.atlassian.jira.user.ApplicationUser

/**
 * The leveling priorities of a gantt's rows. A row whose slice names a leveling priority attribute (a custom field
 * or the rank) gets that attribute's value, read as the gantt's owner; the other rows get the priority stored for
 * their gantt item in the gantt (in a sandbox, the sandbox's own value first). A row with none maps to null, which
 * [LevelingPriorityResolver] replaces with its slice's default.
 */
class ServerLevelingPriorityProvider(
    private val attributeService: StructureAttributeService,
    private val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
    private val ganttAssemblyProvider: GanttAssemblyProvider,
    private val forestSpec: ForestSpec,
    private val config: Config<*>,
    private val owner: ApplicationUser?,
    private val gantt: Gantt,
    private val ganttAuthHelper: GanttAuthHelper,
    private val aoHelper: AOHelper,
    private val sandboxAttributesProvider: SandboxAttributesProvider
) : LevelingPriorityProvider {

    override fun getLevelingPriorities(rows: LongSizedIterable): LongObjMap<LevelingPriority?> {
        val result = LongObjHppcOpenHashMap.createForAdd<LevelingPriority?>(rows.size())
        // Every requested row gets a key, so a row with no priority comes back as null rather than
        // absent.
        rows.forEach { result.put(it.value(), null) }
        // These are lazy, so a gantt whose slices all name an attribute never loads the assembly,
        // the stored priorities or the sandbox values.
        val assembly by lazy { ganttAssemblyProvider.get(gantt) }
        val stored by lazy { AOLevelingPriorityProvider(aoHelper, gantt.id).getLevelingPriorities(rows) { assembly.getIdentity(it) } }
        val sandboxed by lazy { if (gantt.isSandbox()) sandboxAttributesProvider[gantt.id] else emptyMap() }
        for ((params, sliceRows) in config.getParams(rows)) {
            val spec = config.getSchedulingSettings(params).getLevelingPrioritySpec()
            if (spec != null) {
                // Read as the owner, so the values do not depend on the user who requests the
                // leveling.
                val values = ganttAuthHelper.sudo(owner, false) {
                    attributeService.getAttributeValues(forestSpec, LongArray.copy(sliceRows), listOf(spec))
                }
                // A null attribute value leaves the row's entry at null.
                sliceRows.forEach { row -> values.get(row.value(), spec)?.let { result.put(row.value(), it) } }
            } else {
                sliceRows.forEach { row ->
                    val rowId = row.value()
                    // A row with no identity in the assembly skips the sandbox lookup, which is
                    // keyed by the serialized id.
                    val sandboxValue = assembly.getIdentity(rowId)?.let { sandboxed[it.serialize()]?.levelingPriority }
                    // A sandbox value wins over the priority stored in the gantt.
                    val priority = sandboxValue?.let { IntLevelingPriority(it) } ?: stored.get(rowId)
                    if (priority != null) result.put(rowId, priority)
                }
            }
        }
        return result
    }

}
