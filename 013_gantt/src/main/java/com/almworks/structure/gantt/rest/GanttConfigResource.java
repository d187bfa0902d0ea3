/*
 * Serves the `/config` REST endpoints for Gantt configurations: listing, reading, creating,
 * updating, deleting, counting usages, validating a single slice, and the metadata the config
 * dialog needs. Every endpoint first checks that Structure is available to the user; all but
 * `getMeta` and `listConfigs` also check the license and require non-null, positive parameters.
 * Incoming configs are validated by a fresh `ConfigValidator` per request, converted to model DTOs
 * through `GanttConfigBeanUtilsKt`, and stored by `AOGanttConfigBeanManager`. Stored configs are
 * merged with `GanttConfigDefaults` before being converted back to REST form. After a create or
 * update, the saved config is re-read under sudo and returned.
 */
package com.almworks.structure.gantt.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.rest.AbstractResource;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.ServerGanttIdFactory;
import com.almworks.structure.gantt.calendar.WorkCalendarManager;
import com.almworks.structure.gantt.config.AOGanttConfigBeanManager;
import com.almworks.structure.gantt.config.DoubleConverter;
import com.almworks.structure.gantt.config.GanttConfigDefaults;
import com.almworks.structure.gantt.config.GanttConfigDto;
import com.almworks.structure.gantt.config.LinkNameProvider;
import com.almworks.structure.gantt.exception.Gantt403Exception;
import com.almworks.structure.gantt.exception.Gantt404Exception;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.almworks.structure.gantt.precision.Precision;
import com.almworks.structure.gantt.rest.data.RestGanttErrorDto;
import com.almworks.structure.gantt.rest.data.RestIssueType;
import com.almworks.structure.gantt.rest.data.RestTimeZone;
import com.almworks.structure.gantt.rest.data.RestWorkCalendarMeta;
import com.almworks.structure.gantt.rest.data.config.ConfigDeleteRequestDto;
import com.almworks.structure.gantt.rest.data.config.GanttConfigBeanUtilsKt;
import com.almworks.structure.gantt.rest.data.config.RestGanttConfigDto;
import com.almworks.structure.gantt.rest.data.config.RestGanttConfigMeta;
import com.almworks.structure.gantt.rest.data.config.RestSliceDescriptionDto;
import com.almworks.structure.gantt.services.Result;
import com.almworks.structure.gantt.util.GanttAuthHelper;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.collect.ImmutableMap;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * REST resource for managing Gantt chart configurations.
 */
