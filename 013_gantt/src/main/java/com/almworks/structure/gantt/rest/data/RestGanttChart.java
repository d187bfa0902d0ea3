/*
 * Builds the REST response for a gantt chart from a versioned chart update, the caller's
 * permission, the applied and failed effects and the license state. The static of method branches
 * on whether the update is incremental or full and fills only the matching field. Along the way it
 * gathers time zones and work calendars from the chart, its slices and its resource settings, so
 * that each one is sent once. Nested types map permission levels to a four-value enum and turn an
 * incremental update into arrays, id lists and maps through a GanttArraySerializer.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.api.rest.effect.RestEffectBatch;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.ServerGanttIdFactory;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.WorkCalendarManager;
import com.almworks.structure.gantt.config.GanttConfigDefaults;
import com.almworks.structure.gantt.config.LinkNameProvider;
import com.almworks.structure.gantt.config.ServerGanttPermissions;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.leveling.ResourceLevelingManager;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.almworks.structure.gantt.rest.ConfigValidator;
import com.almworks.structure.gantt.rest.GanttArraySerializer;
import com.almworks.structure.gantt.rest.LinkNameProviderImpl;
import com.almworks.structure.gantt.rest.RestGanttError;
import com.almworks.structure.gantt.rest.data.config.GanttConfigBeanUtilsKt;
import com.almworks.structure.gantt.rest.data.config.JiraDoubleConverter;
import com.almworks.structure.gantt.rest.data.config.RestGanttConfig;
import com.almworks.structure.gantt.services.ResourceSettings;
import com.almworks.structure.gantt.services.Result;
import com.almworks.structure.gantt.services.UpdateWithPermissions;
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate;
import com.almworks.structure.gantt.timezone.TimezoneDefinitionProvider;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plain data holder filled only by of; of sets either full or incremental, never both, so the
 * other stays null.
 */
public class RestGanttChart {
  /**
   * Set to 1 when at least one effect batch was applied and 0 otherwise, so it is a flag rather
   * than a count.
   */
  public int successfulActions;
  public List<RestEffectBatch> effects;
  /**
   * Holds the batch ids of the applied effects, in the same order as the effects list.
   */
  public long[] undoEffects;
  public List<RestGanttError> effectErrors;
  public RestVersion version;
  public long structureId;
  public String zoneId;

  // Incremental or full update
  public RestFullGanttChartUpdateDto full;
  public RestIncrementalGanttChartUpdate incremental;

  // Information about the gantt itself
  public RestGanttConfig config;
  public RestGanttPermission permission;

  // Info about calendars
  public List<RestCalendarResponseDto> calendars;
  /**
   * Ids of the main and resource calendars; the calendar data itself is sent in calendars.
   */
  public long calendarId;
  public long resourceCalendarId;

  public RestTimezoneDefinitionsDto timezoneDefinitions;
  public RestFixVersionsDto fixVersions;

  public RestGantt gantt;
  public Map<Integer, RestSchedulingFieldsDto> schedulingFields;

  /**
   * Left null unless the license manager reports the license as expiring.
   */
  public RestLicense expiringLicense;
  public RestResourceLevelingInfo resourceLevelingInfo;

