/*
 * Builds the runtime GanttConfig for one gantt and serves config metadata. getConfig loads the
 * stored config bean with defaults applied and derives scheduling settings, estimates and resource
 * assignment from it. It then builds a Jira issue-link dependency provider and combines it with
 * the dependency and attribute providers that GanttManager supplies for the gantt. The item id
 * resolver, the forest spec from the context, the structure owner and the single EstimateProvider
 * are shared among the pieces it builds. The remaining methods delegate bean creation and bulk
 * initialization to AOGanttConfigBeanManager, and list the Jira link types and the precisions for
 * the REST layer.
 */
package com.almworks.structure.gantt.config;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.lucene.StructureLuceneHelper;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.attributes.BarAttributeProvider;
import com.almworks.structure.gantt.attributes.BarAttributeProviderComposite;
import com.almworks.structure.gantt.attributes.IssueFieldBarAttributeProvider;
import com.almworks.structure.gantt.calendar.WorkCalendarManager;
import com.almworks.structure.gantt.estimate.EstimateProvider;
import com.almworks.structure.gantt.estimate.EstimateProviderFactory;
import com.almworks.structure.gantt.gantt.Gantt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.links.BarDependencyProvider;
import com.almworks.structure.gantt.links.DependencyUpdateSelectingProvider;
import com.almworks.structure.gantt.links.IssueLinkBarDependencyProvider;
import com.almworks.structure.gantt.links.LinkDirection;
import com.almworks.structure.gantt.links.LinkableHelper;
import com.almworks.structure.gantt.links.StructureAwareLinkableHelper;
import com.almworks.structure.gantt.precision.Precision;
import com.almworks.structure.gantt.precision.PrecisionManager;
import com.almworks.structure.gantt.resources.AssignmentIndexReaderFactory;
import com.almworks.structure.gantt.resources.GanttAssignmentProvider;
import com.almworks.structure.gantt.resources.NoAssignmentProvider;
import com.almworks.structure.gantt.resources.RowFilter;
import com.almworks.structure.gantt.resources.SingleAssignmentProvider;
import com.almworks.structure.gantt.rest.data.config.RestGanttConfigMeta;
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver;
import com.almworks.structure.gantt.storage.id.GanttItemIdResolverImpl;
import com.almworks.structure.gantt.storage.index.ForestIndexSupplier;
import com.atlassian.fugue.Either;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JiraGanttConfigManager implements GanttConfigManager {
  /**
   * Key of the Jira application option whose boolean value tells the estimate provider factory
   * whether time tracking is on.
   */
  private static final String JIRA_OPTION_TIMETRACKING = "jira.option.timetracking";

  /**
   * Only bars of type TASK pass; getConfig hands this to every RowFilter it builds.
   */
  private static final Predicate<BarType> DEFAULT_RESOURCE_PREDICATE = type -> type == BarType.TASK;

  private final IssueLinkManager myLinkManager;

  private final UserManager myUserManager;

  private final RowManager myRowManager;

  /**
   * Loads and stores config beans; every bean read here goes through it without a permission
   * check.
   */
  private final AOGanttConfigBeanManager myConfigBeanManager;

  private final IssueService myIssueService;

  private final DateTimeFormatterFactory myDateTimeFormatterFactory;

  private final ItemResolver myItemResolver;

  private final IssueEventBridge myEventBridge;

  private final StructureAttributeService myAttributeService;

  private final IssueLinkTypeManager myLinkTypeManager;

  private final GanttManager myGanttManager;

  private final EstimateProviderFactory myEstimateProviderFactory;

  private final ApplicationProperties myJiraApplicationProperties;

  private final IssueFieldAttributeRegistry myIssueFieldAttributeRegistry;

  private final ForestService myForestService;

  private final ItemTypeRegistry myItemIdRegistry;

  private final ForestAccessCache myForestAccessCache;

  private final StructureLuceneHelper myLuceneHelper;

  private final StructureManager myStructureManager;

  private final AssignmentIndexReaderFactory myIndexReaderFactory;

  /**
   * Fills unset bean values before getConfig derives anything from the bean.
   */
  private final GanttConfigDefaults myGanttConfigDefaults;

  private final ZoneProvider myZoneProvider;

  /**
   * Only stores the injected collaborators; no call is made and nothing is checked here.
   */
  public JiraGanttConfigManager(IssueLinkManager linkManager,
      UserManager userManager,
      RowManager rowManager,
      AOGanttConfigBeanManager configBeanManager,
      IssueService issueService,
      DateTimeFormatterFactory dateTimeFormatterFactory,
      ItemResolver itemResolver,
      IssueEventBridge eventBridge,
      StructureAttributeService attributeService,
      IssueLinkTypeManager linkTypeManager,
      GanttManager ganttManager,
      EstimateProviderFactory estimateProviderFactory,
      ForestService forestService,
      ItemTypeRegistry itemIdRegistry,
      ForestAccessCache forestAccessCache,
      ApplicationProperties jiraApplicationProperties,
      IssueFieldAttributeRegistry issueFieldAttributeRegistry,
      StructureLuceneHelper luceneHelper,
      StructureManager structureManager,
      AssignmentIndexReaderFactory indexReaderFactory,
      GanttConfigDefaults ganttConfigDefaults,
      ZoneProvider zoneProvider)
  {
    myConfigBeanManager = configBeanManager;
    myLinkManager = linkManager;
    myUserManager = userManager;
    myRowManager = rowManager;
    myIssueService = issueService;
    myDateTimeFormatterFactory = dateTimeFormatterFactory;
    myItemResolver = itemResolver;
    myEventBridge = eventBridge;
    myAttributeService = attributeService;
    myLinkTypeManager = linkTypeManager;
    myGanttManager = ganttManager;
    myEstimateProviderFactory = estimateProviderFactory;
    myJiraApplicationProperties = jiraApplicationProperties;
    myIssueFieldAttributeRegistry = issueFieldAttributeRegistry;
    myForestService = forestService;
    myItemIdRegistry = itemIdRegistry;
    myForestAccessCache = forestAccessCache;
    myLuceneHelper = luceneHelper;
    myStructureManager = structureManager;
    myIndexReaderFactory = indexReaderFactory;
    myZoneProvider = zoneProvider;
    myGanttConfigDefaults = ganttConfigDefaults;
  }

  @NotNull
  @Override
  public GanttConfig getConfig(@NotNull Gantt gantt, @NotNull WorkCalendarManager workCalendarManager,
      @Nullable ConfigContext context) throws StructureException
  {
    // Fails with a "Config is not found" StructureException when the bean cannot be loaded or
    // defaulted.
    GanttConfigBean bean = getConfigWithDefaults(gantt, workCalendarManager);
    // Stays null for a null context or any context that is not a StructureConfigContext; the null
    // then reaches the assignment and issue-field providers.
    ForestSpec forestSpec = null;
    if (context instanceof StructureConfigContext) {
      forestSpec = ((StructureConfigContext) context).getForestSpec();
    }
    // One resolver instance is shared by the assignment, attribute and both dependency providers
    // and by the result, so all of them map items against the same forest.
    GanttItemIdResolver itemIdResolver = getGanttItemIdResolver(gantt);
    AttributeSpec<?> resourceAttribute = getResourceAttributeSpec(bean);
    boolean timeTrackingEnabled = myJiraApplicationProperties.getOption(JIRA_OPTION_TIMETRACKING);
    EstimateProvider estimateProvider = myEstimateProviderFactory.createProvider(bean, timeTrackingEnabled);
    // A missing "resourcesSpec" in the bean means no resource attribute, which selects
    // NoAssignmentProvider; otherwise assignments are read through the parsed attribute.
    GanttAssignmentProvider assignmentProvider = resourceAttribute == null
        ? NoAssignmentProvider.INSTANCE
        : new SingleAssignmentProvider(myAttributeService, myUserManager, forestSpec, itemIdResolver, resourceAttribute,
            myLuceneHelper, myRowManager, myIndexReaderFactory);
    // Fetched with PermissionLevel.NONE; the structure's owner, not the caller, is the user passed
    // to the issue-field provider and to the row filter.
    Structure structure = myStructureManager.getStructure(gantt.getStructureId(), PermissionLevel.NONE);
    ApplicationUser owner = structure.getOwner();
    // Scheduling settings use the system time zone, and their precision later sets up the
    // PrecisionManager.
    SchedulingSettings schedulingSettings = SchedulingSettings.fromConfig(bean, myZoneProvider.getSystemZone(), myIssueFieldAttributeRegistry);
    BarAttributeProvider issueFieldAttributeProvider = new IssueFieldBarAttributeProvider(schedulingSettings,
        myRowManager, myForestAccessCache, owner, myIssueService, myDateTimeFormatterFactory, myItemResolver,
        myEventBridge, myAttributeService, forestSpec, estimateProvider, myIssueFieldAttributeRegistry);

    // step 0. get JIRA link type params
    BiMap<BarDependency.Type, Long> linkTypeIds = buildLinkTypeIdMap(bean);
    // Holds an entry only for the dependency types whose direction key is present in the bean.
    Map<BarDependency.Type, LinkDirection> linkDirections = buildLinkDirectionMap(bean);

    // step 1. build JIRA link provider
    BarDependencyProvider jiraLinkProvider = getLinkProvider(linkTypeIds, linkDirections, gantt);

    // step 2 +3. process links:
    // read JIRA links and AO links; discard JIRA links overridden by AO links
    BarDependencyProvider aoLinkProvider = myGanttManager.getDependencyProvider(gantt, itemIdResolver);
    // The GanttManager provider is the first argument of the composite below and the issue-field
    // provider the second.
    BarAttributeProvider aoAttributeProvider =
        myGanttManager.getAttributeProvider(gantt, itemIdResolver, schedulingSettings);
    BarAttributeProvider attributeProvider =
        new BarAttributeProviderComposite(aoAttributeProvider, issueFieldAttributeProvider);
    BarDependencyProvider linkProvider =
        new DependencyUpdateSelectingProvider(itemIdResolver, jiraLinkProvider, aoLinkProvider);

    // Precision is taken from the scheduling settings, not read from the bean a second time.
    PrecisionManager precisionManager = PrecisionManager.create(schedulingSettings.getPrecision());
    MaxCapacityResolver maxCapacityResolver = new MaxCapacityResolver(bean);
    // The view calendar id comes from the bean's "viewCalendarId" value.
    GanttPresentationSettings presentationSettings = new GanttPresentationSettings(bean.getLong(
        "viewCalendarId"));
    RowFilter rowFilter = new RowFilter(myForestAccessCache,
        owner,
        DEFAULT_RESOURCE_PREDICATE);
    // The same estimateProvider instance given to the issue-field provider is stored in the
    // config, so both work from one estimate source.
    return new GanttConfig(bean, schedulingSettings, attributeProvider, linkProvider, precisionManager,
        assignmentProvider, itemIdResolver, rowFilter, presentationSettings, maxCapacityResolver, estimateProvider);
  }

  /**
   * Runs the bean manager's initialization for every config and drops the returned list.
   */
  public void initialize(@NotNull WorkCalendarManager workCalendarManager) throws StructureException {
    myConfigBeanManager.getAllAndInitialize(workCalendarManager);
  }

  public List<GanttConfigBean> getAllAndInitializeNoPermissionCheck(@NotNull final WorkCalendarManager workCalendarManager) throws StructureException {
    // StructureAuth.sudo runs the load with elevated rights, so the caller's permissions are not
    // checked; the list from the bean manager is returned as is.
    return StructureAuth.sudo(new CallableE<List<GanttConfigBean>, StructureException>() {
      @Override
      public List<GanttConfigBean> call() throws StructureException {
        return myConfigBeanManager.getAllAndInitialize(workCalendarManager);
      }
    });
  }

  public long createConfig(@NotNull GanttConfigBean bean) {
    // Returns the id that the bean manager assigns to the new stored config.
    return myConfigBeanManager.createConfig(bean);
  }

  /**
   * The result is a BiMap, so each link type id may belong to only one dependency type; two types
   * set to the same id make ImmutableBiMap.copyOf throw IllegalArgumentException.
   */
  private static BiMap<BarDependency.Type, Long> buildLinkTypeIdMap(GanttConfigBean bean) {
    return ImmutableBiMap.copyOf(buildDependencyTypeMapFromConfig(bean,
        GanttConfigKeys.LINK_TYPE_KEYS, bean::getLong));
  }

  private static Map<BarDependency.Type, LinkDirection> buildLinkDirectionMap(GanttConfigBean bean) {
    // The key order must follow the index order of BarDependency.Type, because the helper pairs
    // key i with Type.valueOf(i).
    List<String> linkDirectionKeys = Arrays.asList(GanttConfigKeys.FS_DIRECTION, GanttConfigKeys.FF_DIRECTION,
        GanttConfigKeys.SS_DIRECTION, GanttConfigKeys.SF_DIRECTION);
    return buildDependencyTypeMapFromConfig(bean, linkDirectionKeys, bean::getLinkDirection);
  }

  /**
   * Walks index i over all BarDependency.Type values, pairs configKeys.get(i) with Type.valueOf(i)
   * and skips keys absent from the bean's params. For example, if the params hold only the keys at
   * indices 0 and 2, the map gets exactly two entries, for valueOf(0) and valueOf(2). configKeys
   * needs at least as many entries as there are types, and valueProducer must not return null,
   * since ImmutableMap.Builder rejects null values.
   */
  private static <T> Map<BarDependency.Type, T> buildDependencyTypeMapFromConfig(GanttConfigBean bean,
      List<String> configKeys, Function<String, T> valueProducer) {
    ImmutableMap.Builder<BarDependency.Type, T> mapBuilder = ImmutableMap.builder();
    for (int i = 0; i < BarDependency.Type.values().length; i++) {
      // Only the presence of the key is checked, so a key stored with any value still produces an
      // entry.
      if (!bean.getParams().containsKey(configKeys.get(i))) {
        continue;
      }
      T value = valueProducer.apply(configKeys.get(i));
      mapBuilder.put(BarDependency.Type.valueOf(i), value);
    }
    return mapBuilder.build();
  }

  @NotNull
  private GanttItemIdResolver getGanttItemIdResolver(Gantt gantt) throws StructureException {
    // The resolver indexes the gantt's structure through an unsecured forest source, so item ids
    // resolve regardless of who asked for the config.
    ForestSource forestSource = GanttUtils.getUnsecuredForestSource(gantt.getStructureId(), myForestService);
    return new GanttItemIdResolverImpl(myRowManager, myItemIdRegistry, new ForestIndexSupplier(Either.right(forestSource)));
  }

  @Nullable
  private AttributeSpec<?> getResourceAttributeSpec(GanttConfigBean bean) throws StructureException {
    // The resource attribute is stored as JSON under "resourcesSpec"; a null parse result means
    // the gantt has no resources configured.
    RestAttributeSpec restSpec = GanttUtils.fromJson(bean.getString("resourcesSpec", null),
        RestAttributeSpec.class);
    if (restSpec == null) {
      return null;
    }
    // The USER format id is matched against CoreAttributeSpecs.Format.USER first; any other format
    // id goes through ValueFormat.getStandardFormat.
    ValueFormat<?> format = CoreAttributeSpecs.Format.USER.getFormatId().equals(restSpec.format)
        ? CoreAttributeSpecs.Format.USER
        : ValueFormat.getStandardFormat(restSpec.format);
    // A spec is built only when it has a non-empty id and a resolved format; anything else falls
    // through to the error below.
    if (!StringUtils.isEmpty(restSpec.id) && format != null) {
      //noinspection unchecked
      return new AttributeSpec(restSpec.id, format, restSpec.params);
    }
    // The message includes the parsed spec's text to show which stored value failed.
    throw StructureErrors.GENERIC_ERROR.withMessage("Cannot parse attribute spec for Gantt resources " + restSpec);
  }

  @NotNull
  @Override
  public List<RestGanttConfigMeta.LinkType> getLinkTypes() {
    // One entry per issue link type, in the order IssueLinkTypeManager returns them.
    List<RestGanttConfigMeta.LinkType> result = new ArrayList<>();
    for (IssueLinkType linkType : myLinkTypeManager.getIssueLinkTypes()) {
      result.add(RestGanttConfigMeta.LinkType.fromLinkType(linkType));
    }
    return result;
  }

  @NotNull
  @Override
  public List<RestGanttConfigMeta.RestPrecision> getPrecisions() {
    // Sorted ascending by the length of each precision's unit, so a unit of 3,600,000 ms comes
    // before one of 86,400,000 ms.
    return Arrays.stream(Precision.values())
        .sorted(Comparator.comparingLong(precision -> precision.unit().getDuration().toMillis()))
        .map(RestGanttConfigMeta.RestPrecision::create)
        .collect(Collectors.toList());
  }

  @NotNull
  private BarDependencyProvider getLinkProvider(@NotNull BiMap<BarDependency.Type, Long> linkTypeIds,
      @NotNull Map<BarDependency.Type, LinkDirection> linkDirections, Gantt gantt)
  {
    // Checks dependencies between rows within this gantt's structure
    LinkableHelper linkableHelper = new LinkableHelper(myAttributeService);
    // The lambda binds this gantt's structure id, so every dependency check from the issue-link
    // provider runs against this structure only.
    StructureAwareLinkableHelper structureAwareLinkableHelper =
        (sourceRow, targetRow) -> linkableHelper.checkDependency(gantt.getStructureId(), sourceRow, targetRow);

    // Event bridge and row manager let the provider react to issue link changes and map issues to
    // rows; link type ids and directions select which Jira links become which dependency types.
    return new IssueLinkBarDependencyProvider(linkTypeIds, linkDirections, myLinkManager, myRowManager, myEventBridge,
        structureAwareLinkableHelper);
  }

  private GanttConfigBean getConfigWithDefaults(Gantt gantt, WorkCalendarManager workCalendarManager)
      throws StructureException
  {
    try {
      // Loaded without a permission check, then completed with defaults that may depend on the
      // work calendars.
      GanttConfigBean bean = myConfigBeanManager.getConfigBeanNoPermissionCheck(gantt.getConfigId());
      return myGanttConfigDefaults.applyTo(bean, workCalendarManager);
    } catch (StructureException e) {
      // Any StructureException, including one from applying defaults, is rewrapped as
      // GENERIC_ERROR saying the config is not found, with the original kept as the cause.
      throw new StructureException(StructureErrors.GENERIC_ERROR, null, 0L,
          "Config is not found: " + gantt.getConfigId(), e);
    }
  }
}
