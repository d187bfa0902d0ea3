/*
 * Builds per-Gantt service providers on a Jira server from one set of shared Jira and Structure
 * services. Lookup by id resolves the Gantt through GanttManager, then wraps it in an inner
 * provider object. That provider exposes each service as a lazy property, so a service is built on
 * first access and then reused for the life of that provider. Dependency links come from
 * getLinkProvider, which picks a link extractor by a dark feature flag and wraps it together with
 * the provider's performance data.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.cache.access.ForestAccessCache
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.forest.VersionedForest
import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.agile.GanttSprintScheduler
import com.almworks.structure.gantt.agile.GanttSprintSource
import com.almworks.structure.gantt.assembly.GanttAssemblyProvider
import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.leveling.LevelingPriorityProvider
import com.almworks.structure.gantt.leveling.LevelingPriorityResolver
import com.almworks.structure.gantt.links.BarDependencyProvider
import com.almworks.structure.gantt.links.IssueLinkBarDependencyProvider
import com.almworks.structure.gantt.links.extractors.LinkExtractor
import com.almworks.structure.gantt.links.extractors.LinkManagerBasedExtractor
import com.almworks.structure.gantt.links.extractors.OfBizBasedLinkExtractor
import com.almworks.structure.gantt.links.extractors.PerformanceAwareLinkExtractor
import com.almworks.structure.gantt.perfstats.PerformanceDataProvider
import com.almworks.structure.gantt.precision.PrecisionManager
import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider
import com.almworks.structure.gantt.resources.GanttAssignmentProvider
import com.almworks.structure.gantt.resources.JiraAssignmentProviderFactory
import com.almworks.structure.gantt.resources.ResourceSettingsProviderFactory
import com.almworks.structure.gantt.resources.RowFilter
import com.almworks.structure.gantt.sandbox.SandboxAttributesProvider
import com.almworks.structure.gantt.settings.GanttDarkFeaturesImpl
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.almworks.structure.gantt.util.GanttAuthHelper
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.issue.link.IssueLinkManager
import com.atlassian.jira.ofbiz.OfBizDelegator
import com.atlassian.jira.timezone.TimeZoneManager
import com.atlassian.jira.user.ApplicationUser

/**
 * Holds the shared dependencies for all providers it creates; the internal ones are read by the
 * inner provider and by the lazy initializer objects that receive this manager.
 */