  @NotNull
  public static RestGanttChart of(
      @NotNull UpdateWithPermissions update,
      @NotNull TimezoneDefinitionProvider timezoneDefinitionProvider,
      @NotNull IssueLinkTypeManager issueLinkTypeManager,
      @NotNull ConfigValidator configValidator,
      @NotNull StructurePluginHelper pluginHelper,
      @NotNull GanttConfigDefaults<ServerGanttPermissions> ganttConfigDefaults,
      @NotNull WorkCalendarManager workCalendarManager,
      @NotNull ResourceLevelingManager<?> resourceLevelingManager,
      @Nullable DoubleConverter doubleConverter,
      @NotNull ZoneId zoneId,
      long structureId,
      @NotNull List<AppliedEffectBatch> effects,
      @NotNull List<Result<?>> effectErrors,
      @NotNull GanttLicenseManager licenseManager
  ) {
    VersionedGanttChartUpdate ganttChartUpdate = update.getUpdate();
    DataVersion version = ganttChartUpdate.getVersion();
    RestGanttChart chart = new RestGanttChart();

    // Each slice contributes its resourceTimeZone string, falling back to the chart zone id;
    // ZoneId.of throws on an id it cannot parse.
    List<SliceParams> sliceParams = update.getUpdate().getConfig().getAllSlices();
    Stream<ZoneId> timeZones = sliceParams.stream().map(params -> ZoneId.of(params.getString("resourceTimeZone", zoneId.getId())));
    // These streams are only chained here; each is consumed once, later, by distinct and collect,
    // so they must not be read before that point.
    timeZones = Stream.concat(Stream.of(zoneId), timeZones);

    // The main and resource calendars are always included; each branch below adds the calendars
    // from the resource settings in front of them.
    Stream<WorkCalendar> calendars = Stream.of(ganttChartUpdate.getCalendar(), ganttChartUpdate.getResourceCalendar());
    long finish;
    // The casts below depend on isIncremental matching the concrete update class; a mismatch would
    // throw ClassCastException.
    if (ganttChartUpdate.isIncremental()) {
      VersionedGanttChartUpdate.IncrementalUpdate incrementalUpdate = (VersionedGanttChartUpdate.IncrementalUpdate) ganttChartUpdate;
      // An incremental update contributes zones and calendars only from resource settings that
      // changed, not from all of them.
      timeZones = Stream.concat(incrementalUpdate.getChangedResourceSettings().values().stream().map(ResourceSettings::getZoneId), timeZones);
      calendars = Stream.concat(incrementalUpdate.getChangedResourceSettings().values().stream().map(ResourceSettings::getWorkCalendar), calendars);
      // The range finish is in milliseconds and is used only to choose the year for the time zone
      // definitions.
      finish = incrementalUpdate.getRange().getFinish();
      chart.incremental = RestIncrementalGanttChartUpdate.of(incrementalUpdate);
    } else {
      VersionedGanttChartUpdate.FullUpdate fullUpdate = (VersionedGanttChartUpdate.FullUpdate) ganttChartUpdate;
      // A full update contributes the zones and calendars of every resource setting.
      timeZones = Stream.concat(fullUpdate.getResourceSettings().values().stream().map(ResourceSettings::getZoneId), timeZones);
      calendars = Stream.concat(fullUpdate.getResourceSettings().values().stream().map(ResourceSettings::getWorkCalendar), calendars);
      finish = fullUpdate.getRange().getFinish();
      chart.full = RestFullGanttChartUpdateDto.of(fullUpdate, getSerializer());
    }
    chart.fixVersions = RestFixVersionsDto.of(update.getFixVersionsUpdate());
    chart.version = RestVersion.fromModel(version);
    chart.structureId = structureId;
    chart.zoneId = zoneId.getId();

    LinkNameProvider linkNameProviderFactory = new LinkNameProviderImpl(issueLinkTypeManager, ServerGanttIdFactory.INSTANCE);
    // The config permissions are cast to ServerGanttPermissions to work out the current user's
    // permission on the config.
    chart.config = GanttConfigBeanUtilsKt.toRest(ganttChartUpdate.getConfig(), ganttConfigDefaults, JiraDoubleConverter.forConfig(doubleConverter),
        linkNameProviderFactory, configValidator,
        GanttUtils.getConfigCurrentUserPermission(pluginHelper, (ServerGanttPermissions) ganttChartUpdate.getConfig().getPermissions()), workCalendarManager);
    chart.permission = RestGanttPermission.from(update.getPermission());
    chart.calendarId = ganttChartUpdate.getCalendar().getId();
    chart.resourceCalendarId = ganttChartUpdate.getResourceCalendar().getId();
    // Duplicate zones, such as slices that fall back to the chart zone, are removed before the
    // definitions for the finish year are built.
    chart.timezoneDefinitions = RestTimezoneDefinitionsDto.of(timezoneDefinitionProvider,
        timeZones.distinct().collect(Collectors.toList()), ganttFinishYear(finish, zoneId)
    );
    chart.effects = effects.stream().map(RestEffectBatch::fromAppliedBatch).collect(Collectors.toList());
    chart.undoEffects = effects.stream().mapToLong(AppliedEffectBatch::getBatchId).toArray();
    // distinct relies on WorkCalendar equality, so a resource calendar that equals the main
    // calendar is sent only once.
    chart.calendars = calendars.distinct().map(RestCalendarResponseDto::of).collect(Collectors.toList());
    chart.gantt = RestGantt.of(update.getGantt(), null);
    // The keys come from a map, so toMap never sees a duplicate key here.
    chart.schedulingFields = ganttChartUpdate.getSchedulingSettings().entrySet().stream().collect(
        Collectors.toMap(Map.Entry::getKey, e -> RestSchedulingFieldsDto.of(e.getValue())));
    chart.successfulActions = effects.size() > 0 ? 1 : 0;
    // Each failed result becomes an error entry tagged with this structure id.
    chart.effectErrors = effectErrors.stream()
        .map(r -> RestGanttError.errorResult(r, structureId))
        .collect(Collectors.toList());
    chart.expiringLicense = licenseManager.isLicenseExpiring()
        ? RestLicense.Factory.fromLicenseManager(licenseManager)
        : null;
    // Reports the leveling currently active for this gantt.
    chart.resourceLevelingInfo = RestResourceLevelingInfo.of(resourceLevelingManager.getActiveLevelingInfo(update.getGantt()));
    return chart;
  }

  /**
   * Converts a millisecond timestamp to a year in the given zone. For example, 1704067200000
   * becomes 1704067200 seconds, which is 2024-01-01T00:00Z; in America/New_York that is still 31
   * December, so the result is 2023. Integer division drops the sub-second part.
   */
  private static int ganttFinishYear(long finish, ZoneId zoneId) {
    return Instant.ofEpochSecond(finish / 1000).atZone(zoneId).getYear();
  }

