/*
 * Connects the Gantt feature to the Structure core extension point: it gives license flags to the
 * widget, answers Gantt chart polls arriving as REST data, and supplies app support info. A poll
 * is converted into a request with a shared Jackson mapper, the gantt id is resolved for the
 * requested structure, and the gantt service is polled with the client's data version and a time
 * limit read from a dark feature. A successful update is turned into a chart DTO together with the
 * gantt's custom markers. Each failure along this path is returned as an error object instead of
 * being thrown. Every collaborator comes through the constructor into a final field, so a request
 * shares no mutable state with other requests.
 */
package com.almworks.structure.gantt;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.i18n.I18nProvider;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.rest.RestStructureError;
import com.almworks.structure.gantt.attributes.AgileHelper;
import com.almworks.structure.gantt.attributes.ServerAgileHelper;
import com.almworks.structure.gantt.calendar.WorkCalendarManager;
import com.almworks.structure.gantt.config.CurrentUserZoneProvider;
import com.almworks.structure.gantt.config.GanttConfigDefaults;
import com.almworks.structure.gantt.exception.ExceptionUtillKt;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.GanttExtensionsKt;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal;
import com.almworks.structure.gantt.license.GanttAppSupportInfo;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.almworks.structure.gantt.rest.ConfigValidationContextFactory;
import com.almworks.structure.gantt.rest.data.RestGanttChartDto;
import com.almworks.structure.gantt.rest.data.RestGanttErrorDto;
import com.almworks.structure.gantt.rest.data.RestGanttRequest;
import com.almworks.structure.gantt.safe.SafeConfigHelper;
import com.almworks.structure.gantt.sandbox.SandboxManager;
import com.almworks.structure.gantt.services.GanttService;
import com.almworks.structure.gantt.services.Result;
import com.almworks.structure.gantt.services.UpdateWithPermissions;
import com.almworks.structure.gantt.statistics.GanttStatisticsRecorder;
import com.almworks.structure.gantt.timeline.CustomMarker;
import com.almworks.structure.gantt.timeline.CustomMarkerManager;
import com.almworks.structure.gantt.timezone.TimezoneDefinitionProvider;
import com.almworks.structure.gantt.util.JsonUtil;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GanttCoreExtension implements StructureCoreExtension {
  private static final Logger logger = LoggerFactory.getLogger(GanttCoreExtension.class);

  /**
   * One mapper is shared by every call; it is only used to convert the untyped request data into a
   * RestGanttRequest.
   */
  private static final ObjectMapper MAPPER = JsonUtil.defaultMapper();

  /**
   * Dark feature key for the poll time limit in seconds; it is read on every request, so a changed
   * value applies to the next poll.
   */
  private static final String POLL_TIMEOUT_KEY = "structure.gantt.settings.pollTimeLimit";

  /**
   * Used as the limit, 10 seconds, when the dark feature gives no value.
   */
  private static final int DEFAULT_POLL_TIMEOUT = 10;

  private final GanttService myGanttService;
  private final CurrentUserZoneProvider myZoneProvider;
  private final TimezoneDefinitionProvider myTimezoneDefinitionProvider;
  private final IssueLinkTypeManager myIssueLinkTypeManager;
  private final ConfigValidationContextFactory myConfigValidationContextFactory;
  private final StructurePluginHelper myHelper;
  private final GanttConfigDefaults myGanttConfigDefaults;
  private final WorkCalendarManager myWorkCalendarManager;
  private final DoubleConverter myDoubleConverter;
  private final GanttLicenseManager myLicenseManager;
  private final ResourceLevelingManagerInternal myResourceLevelingManager;
  private final SandboxManager mySandboxManager;
  private final GanttManager myGanttManager;
  private final I18nProvider myI18nProvider;
  private final AgileHelper myAgileHelper;
  private final CustomMarkerManager myCustomMarkerManager;
  private final GanttStatisticsRecorder myStatisticsRecorder;
  private final SafeConfigHelper mySafeConfigHelper;

  public GanttCoreExtension(CurrentUserZoneProvider zoneProvider,
                            GanttService ganttService,
                            TimezoneDefinitionProvider timezoneDefinitionProvider,
                            IssueLinkTypeManager issueLinkTypeManager,
                            ConfigValidationContextFactory configValidationContextFactory,
                            StructurePluginHelper pluginHelper,
                            GanttConfigDefaults ganttConfigDefaults,
                            SandboxManager sandboxManager,
                            WorkCalendarManager workCalendarManager,
                            DoubleConverter doubleConverter,
                            GanttLicenseManager licenseManager,
                            ResourceLevelingManagerInternal resourceLevelingManager,
                            GanttManager ganttManager,
                            I18nProvider i18nProvider,
                            ServerAgileHelper agileHelper,
                            CustomMarkerManager customMarkerManager,
                            GanttStatisticsRecorder statisticsRecorder,
                            SafeConfigHelper safeConfigHelper
                            ) {
    myZoneProvider = zoneProvider;
    myGanttService = ganttService;
    myTimezoneDefinitionProvider = timezoneDefinitionProvider;
    myIssueLinkTypeManager = issueLinkTypeManager;
    myConfigValidationContextFactory = configValidationContextFactory;
    myHelper = pluginHelper;
    myGanttConfigDefaults = ganttConfigDefaults;
    myWorkCalendarManager = workCalendarManager;
    myDoubleConverter = doubleConverter;
    myLicenseManager = licenseManager;
    myResourceLevelingManager = resourceLevelingManager;
    myGanttManager = ganttManager;
    myI18nProvider = i18nProvider;
    mySandboxManager = sandboxManager;
    myAgileHelper = agileHelper;
    myCustomMarkerManager = customMarkerManager;
    myStatisticsRecorder = statisticsRecorder;
    mySafeConfigHelper = safeConfigHelper;
  }

  @Nullable
  @Override
  public Map<String, Object> getConfigurationForWidget() {
    // The widget gets two flags: "licensed" is always true here, while "effective_licensed"
    // carries the license manager's real answer.
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    builder.put("licensed", true);
    builder.put("effective_licensed", myLicenseManager.isLicensed());
    return builder.build();
  }

  @Nullable
  @Override
  public Object getRestResponseData(@Nullable Object requestData) {
    // Null request data produces a null response further down, without any lookup.
    if (requestData != null) {
      RestGanttRequest ganttRequest;
      try {
        // convertValue throws IllegalArgumentException when the data does not fit the request
        // shape; that case is answered with an exception DTO rather than rethrown.
        ganttRequest = MAPPER.convertValue(requestData, RestGanttRequest.class);
      } catch (IllegalArgumentException e) {
        StructureUtil.warnExceptionIfDebug(logger, "Illegal Gantt request format", e);
        return RestGanttErrorDto.exception(e);
      }

      // A request without a version is treated as starting from DataVersion.ZERO.
      DataVersion version = ganttRequest.version == null ? DataVersion.ZERO : ganttRequest.version.toModel();
      long structureId = ganttRequest.structureId;
      try {
        // For example, with no dark feature value the service below waits at most
        // Duration.ofSeconds(10).
        int timeout = DarkFeatures.getInteger(POLL_TIMEOUT_KEY, DEFAULT_POLL_TIMEOUT);

        // Resolves which gantt to use from the structure id and the optional gantt id in the
        // request; error messages are localized for the current user.
        Result<Long> ganttIdResult =
            GanttExtensionsKt.getExistingGanttId(myGanttManager, structureId, ganttRequest.ganttId, myI18nProvider.forCurrentUser());
        // When the id cannot be resolved, the failure is returned with the structure id and the
        // chart service is never polled.
        if (!ganttIdResult.isValid()) {
          //noinspection unchecked
          return RestGanttErrorDto.errorResult((Result.Failure<Long>) ganttIdResult, structureId);
        }

        // Passes the resolved id, the client's version and the time limit; the result either holds
        // an update with permissions or a failure.
        Result<UpdateWithPermissions> gantt =
            myGanttService.tryGetGanttChart(ganttIdResult.getResult(), version, Duration.ofSeconds(timeout));

        if (gantt.isValid()) {
          UpdateWithPermissions ganttResult = gantt.getResult();
          // This assert runs only when assertions are enabled; otherwise a null result would fail
          // on the next call.
          assert (ganttResult != null);
          // Markers are listed by the main gantt id of the returned chart, which is taken from the
          // result rather than from the id resolved above.
          List<CustomMarker> customMarkers = myCustomMarkerManager.list(ganttResult.getGantt().getMainGanttId());
          // The active user is recorded only when a chart is actually returned, not for errors.
          myStatisticsRecorder.recordActiveUser();
          // The chart DTO is built in the current user's time zone, and the structure id is copied
          // into it.
          return RestGanttChartDto.of(ganttResult,
              myTimezoneDefinitionProvider,
              myIssueLinkTypeManager,
              myConfigValidationContextFactory.newValidationContext(),
              myHelper,
              myGanttConfigDefaults,
              myWorkCalendarManager,
              myResourceLevelingManager,
              mySandboxManager,
              myDoubleConverter,
              myZoneProvider.getCurrentUserZone(),
              structureId,
              Collections.emptyList(),
              Collections.emptyList(),
              myLicenseManager,
              myAgileHelper.isRelevantSprintsEnabled(),
              customMarkers,
              mySafeConfigHelper
              );
        }

        //noinspection unchecked
        return RestGanttErrorDto.errorResult((Result.Failure<UpdateWithPermissions>) gantt, structureId);
      } catch (GanttException e) {
        // Gantt-specific failures keep their own REST error form through toRestError.
        StructureUtil.warnExceptionIfDebug(logger, "Cannot get Gantt for structure " + structureId, e);
        return ExceptionUtillKt.toRestError(e);
      } catch (Exception e) {
        // Any other exception becomes a text error of the form "Cannot get Gantt for structure 42"
        // plus a newline and the exception message, which appears as "null" when the message is
        // null.
        String message = "Cannot get Gantt for structure " + structureId;
        StructureUtil.warnExceptionIfDebug(logger, message, e);
        return RestStructureError.text(message + "\n" + e.getMessage());
      }
    }

    return null;
  }

  @Nullable
  @Override
  public AppSupportInfo getAppSupportInfo() {
    // A new support info object is created on each call, wrapping the shared license manager.
    return new GanttAppSupportInfo(myLicenseManager);
  }
}
