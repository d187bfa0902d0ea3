/*
 * Stores Gantt baselines as BaselineAO rows and serves list, get, create, rename, update and
 * remove, checking a baseline permission through BaselineAccessChecker on the gantt or on the
 * loaded row. Each baseline's payload is JSON in C_DATA, written by serialize and read by parse
 * through one shared mapper. Each change records ItemTracker entries for the baseline's name item,
 * its id item, or both, so that dependents refresh. As a deletion and conversion handler, it drops
 * all baselines of a deleted gantt and copies snapshot bars when a planning task is converted.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.ServerGanttIdFactory
import com.almworks.structure.gantt.exception.Gantt400Exception
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.services.PermissionService
import com.almworks.structure.gantt.services.User
import com.almworks.structure.gantt.services.conversion.GanttPlanningTaskConversionEvent
import com.almworks.structure.gantt.services.conversion.GanttPlanningTaskConversionHandler
import com.almworks.structure.gantt.services.deletion.GanttDeletionHandler
import com.almworks.structure.gantt.storage.entity.BaselineAO
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.almworks.structure.gantt.util.JsonUtil
import com.fasterxml.jackson.databind.ObjectMapper
import net.java.ao.DBParam
import org.apache.commons.lang3.StringUtils

class AOBaselineManager(
    private val baselineHelper: BaselineHelper,
    private val aoHelper: AOHelper,
    private val itemTracker: ItemTracker,
    override val permissionService: PermissionService
) : BaselineManagerInternal, BaselineAccessChecker, GanttDeletionHandler, GanttPlanningTaskConversionHandler {

    /**
     * Needs VIEW on the gantt itself and returns its baselines oldest first by C_TIMESTAMP, or an
     * empty list when it has none.
     */
    override fun list(ganttId: Long): List<BaselineInfo> {
        checkAccessible(BaselinePermissionSubject.gantt(ganttId), BaselinePermission.VIEW)
        return aoHelper.findSorted(
            BaselineAO::class.java,
            aoHelper.ascending("C_TIMESTAMP"),
            AOHelper.whereEq("C_GANTT_ID", ganttId)
        ).map { of(it) }

    }

    /**
     * The row is loaded before the VIEW check, so an unknown id gives a not-found error whatever
     * the caller's rights.
     */
    override fun get(baselineId: Long): BaselineInfo {
        return load(baselineId).also {
            checkAccessible(it, BaselinePermission.VIEW)
        }.let { of(it) }
    }

    /**
     * The name is trimmed before validation, so "  Q1  " is stored as "Q1" and a name of only
     * spaces fails as blank.
     */
    override fun create(ganttId: Long, name: String, params: BaselineCreateParams): BaselineInfo {
        checkAccessible(BaselinePermissionSubject.gantt(ganttId), BaselinePermission.CREATE)
        val trimmedName = name.trim()
        validateBaselineName(trimmedName)
        val baselineData = when (params) {
            is JiraBasedBaselineParams -> createJiraBasedBaselineData(params).let { JiraBasedBaselineDataDto.toDto(it) }
            is SnapshotBaselineParams -> SnapshotBaselineDataDto.toDto(baselineHelper.takeSnapshotBaselineForGantt(ganttId))
        }

        // Baseline data, including a snapshot, is built before this check, but nothing is written
        // for a guest.
        when (val user = permissionService.user) {
            is User.LoggedInUser -> {
                val currentUserKey = user.key
                // Only the name item is recorded here; no id item is recorded for the new row.
                return (aoHelper.create(
                    BaselineAO::class.java,
                    DBParam("C_GANTT_ID", ganttId),
                    DBParam("C_NAME", trimmedName),
                    DBParam("C_CREATOR", currentUserKey),
                    DBParam("C_TIMESTAMP", System.currentTimeMillis()),
                    DBParam("C_DATA", serialize(baselineData))
                ) as BaselineAO)
                    .also { itemTracker.recordChange(ServerGanttIdFactory.baselineName(trimmedName)) }
                    .let { of(it) }
            }

            is User.Guest -> throw GanttException(null, null, I18nText("s.gantt.baseline.creator.empty"))
        }
    }

    /**
     * The name is validated before loading, so an invalid name fails with 400 even for an unknown
     * id. The old info is taken before the change, so the returned pair is (before, after), and
     * both the old and the new name items are recorded.
     */
    override fun rename(baselineId: Long, name: String): Pair<BaselineInfo, BaselineInfo> {
        val trimmedName = name.trim()
        validateBaselineName(trimmedName)
        val baseline = load(baselineId)
        val oldBaseline = baseline.let { of(it) }
        checkAccessible(baseline, BaselinePermission.EDIT)
        baseline.name = trimmedName
        baseline.save()
        itemTracker.recordChange(ServerGanttIdFactory.baselineName(baseline.name))
        itemTracker.recordChange(ServerGanttIdFactory.baselineName(oldBaseline.name))
        itemTracker.recordChange(ServerGanttIdFactory.baseline(baselineId, baseline.ganttId))
        return oldBaseline to of(baseline)
    }

    /**
     * The creator string is stored as given, with no validation, and only the baseline's id item
     * is recorded.
     */
    fun changeCreator(baselineId: Long, creator: String): BaselineInfo {
        val baseline = load(baselineId)
        checkAccessible(baseline, BaselinePermission.EDIT)
        baseline.setCreator(creator)
        baseline.save()
        itemTracker.recordChange(ServerGanttIdFactory.baseline(baselineId, baseline.ganttId))
        return of(baseline)
    }


    /**
     * No permission check is made and no order is applied, unlike list.
     */
    fun listByCreator(creator: String): List<BaselineInfo> =
        aoHelper.find(BaselineAO::class.java, AOHelper.whereEq("C_CREATOR", creator)).map { of(it) }

    /**
     * Needs EDIT; the returned info comes from the row loaded before the delete.
     */
    override fun remove(baselineId: Long): BaselineInfo {
        val baseline = load(baselineId)
        checkAccessible(baseline, BaselinePermission.EDIT)
        aoHelper.delete(BaselineAO::class.java, AOHelper.whereEq("C_ID", baselineId))
        itemTracker.recordChange(ServerGanttIdFactory.baselineName(baseline.name))
        itemTracker.recordChange(ServerGanttIdFactory.baseline(baselineId, baseline.ganttId))
        return of(baseline)
    }

    /**
     * Delegates to the BaselineAccessChecker implementation of the check.
     */
    override fun isAccessible(subject: BaselinePermissionSubject, permission: BaselinePermission): Boolean {
        return super<BaselineAccessChecker>.isAccessible(subject, permission)
    }

    /**
     * No permission check here; a payload that parse cannot read turns a null result into a
     * GanttException naming the id.
     */
    override fun getData(baselineId: Long): BaselineDataDto {
        val baseline = load(baselineId)
        return parse(baseline.dataJSON) ?: throw GanttException(I18nText("s.gantt.baseline.parse.error", baselineId))
    }

    /**
     * The name and parameter changes go to the same loaded row and are saved once, after both have
     * passed validation.
     */
    override fun update(baselineId: Long, update: BaselineUpdateParams) {
        val baseline = load(baselineId)
        val oldBaseline = of(baseline)
        checkAccessible(baseline, BaselinePermission.EDIT)
        if (update.name != null) {
            val trimmedName = update.name.trim()
            validateBaselineName(trimmedName)
            baseline.name = trimmedName
            itemTracker.recordChange(ServerGanttIdFactory.baselineName(oldBaseline.name))
        }
        // Any parameter given to a non-Jira-based baseline throws before save, so a name set above
        // in the same call is not saved by this call.
        if (update.params.isNotEmpty()) {
            // getData reads the stored payload, so the changes are applied to the saved
            // parameters.
            val data = getData(baselineId)
            if (data !is JiraBasedBaselineDataDto) {
                throw GanttException("Gantt baselines can't have parameters")
            }
            val newData = updateJiraBasedParams(data, update.params)
            baseline.dataJSON = serialize(newData)
        }
        baseline.save()
        if (update.name != null) {
            itemTracker.recordChange(ServerGanttIdFactory.baselineName(oldBaseline.name))
        }
        itemTracker.recordChange(ServerGanttIdFactory.baselineName(baseline.name))
        itemTracker.recordChange(ServerGanttIdFactory.baseline(baselineId, baseline.ganttId))
    }

    /**
     * MAPPER tolerates unknown properties, so stored JSON with extra fields still parses.
     */
    override fun parse(baselineData: String) =
        JsonUtil.fromJson(baselineData, BaselineDataDto::class.java, MAPPER)

    override fun serialize(baselineData: BaselineDataDto) =
        JsonUtil.toJson(baselineData, MAPPER)

    /**
     * Rows are fetched before the delete so their names and ids can still be recorded: two changes
     * per baseline, for example six for three baselines. No permission check is made.
     */
    override fun handleGanttDeletion(deletedGanttId: StructureGanttId) {
        val criteria = AOHelper.whereEq("C_GANTT_ID", deletedGanttId.ganttId)
        val baselines = aoHelper.find(BaselineAO::class.java, criteria)
        aoHelper.delete(BaselineAO::class.java, criteria)
        val changes = baselines.flatMap {
            listOf(ServerGanttIdFactory.baselineName(it.name), ServerGanttIdFactory.baseline(it.id, it.ganttId))
        }
        itemTracker.recordChanges(changes)
    }

    /**
     * Only snapshot baselines are touched; a baseline with no bar for the source id is skipped and
     * not saved.
     */
    override fun handlePlanningTaskConversion(event: GanttPlanningTaskConversionEvent) {
        val criteria = AOHelper.whereEq("C_GANTT_ID", event.ganttId)
        for (baseline in aoHelper.find(BaselineAO::class.java, criteria)) {
            val data = getData(baseline.id)
            if (data is SnapshotBaselineDataDto) {
                val baselineBar = data.bars[event.sourceGanttId] ?: continue
                // The source bar is kept and copied under the target id, and map plus replaces any
                // bar already stored for the target.
                val newData = data.copy(
                    bars = data.bars + (event.targetGanttId to baselineBar)
                )
                baseline.dataJSON = serialize(newData)
                baseline.save()
                itemTracker.recordChange(ServerGanttIdFactory.baselineName(baseline.name))
                itemTracker.recordChange(ServerGanttIdFactory.baseline(baseline.id, baseline.ganttId))
                logger.info("Baseline {} data for planned task {} was copied to issue {}", baseline.name, event.sourceItemId, event.targetItemId)
            }
        }
    }

    /**
     * Shared lookup for the public methods; a missing row becomes Gantt404Exception.
     */
    private fun load(baselineId: Long) =
        aoHelper.get(BaselineAO::class.java, baselineId) ?: throw Gantt404Exception(I18nText("s.gantt.baseline.notfound", baselineId))

    /**
     * Both specs must parse and must differ; they are stored as JSON of their REST form, not as
     * the raw request strings.
     */
    private fun createJiraBasedBaselineData(request: JiraBasedBaselineParams): JiraBasedBaselineData {
        val startDateSpec: AttributeSpec<*>? = GanttAttributeUtils.parseAttributeSpec(request.startDateSpec)
        val finishDateSpec = GanttAttributeUtils.parseAttributeSpec(request.finishDateSpec)
        if (startDateSpec == null || finishDateSpec == null) {
            throw GanttException(I18nText("s.gantt.baseline.jira-date.empty"))
        }
        if (startDateSpec == finishDateSpec) {
            throw GanttException(I18nText("s.gantt.baseline.dialog.create.finish-date.sameAsStart"))
        }
        return JiraBasedBaselineData(
            JsonUtil.toJson(RestAttributeSpec.toRest(startDateSpec)),
            JsonUtil.toJson(RestAttributeSpec.toRest(finishDateSpec)),
            request.singleStartAsMilestone,
            request.singleFinishAsMilestone
        )
    }

    /**
     * Entries are applied one by one in map order, each copying the result with one field
     * replaced. An unknown key aborts the whole update, so a mix of valid and unknown keys changes
     * nothing.
     */
    private fun updateJiraBasedParams(data: JiraBasedBaselineDataDto, params: Map<String, Any?>): BaselineDataDto {
        var result = data
        for (param in params) {
            result = when (param.key) {
                "startDateSpec" ->  {
                    // A non-String value becomes null here before the parse check.
                    val startDateSpec = param.value as? String
                    if (GanttAttributeUtils.parseAttributeSpec(startDateSpec) == null) {
                        throw GanttException("Start date specification $startDateSpec is missed or invalid")
                    }
                    result.copy(startDateSpec = startDateSpec)
                }
                "finishDateSpec" ->  {
                    val finishDateSpec = param.value as? String
                    if (GanttAttributeUtils.parseAttributeSpec(finishDateSpec) == null) {
                        throw GanttException("Finish date specification $finishDateSpec is missed or invalid")
                    }
                    result.copy(finishDateSpec = finishDateSpec)
                }
                "singleStartAsMilestone" ->  {
                    // A missing or non-Boolean value, such as the string "true", sets the flag to
                    // false.
                    val singleStartAsMilestone = param.value as? Boolean
                    result.copy(singleStartAsMilestone = singleStartAsMilestone ?: false)
                }
                "singleFinishAsMilestone" ->  {
                    val singleFinishAsMilestone = param.value as? Boolean
                    result.copy(singleFinishAsMilestone = singleFinishAsMilestone ?: false)
                }
                else -> throw GanttException("Jira-based baseline doesn't have parameter: ${param.key}")
            }
        }
        return result
    }

    /**
     * Called with the already trimmed name: blank gives 400 and more than 190 characters gives
     * 400, so 190 passes and 191 fails.
     */
    private fun validateBaselineName(name: String) {
        if (StringUtils.isBlank(name)) {
            throw Gantt400Exception(null, I18nText("s.gantt.baseline.name.empty"))
        }
        if (name.length > 190) {
            throw Gantt400Exception(null, I18nText("s.gantt.baseline.name.long"))
        }
    }

    private val logger = createLogger()

    companion object {
        // Maps a row to the BaselineInfo that the public methods return, copying id, gantt id,
        // timestamp, name and creator.
        @JvmStatic
        private fun of(ao: BaselineAO) = BaselineInfo(ao.id, ao.ganttId, ao.timestamp, ao.name, ao.creator)

        // Shared by parse and serialize so that stored baseline JSON is written and read with the
        // same settings.
        private val MAPPER: ObjectMapper = JsonUtil.withUnknownPropertiesMapper()
    }
}