  /**
   * Each call returns a new serializer bound to the server id factory.
   */
  private static GanttArraySerializer getSerializer() {
    return new GanttArraySerializer(ServerGanttIdFactory.INSTANCE);
  }

  /**
   * The permission as sent to the client, reduced to the highest level the caller holds.
   */
  enum RestGanttPermission {
    NONE, VIEW, EDIT, ADMIN;

    /**
     * Levels are checked from highest to lowest, so a permission that includes ADMIN returns ADMIN
     * even though it also includes EDIT and VIEW; one that includes none of the three returns
     * NONE.
     */
    public static RestGanttPermission from(PermissionLevel permission) {
      if (permission.includes(PermissionLevel.ADMIN)) {
        return ADMIN;
      } else if (permission.includes(PermissionLevel.EDIT)) {
        return EDIT;
      } else if (permission.includes(PermissionLevel.VIEW)) {
        return VIEW;
      } else {
        return NONE;
      }
    }

  }

  /**
   * Describes only what changed since fromVersion: bars, rows, dependencies, resources, sprints
   * and boards.
   */
  static class RestIncrementalGanttChartUpdate {
    public RestVersion fromVersion;
    public List<Object[]> changedBars;
    public long[] addedRows;
    public long[] removedRows;
    public List<Object[]> addedDependencies;
    public List<Object[]> changedDependencies;
    public List<Object[]> removedDependencies;
    public RestTimestampRange range;
    public RestIncrementalResourceSettingsUpdate resourceSettings;
    public Map<Long, List<Object[]>> changedSprints;
    public long[] removedBoards;

    @NotNull
    private static RestIncrementalGanttChartUpdate of(@NotNull VersionedGanttChartUpdate.IncrementalUpdate update) {
      RestIncrementalGanttChartUpdate chart = new RestIncrementalGanttChartUpdate();
      GanttArraySerializer serializer = getSerializer();
      chart.changedBars = update.getChangedBars().stream().map(serializer::toArray).collect(Collectors.toList());
      // The primitive id collections are copied into arrays presized to their own size.
      chart.addedRows = update.getAddedRows().toNativeArray(new long[update.getAddedRows().size()]);
      chart.removedRows = update.getRemovedRows().toNativeArray(new long[update.getRemovedRows().size()]);
      // Added and changed dependencies are both looked up by id in the changed dependencies map
      // before serializing, while removed ones serialize the id values themselves.
      chart.addedDependencies = update.getAddedDependencyIds().stream()
          .map(update.getChangedDependencies()::get)
          .map(serializer::toArray).collect(Collectors.toList());
      chart.changedDependencies = update.getChangedDependencyIds().stream()
          .map(update.getChangedDependencies()::get)
          .map(serializer::toArray).collect(Collectors.toList());
      chart.removedDependencies = update.getRemovedDependencyIds().stream().map(serializer::toArray).collect(Collectors.toList());
      chart.fromVersion = RestVersion.fromModel(update.getFromVersion());
      chart.range = RestTimestampRange.toRest(update.getRange());
      // Settings of changed resources are serialized into a map with string keys, so the resource
      // id lists below are also turned into strings to match.
      Map<String, Object[]> resourceSettings = serializer.toMap(update.getChangedResourceSettings());
      chart.resourceSettings = RestIncrementalResourceSettingsUpdate.of(
          update.getAddedResourceIds().stream().map(Object::toString).collect(Collectors.toList()),
          update.getChangedResourceIds().stream().map(Object::toString).collect(Collectors.toList()),
          update.getRemovedResourceIds().stream().map(Object::toString).collect(Collectors.toList()),
          resourceSettings
      );
      // Removed board ids are sent as a plain array, and changed sprints as a map from a long key
      // to serialized rows.
      chart.removedBoards = update.getRemovedBoards().toNativeArray(new long[update.getRemovedBoards().size()]);
      chart.changedSprints = serializer.toMap(update.getChangedSprints());
      return chart;
    }

  }

  /**
   * Groups the added, changed and removed resource ids with the serialized data of the changed
   * resources.
   */
  static class RestIncrementalResourceSettingsUpdate {
    public List<String> addedIds;
    public List<String> changedIds;
    public List<String> removedIds;
    public Map<String, Object[]> changedResources;

    /**
     * Stores the given lists and map as they are, without copying or checking them.
     */
    public static RestIncrementalResourceSettingsUpdate of(List<String> added, List<String> changed, List<String> removed, Map<String, Object[]> changedData) {
      RestIncrementalResourceSettingsUpdate update = new RestIncrementalResourceSettingsUpdate();
      update.addedIds = added;
      update.changedIds = changed;
      update.removedIds = removed;
      update.changedResources = changedData;
      return update;
    }
  }
}
