/*
 * Builds the loader for a baseline start or finish attribute on the server. A spec is handled only
 * when it has a baselineRef parameter and is gantt.start or gantt.finish; otherwise null is
 * returned. The baseline is looked up, its data is fetched, and the data's type picks the path.
 * Snapshot data goes to bar loaders that share a BaselineBarAttributeHelper. Jira-based data goes
 * to loaders that read the baseline's own start and finish specs. A missing baseline, a failed
 * load or an unparsable spec each produce a loader that yields null.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader
import com.almworks.jira.structure.api.attribute.loader.SharedAttributeLoaders
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.structure.gantt.attributes.GanttBarAttributeLoader
import com.almworks.structure.gantt.attributes.RowMapperFactory
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.BaselineManagerInternal
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto
import com.almworks.structure.gantt.baseline.SnapshotBaselineDataDto
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.exception.Gantt404Exception
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.atlassian.jira.datetime.DateTimeFormatterFactory

class ServerBaselineAttributeProvider(
    private val baselineManager: BaselineManagerInternal,
    private val formatterFactory: DateTimeFormatterFactory,
    private val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
    private val forestService: ForestService
) : BaselineAttributeProvider {

    /**
     * Returns null when the spec is not handled here. Otherwise it returns a response wrapping
     * either a snapshot loader or a Jira loader.
     */
    override fun createLoader(
        ganttId: Long,
        spec: AttributeSpec<*>,
        config: Config<*>,
        zoneProvider: CurrentUserZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper,
        itemIdResolver: GanttItemIdResolver
    ): BaselineAttributeResponse? {
        // Specs without a baselineRef parameter get no loader at all.
        if (spec.params.has("baselineRef").not()) {
            return null
        }
        // Only the start and finish ids are served; any other id returns null.
        if (!spec.`is`("gantt.start") && !spec.`is`("gantt.finish")) {
            return null
        }
        // A baseline that can't be found still gets an empty loader, with no BaselineInfo, so the
        // attribute resolves to no value instead of failing.
        val baselineInfo = baselineManager.findBaseline(ganttId, spec)
            ?: return invalidRes(spec, null)
        // A 404 is only logged at debug level. Other GanttExceptions are logged as warnings with
        // the stack trace. Both cases end in the empty loader.
        val baselineDataDto = try {
            baselineManager.getData(baselineInfo.id)
        } catch (e: Gantt404Exception) {
            logger.debug { "Baseline #${baselineInfo.id} not found" }
            return invalidRes(spec, baselineInfo)
        } catch (e: GanttException) {
            logger.warn("Failed to load baseline #${baselineInfo.id} data", e)
            return invalidRes(spec, baselineInfo)
        }

        // This when is used as an expression with no else branch, so it compiles only because
        // these two DTO types cover every type getData can return.
        return when (baselineDataDto) {
            is SnapshotBaselineDataDto -> createSnapshotLoader(
                baselineInfo, baselineDataDto, ganttId, spec,
                config, itemIdResolver, zoneProvider, rowMapperFactory, barMapper
            )
            is JiraBasedBaselineDataDto -> createJiraLoader(spec, baselineInfo, baselineDataDto)
        }
    }

    /**
     * Picks one of four bar loaders by id and format: start or finish, HTML or time. All four
     * share one helper built from the baseline info, the converted snapshot, the item id resolver
     * and the forest service.
     */
    private fun createSnapshotLoader(
        baselineInfo: BaselineInfo,
        baselineDataDto: SnapshotBaselineDataDto,
        ganttId: Long,
        spec: AttributeSpec<*>,
        config: Config<*>,
        itemIdResolver: GanttItemIdResolver,
        zoneProvider: CurrentUserZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
    ): BaselineAttributeResponse {
        val dto = SnapshotBaselineDataDto.fromDto(baselineDataDto)
        val helper = BaselineBarAttributeHelper(baselineInfo, dto, itemIdResolver, forestService)

        // Any id that is not gantt.start is treated as finish. This holds only because
        // createLoader has already rejected every other id.
        val loader: GanttBarAttributeLoader<*> = if (spec.`is`("gantt.start")) {
            // Any format other than HTML, not just TIME, falls through to the time loader.
            if (spec.format == ValueFormat.HTML) {
                BaselineBarStartHtmlAttributeLoader(ganttId, spec.params, config, zoneProvider, rowMapperFactory, barMapper,
                    formatterFactory, helper)
            } else {
                BaselineBarStartTimeAttributeLoader(ganttId, spec.params, config, zoneProvider, rowMapperFactory, barMapper, helper)
            }
        } else {
            if (spec.format == ValueFormat.HTML) {
                BaselineBarFinishHtmlAttributeLoader(ganttId, spec.params, config, zoneProvider, rowMapperFactory, barMapper,
                    formatterFactory, helper)
            } else {
                BaselineBarFinishTimeAttributeLoader(ganttId, spec.params, config, zoneProvider, rowMapperFactory, barMapper, helper)
            }
        }
        return BaselineAttributeResponse.SnapshotLoader(loader)
    }

    private fun createJiraLoader(
        spec: AttributeSpec<*>,
        baselineInfo: BaselineInfo,
        dto: JiraBasedBaselineDataDto
    ): BaselineAttributeResponse {
        // The baseline stores its source start and finish attributes as spec strings. If either
        // one fails to parse, the empty loader is returned.
        val start = GanttAttributeUtils.parseAttributeSpec(dto.startDateSpec)
        val finish = GanttAttributeUtils.parseAttributeSpec(dto.finishDateSpec)
        if (start == null || finish == null) {
            return invalidRes(spec, baselineInfo)
        }
        // The requested spec is recast to HTML or TIME to match the loader's value type. The
        // source specs are always read as TIME, because both loaders start from Long times.
        val loader = if (spec.format == ValueFormat.HTML) {
            JiraBasedBaselineHtmlAttributeLoader(spec.`as`(ValueFormat.HTML), baselineInfo, dto,
                start.`as`(ValueFormat.TIME), finish.`as`(ValueFormat.TIME), issueFieldAttributeRegistry, formatterFactory)
        } else {
            JiraBasedBaselineTimeAttributeLoader(spec.`as`(ValueFormat.TIME), baselineInfo, dto,
                start.`as`(ValueFormat.TIME), finish.`as`(ValueFormat.TIME))
        }
        return BaselineAttributeResponse.JiraLoader(loader)
    }

    companion object {
        private val logger = createLogger()

        // Loader that yields no value, used when the baseline or its data can't be resolved
        private fun invalidRes(spec: AttributeSpec<*>, baselineInfo: BaselineInfo?): BaselineAttributeResponse {
            // Even this empty loader declares whole-forest and structure-context dependencies and
            // the baseline global trail. The trail is built from the spec and a BaselineInfo that
            // may be null.
            val loader: AttributeLoader<*> = SharedAttributeLoaders
                .singleRowLoader(spec)
                .valueFunction { _, _ -> null }
                .dependsOnWholeForest()
                .contextDependency(AttributeContextDependency.STRUCTURE)
                .globalTrail(baselineGlobalTrail(spec, baselineInfo))
                .build()
            return BaselineAttributeResponse.JiraLoader(loader)
        }
    }
}