@Path("/config")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class GanttConfigResource extends AbstractGanttValidatingResource {
  /**
   * Response body for a slice that passed validation; it is immutable, so one instance is shared
   * by all requests.
   */
  private static final Map<String, Boolean> VALID_SLICE = ImmutableMap.of("valid", true);

  private final AOGanttConfigBeanManager myConfigBeanManager;
  private final GanttManager myGanttManager;

  private final DoubleConverter myDoubleConverter;
  private final TimeZoneService myTimeZoneService;

  private final GanttConfigDefaults myGanttConfigDefaults;
  private final WorkCalendarManager myWorkCalendarManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueTypeManager myIssueTypeManager;
  private final ConfigValidationContextFactory myConfigValidationContextFactory;
  private final LinkNameProvider myLinkNameProvider;
  private final PluginAccessor myPluginAccessor;
  private final JiraLicenseManager myJiraLicenseManager;
  private final GanttAuthHelper myGanttAuthHelper;

  @Inject
  public GanttConfigResource(
    final StructurePluginHelper helper,
    final AOGanttConfigBeanManager configBeanManager,
    final GanttManager ganttManager,
    final DoubleConverter doubleConverter,
    final WorkCalendarManager workCalendarManager,
    final TimeZoneService timeZoneService,
    final GanttConfigDefaults ganttConfigDefaults,
    final IssueLinkTypeManager linkTypeManager,
    final IssueTypeManager issueTypeManager, ConfigValidationContextFactory configValidationContextFactory, GanttLicenseManager licenseManager, PluginAccessor pluginAccessor, JiraLicenseManager jiraLicenseManager, GanttAuthHelper ganttAuthHelper) {
    super(helper, licenseManager);
    myConfigBeanManager = configBeanManager;
    myGanttManager = ganttManager;
    myDoubleConverter = doubleConverter;
    myTimeZoneService = timeZoneService;
    myLinkTypeManager = linkTypeManager;
    myWorkCalendarManager = workCalendarManager;
    myGanttConfigDefaults = ganttConfigDefaults;
    myIssueTypeManager = issueTypeManager;
    myConfigValidationContextFactory = configValidationContextFactory;
    // The link name provider is built here from the link type manager rather than injected, and
    // every `toRest` conversion in this class uses it.
    myLinkNameProvider = new LinkNameProviderImpl(myLinkTypeManager, ServerGanttIdFactory.INSTANCE);
    myPluginAccessor = pluginAccessor;
    myJiraLicenseManager = jiraLicenseManager;
    myGanttAuthHelper = ganttAuthHelper;
  }

  /**
   * REST endpoint providing the data needed by the configuration dialog: link types, precisions,
   * calendars, time zones, default parameters, issue types and Agile / Jira Software availability.
   */
  @GET
  @Path("/meta")
  public RestGanttConfigMeta getMeta() throws ErrorResponseException {
    // Only Structure availability is checked here; unlike the CRUD endpoints, this call needs no
    // license.
    checkStructureAvailable();
    RestGanttConfigMeta result = new RestGanttConfigMeta();
    result.linkTypes = getLinkTypes();
    result.precisions = getPrecisions();
    result.calendars = myWorkCalendarManager.getAllBeans().stream().
      map(RestWorkCalendarMeta::fromBean).
      collect(Collectors.toList());
    result.zones = prepareZones();

    // The defaults go through the same `toRest` conversion as stored configs, so the dialog gets
    // default params in the same shape; only `getParams()` of the result is kept.
    GanttConfigDto bean = myGanttConfigDefaults.getConfigBean(myWorkCalendarManager);
    RestGanttConfigDto restDefaultConfigBean = GanttConfigBeanUtilsKt.toRest(bean, myGanttConfigDefaults, myDoubleConverter, myLinkNameProvider, myConfigValidationContextFactory.newValidationContext(), GanttUtils.getConfigCurrentUserPermission(myHelper, bean.getPermissions()), myWorkCalendarManager);
    result.defaults = restDefaultConfigBean.getParams();
    result.issueTypes = myIssueTypeManager.getIssueTypes().stream().map(RestIssueType::fromType).collect(Collectors.toList());
    // Reports false when the Agile plugin with this key is installed but disabled, or is absent.
    result.isAgilePluginEnabled = myPluginAccessor.isPluginEnabled("com.pyxis.greenhopper.jira");
    result.isJiraSoftwareLicensed = myJiraLicenseManager.isLicensed(ApplicationKey.valueOf("jira-software"));
    return result;
  }

  @NotNull
  private List<RestGanttConfigMeta.LinkType> getLinkTypes() {
    List<RestGanttConfigMeta.LinkType> result = new ArrayList<>();
    // Keeps the order returned by the link type manager.
    for (IssueLinkType linkType : myLinkTypeManager.getIssueLinkTypes()) {
        result.add(RestGanttConfigMeta.LinkType.fromLinkType(linkType));
    }
    return result;
  }

  @NotNull
  private static List<RestGanttConfigMeta.RestPrecision> getPrecisions() {
    // Sorts by unit duration in milliseconds, smallest unit first, whatever order the enum
    // declares its constants in.
    return Arrays.stream(Precision.values()).
      sorted(Comparator.comparingLong(precision -> precision.unit().getDuration().toMillis())).
      map(RestGanttConfigMeta.RestPrecision::create).collect(Collectors.toList());
  }

  private List<RestTimeZone> prepareZones() {
    // The context carries the current Structure user, so the zone list and default zone are
    // resolved for that user.
    JiraServiceContextImpl context = new JiraServiceContextImpl(StructureAuth.getUser());
    final TimeZoneInfo defaultTimeZoneInfo = myTimeZoneService.getDefaultTimeZoneInfo(context);
    List<TimeZoneInfo> timeZoneInfos = myTimeZoneService.getTimeZoneInfos(context);
    Stream<TimeZoneInfo> zoneStream = timeZoneInfos.stream();
    // the default zone may be missing from the list of available zones
    if (timeZoneInfos.stream().noneMatch((zi) -> zi.getTimeZoneId().equals(defaultTimeZoneInfo.getTimeZoneId()))) {
      zoneStream = Stream.concat(zoneStream, Stream.of(defaultTimeZoneInfo));
    }
    // Orders by raw UTC offset, which ignores daylight saving, then by city name; for example two
    // zones with offset 0 are ordered by their cities alphabetically.
    return zoneStream.
      sorted(Comparator.comparing((TimeZoneInfo i) -> i.toTimeZone().getRawOffset()).
        thenComparing((Function<TimeZoneInfo, String>) TimeZoneInfo::getCity)).
      map(RestTimeZone::of).
      collect(Collectors.toList());
  }

  @GET
  public List<RestGanttConfigDto> listConfigs() throws GanttException, ErrorResponseException {
    checkStructureAvailable();
    // With PRIMARY strength, case and accent differences are ignored, so "alpha" and "Alpha"
    // compare equal; the stream sort is stable, so such names keep the manager's order.
    Collator collator = Collator.getInstance(StructureUtil.getJiraDefaultLocale());
    collator.setStrength(Collator.PRIMARY);
    return myConfigBeanManager.getGanttConfigBeans().stream().
      map(this::toRestGanttConfig).
      sorted((config1, config2) -> collator.compare(config1.getName(), config2.getName())).
      collect(Collectors.toList());  }

  @POST
  public RestGanttConfigDto createConfig(RestGanttConfigDto config) throws GanttException, ErrorResponseException {
    // Rejects a null body; the config object itself is not a Number, so only the null check
    // applies to it.
    checkWithRestParameters(config);
    ConfigValidator validationContext = myConfigValidationContextFactory.newValidationContext();
    // Any validation error aborts with 400 and the error map as the body, before anything is
    // persisted.
    throwIfErrors(validationContext.checkConfig(config));
    if (config.getPermissions() != null) {
      // The owner key is refreshed before conversion so the stored model carries it.
      config.getPermissions().updateOwnerKey(myHelper.getUserManager());
    }
    // Id 0 is passed because the config is new; the manager returns the assigned id.
    GanttConfigDto dto = GanttConfigBeanUtilsKt.toModel(config, myDoubleConverter, 0);
    long configId = myConfigBeanManager.createConfig(dto);
    // Re-read under sudo, so the response holds the stored config rather than one filtered by the
    // caller's permissions.
    return getRestConfigIgnorePermission(configId);
  }

  @GET
  @Path("/{id}")
  public RestGanttConfigDto getConfig(@PathParam("id") Long configId) throws GanttException, ErrorResponseException {
    checkWithRestParameters(configId);
    return getRestConfig(configId);
  }

  @PUT
  @Path("/{id}")
  public RestGanttConfigDto updateConfig(@PathParam("id") Long configId, RestGanttConfigDto config) throws GanttException, ErrorResponseException {
    // Both the path id and the body must be present, and the id must be positive.
    checkWithRestParameters(configId, config);
    ConfigValidator validationContext = myConfigValidationContextFactory.newValidationContext();
    throwIfErrors(validationContext.checkConfig(config));
    if (config.getPermissions() != null) {
      config.getPermissions().updateOwnerKey(myHelper.getUserManager());
    }
    // The id from the path is the one stored, not any id in the body.
    GanttConfigDto dto = GanttConfigBeanUtilsKt.toModel(config, myDoubleConverter, configId);
    try {
      myConfigBeanManager.updateConfig(dto);
    } catch (Gantt404Exception e) {
      // A not-found result from the update is reported with the "cannot edit" message, so a
      // missing config and a config the user may not edit get the same text.
      throw new Gantt404Exception(null, new I18nText("s.gantt.config.dialog.permissions.cannotEdit"));
    }

    return getRestConfigIgnorePermission(configId);
  }

  @GET
  @Path("/count/{id}")
  public Response getConfigUsageCount(@PathParam("id") Long configId) throws ErrorResponseException {
    checkWithRestParameters(configId);
    // Only the number of gantts using the config is returned, not their ids.
    long[] ganttIds = myGanttManager.getGanttIds(configId);
    return ok(ganttIds.length);
  }

  /**
   * Deletes the config only if no gantt uses it or a replacement config id is given.
   */
  @DELETE
  @Path("/{id}")
  public Response deleteConfig(@PathParam("id") Long configId, ConfigDeleteRequestDto replaceWith) throws GanttException, ErrorResponseException {
    // A delete request must carry a non-null body even when no gantt uses the config.
    checkWithRestParameters(configId, replaceWith);
    long[] ganttIds = myGanttManager.getGanttIds(configId);
    // Deletion happens when no gantt uses the config, or when a replacement id is given; for
    // example, with three gantts using it and replacement id 7, `deleteConfig(configId, 7)` is
    // called. With gantts present and replacement id 0, nothing is deleted and the call still
    // answers 204.
    if (ganttIds.length == 0 || replaceWith.getId() != 0) {
      try {
        myConfigBeanManager.deleteConfig(configId, replaceWith.getId());
      } catch (Gantt403Exception e) {
        // Uses the exception's own message key when it has one, otherwise a generic "cannot
        // delete" key; either becomes a 403 response.
        final String key = e.getI18nText() != null ? e.getI18nText().getI18nKey() : "s.gantt.settings.config.cannotDelete";
        throw new ErrorResponseException(ganttInaccessible(key));
      }
    }
    return noContent();
  }

  @POST
  @Path("/validate/{sliceIndex}")
  public Response validateSlice(@PathParam("sliceIndex") Integer sliceIndex, RestSliceDescriptionDto slice) throws ErrorResponseException {
    checkWithRestParameters(slice);
    // The index is checked separately because `checkWithRestParameters` requires numbers above
    // zero, which would reject index 0.
    check(sliceIndex != null && sliceIndex >= 0);
    ConfigValidator validationContext = myConfigValidationContextFactory.newValidationContext();
    // Validates this slice on its own, without the rest of the config.
    throwIfErrors(validationContext.checkSingleSlice(sliceIndex, slice));

    return ok(VALID_SLICE);
  }

  @NotNull
  private RestGanttConfigDto getRestConfig(final long configId) throws GanttException {
    // Lookup failures from the manager propagate as `GanttException`.
    GanttConfigDto bean = myConfigBeanManager.getConfigBean(configId);
    return toRestGanttConfig(bean);
  }

  @NotNull
  private RestGanttConfigDto toRestGanttConfig(@NotNull GanttConfigDto bean) {
    // Defaults fill in the stored bean, but the user's permission level is computed from the
    // unmerged bean's permissions.
    GanttConfigDto mergedConfig = myGanttConfigDefaults.applyTo(bean, myWorkCalendarManager);
    return GanttConfigBeanUtilsKt.toRest(mergedConfig, myGanttConfigDefaults, myDoubleConverter, myLinkNameProvider, myConfigValidationContextFactory.newValidationContext(), GanttUtils.getConfigCurrentUserPermission(myHelper, bean.getPermissions()), myWorkCalendarManager);
  }

  @NotNull
  // Reads the config without restricting it by the current user's permissions
  private RestGanttConfigDto getRestConfigIgnorePermission(long configId) throws GanttException {
    // Runs the read through the auth helper's sudo, keeping `GanttException` as the thrown type.
    return myGanttAuthHelper.sudoWithGanttException(() -> getRestConfig(configId));
  }

  /**
   * Checks run in order: Structure availability, license, then each parameter. Any null fails; a
   * Number must have a `longValue` above zero, so 0L fails, Integer 5 passes, and Double 0.5 fails
   * because it truncates to 0.
   */
  private void checkWithRestParameters(Object... parameters) throws ErrorResponseException {
    checkStructureAvailable();
    checkLicensed();
    for (Object parameter : parameters) {
      check(parameter != null);
      if (parameter instanceof Number) check(((Number) parameter).longValue() > 0);
    }
  }

  private void checkStructureAvailable() throws ErrorResponseException {
    if (!isStructureAvailableToUser()) throw new ErrorResponseException(permissionViolation());
  }

  private static void throwIfErrors(@NotNull Map<String, Object> errors) throws ErrorResponseException {
    // An empty map means the config or slice is valid; otherwise the errors become a 400 response
    // body.
    if (!errors.isEmpty()) throw new ErrorResponseException(badRequestWithEntity(errors));
  }

  /**
   * Builds an uncached 403 response whose body is a `GANTT_NOT_ACCESSIBLE` error carrying the
   * localized text for the key.
   */
  private Response ganttInaccessible(String key) {
    return Response.status(Response.Status.FORBIDDEN).cacheControl(NO_CACHE).entity(
      RestGanttErrorDto.error(Result.ErrorType.GANTT_NOT_ACCESSIBLE, myHelper.getI18n().getText(key), null)
    ).build();
  }
}
