package com.almworks.structure.gantt.config

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.lucene.StructureLuceneHelper
import com.almworks.structure.gantt.calendar.WorkCalendarManager
import com.almworks.structure.gantt.estimate.EstimationSettingsFactory
import com.almworks.structure.gantt.forest.GanttForestProviderImpl
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.rest.data.config.createSliceQuery
import com.almworks.structure.gantt.services.GanttNotFoundException
import com.almworks.structure.gantt.util.GanttAuthHelper
import com.atlassian.jira.jql.parser.JqlQueryParser

/**
 * The configuration of a gantt as its rows see it: the gantt's stored configuration with the defaults filled in,
 * and its slices matched against the rows of the gantt's forest (read as the gantt's owner). A row goes to the
 * first enabled slice that matches it; the rows no slice takes go to the base slice (the top-level params),
 * which comes last.
 */
class ServerSlicesProvider(
    private val ganttManager: GanttManager,
    private val configBeanManager: AOGanttConfigBeanManager,
    private val ganttConfigDefaults: GanttConfigDefaults,
    private val workCalendarManager: WorkCalendarManager,
    private val forestProvider: GanttForestProviderImpl,
    private val rowManager: RowManager,
    private val jqlQueryParser: JqlQueryParser,
    private val luceneHelper: StructureLuceneHelper,
    private val ganttAuthHelper: GanttAuthHelper,
    private val schedulingSettingsFactory: SchedulingSettingsFactory,
    private val estimationSettingsFactory: EstimationSettingsFactory
) : SlicesProvider<GanttConfigDto> {

    override fun get(ganttId: Long): Config<GanttConfigDto> {
        val gantt = ganttManager.getGantt(ganttId).orElseThrow { GanttNotFoundException(ganttId) }
        val bean = ganttConfigDefaults.applyTo(configBeanManager.getConfigBeanNoPermissionCheck(gantt.configId), workCalendarManager)
        val owner = ganttManager.getOwner(gantt)
        // The forest is read unsecured, then sorted without duplicates, so each row is matched
        // once and ends up in exactly one slice.
        val rows = LongArray(forestProvider.getUnsecuredForestSource(gantt).latest.forest.rows)
        rows.sortUnique()

        val index = LongObjHppcOpenHashMap<Pair<Int, SliceParams>>()
        val slices = ArrayList<Slice<SliceParams>>()
        var rest: LongList = rows
        // Each enabled slice sees only the rows that earlier slices left. The order of the slices
        // therefore decides which slice takes a row.
        bean.slices.forEachIndexed { i, params ->
            if (!params.enabled) return@forEachIndexed
            val query = createSliceQuery(params.query, jqlQueryParser, luceneHelper, rowManager, ganttAuthHelper)
            val (matched, unmatched) = query.match(rest, owner)
            // The index keeps the slice's position in the full list, disabled slices included. For
            // example, the third slice is 2 even when the first is disabled.
            matched.forEach { index.put(it.value(), Pair(i, params)) }
            slices.add(Slice(matched, params, i))
            rest = unmatched
        }
        val base = bean.baseSlice()
        // The base slice takes every row left over and is added last. Its rows get no index entry.
        slices.add(Slice(rest, base, BASE_SLICE_INDEX))
        return Config(bean, base, index, slices, schedulingSettingsFactory, estimationSettingsFactory)
    }
}