class JiraGanttServiceProviderManager(
        private val linkManager: IssueLinkManager,
        internal val rowManager: RowManager,
        private val configBeanManager: AOGanttConfigBeanManager,
        private val idFactory: GanttIdFactory,
        internal val attributeService: StructureAttributeService,
        internal val ganttManager: GanttManager,
        private val estimateProviderFactory: EstimateProviderFactory<IssueInputParameters>,
        internal val forestService: ForestService,
        internal val itemIdRegistry: ItemTypeRegistry,
        internal val forestAccessCache: ForestAccessCache,
        internal val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
        internal val slicesProvider: SlicesProvider<GanttConfigDto>,
        private val schedulingSettingsFactory: SchedulingSettingsFactory,
        internal val jiraAgile: GreenHopperIntegration,
        internal val aOHelper: AOHelper,
        internal val ganttAssemblyProvider: GanttAssemblyProvider,
        private val ganttDarkFeatures: GanttDarkFeaturesImpl,
        internal val resourceSettingsProviderFactory: ResourceSettingsProviderFactory,
        private val ofBizDelegator: OfBizDelegator,
        internal val timeZoneManager: TimeZoneManager,
        internal val jiraAssignmentProviderFactory: JiraAssignmentProviderFactory,
        internal val ganttAuthHelper: GanttAuthHelper,
        internal val sandboxAttributesProvider: SandboxAttributesProvider,
        internal val ganttSprintSource: GanttSprintSource
) : ServerGanttServiceProviderManager
{
    // A new provider is made on every call, so lazily built services are never shared between two
    // providers, even for the same Gantt.
    override fun getServiceProvider(gantt: Gantt): ServerGanttServiceProvider
    {
        return JiraGanttServiceProvider(gantt)
    }

    override fun getServiceProvider(ganttId: Long): ServerGanttServiceProvider
    {
        // An empty Optional becomes a GanttException carrying the id, e.g. id 42 gives "Gantt #42
        // not found", instead of returning a null provider.
        val gantt = ganttManager.getGantt(ganttId).orElseThrow{ GanttException("Gantt #$ganttId not found") }
        return getServiceProvider(gantt)
    }

    // Passes the bean straight to configBeanManager and returns whatever it returns.
    fun createConfig(bean: GanttConfigDto) = configBeanManager.createConfig(bean)

    // Declared inner so it can reach the manager's private constructor fields through the
    // this@JiraGanttServiceProviderManager qualifier.
    internal inner class JiraGanttServiceProvider(gantt: Gantt) : ServerGanttServiceProvider
    {
        override val estimateProviderFactory = this@JiraGanttServiceProviderManager.estimateProviderFactory
        override val schedulingSettingsFactory = this@JiraGanttServiceProviderManager.schedulingSettingsFactory
        // Each provider gets its own PerformanceDataProvider; getLinkProvider passes this same
        // instance to its extractor, so that data stays tied to one provider.
        override val performanceDataProvider = PerformanceDataProvider()

        val gantt = gantt
        // Computed eagerly when the provider is constructed, from the Gantt's structure id, using
        // the unsecured variant of the spec.
        internal val forestSpec = ForestSpec.structure(gantt.structureId).unsecured
        // The type is nullable, so callers must handle a Gantt with no owner; the initializer gets
        // both the manager and this provider.
        internal val owner: ApplicationUser? by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderOwnerClosure2(this@JiraGanttServiceProviderManager, this))
        override val sprintScheduler: GanttSprintScheduler by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderSprintSchedulerClosure2(this@JiraGanttServiceProviderManager, this))

        // The other lazy values read config, so its initializer runs at most once even when
        // several of them touch it.
        override val config: Config<GanttConfigDto> by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderConfigClosure2(this@JiraGanttServiceProviderManager, this))
        override val attributeProvider: BarAttributeProvider by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderAttributeProviderClosure2(this@JiraGanttServiceProviderManager, this))
        // The initializer here receives this provider first and the manager second, which is the
        // reverse of most neighbouring properties.
        override val linkProvider: BarDependencyProvider by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderLinkProviderClosure2(this, this@JiraGanttServiceProviderManager))
        override val precisionManager: PrecisionManager by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderPrecisionManagerClosure2(this))
        // Builds the same spec as the forestSpec field a second time. Reading itemIdResolver and
        // config here forces those lazy values to initialize before the factory call.
        override val assignmentProvider: GanttAssignmentProvider by lazy {
            val forestSpec = ForestSpec.structure(gantt.structureId).unsecured
            this@JiraGanttServiceProviderManager.jiraAssignmentProviderFactory.createAssignmentProvider(gantt, forestSpec, itemIdResolver, config)
        }
        override val resourceSettingsProvider: DefaultsAwareResourceSettingsProvider by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderResourceSettingsProviderClosure2(this@JiraGanttServiceProviderManager, this))
        override val itemIdResolver: GanttItemIdResolver by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderItemIdResolverClosure2(this@JiraGanttServiceProviderManager, this))
        override val rowFilter: RowFilter by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderRowFilterClosure2(this@JiraGanttServiceProviderManager, this))
        override val presentationSettings: GanttPresentationSettings by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderPresentationSettingsClosure2(this))
        override val maxCapacityResolver: MaxCapacityResolver by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderMaxCapacityResolverClosure2(this))
        override val levelingPriorityResolver: LevelingPriorityResolver by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderLevelingPriorityResolverClosure2(this, this@JiraGanttServiceProviderManager))
        override val levelingPriorityProvider: LevelingPriorityProvider by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderLevelingPriorityProviderClosure2(this@JiraGanttServiceProviderManager, this))
        // Being lazy, the forest is fetched once per provider, so forest changes made later are
        // not seen through the same provider instance.
        override val latestVersionedForest: VersionedForest by lazy(JiraGanttServiceProviderManagerJiraGanttServiceProviderLatestVersionedForestClosure2(this@JiraGanttServiceProviderManager, this))

        // Accepts any Config and builds a new provider on every call without caching, unlike the
        // lazy linkProvider property.
        internal fun getLinkProvider(config: Config<*>): BarDependencyProvider
        {
            // A dark feature switches link extraction from the link manager to direct OfBiz queries
            val useOfBizExtractor = this@JiraGanttServiceProviderManager.ganttDarkFeatures.useOfBizLinkExtractor()
            // The dark feature is re-read on each call, so a flag change affects the next provider
            // built here.
            val linkExtractor: LinkExtractor = if (useOfBizExtractor) {
                // The OfBiz extractor needs the config and the id factory, while the link-manager
                // variant only needs the IssueLinkManager.
                OfBizBasedLinkExtractor(this@JiraGanttServiceProviderManager.ofBizDelegator, config, this@JiraGanttServiceProviderManager.idFactory)
            } else {
                LinkManagerBasedExtractor(this@JiraGanttServiceProviderManager.linkManager)
            }
            // Passes this provider's own performanceDataProvider, so whatever the wrapper collects
            // ends up in the instance this provider exposes.
            val performanceAwareExtractor = PerformanceAwareLinkExtractor(linkExtractor, performanceDataProvider)
            // rowManager needs no qualifier because it is internal on the manager and the inner
            // class can see it.
            val linkProvider = IssueLinkBarDependencyProvider(config, rowManager, this@JiraGanttServiceProviderManager.idFactory, performanceAwareExtractor)
            return linkProvider
        }
    }

}
