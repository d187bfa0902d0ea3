/*
 * Serves the Gantt dashboard gadget over REST under /gadget. It lists the structures that have a
 * main Gantt as configuration choices, lists and resolves baselines and sandboxes for a Gantt, and
 * checks a full set of saved gadget preferences in validate. Lookup failures are logged and
 * answered with an empty list, the INVALID_OPTION placeholder or an error option. None of these
 * lookups fails the HTTP call. Validation threads one ErrorCollection through the static check
 * helpers, so every bad field is reported together rather than stopping at the first one.
 */
package com.almworks.structure.gantt.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.rest.AbstractResource;
import com.almworks.structure.commons.rest.RestEmpty;
import com.almworks.structure.commons.rest.interceptor.InterceptorDynamicBinding;
import com.almworks.structure.commons.rest.interceptor.jira9.NoCacheRestInterceptorJ9;
import com.almworks.structure.gantt.GanttUtils;
import com.almworks.structure.gantt.baseline.BaselineInfo;
import com.almworks.structure.gantt.baseline.BaselineManagerInternal;
import com.almworks.structure.gantt.exception.GanttException;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.gantt.GanttType;
import com.almworks.structure.gantt.gantt.StructureGanttId;
import com.almworks.structure.gantt.rest.data.RestErrorCollection;
import com.almworks.structure.gantt.rest.data.RestGanttFeatures;
import com.almworks.structure.gantt.rest.data.RestTimeOptionsDto;
import com.almworks.structure.gantt.rest.data.gadget.RestConfigOptions;
import com.almworks.structure.gantt.rest.data.gadget.RestListOption;
import com.almworks.structure.gantt.rest.data.gadget.RestStructureOption;
import com.almworks.structure.gantt.sandbox.Sandbox;
import com.almworks.structure.gantt.sandbox.SandboxManager;
import com.almworks.structure.gantt.settings.GanttDarkFeatures;
import com.almworks.structure.gantt.settings.GanttFeature;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.query.Query;
import com.google.common.collect.ImmutableSet;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.util.StructureUtil.getTextInCurrentUserLocale;

/**
 * Entry points for Gantt gadget.
 */
@Path(value = "/gadget")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.APPLICATION_FORM_URLENCODED})
@Produces({MediaType.APPLICATION_JSON})
@AnonymousAllowed
@AnonymousSiteAccess
@InterceptorChain(NoCacheRestInterceptorJ9.class)
@InterceptorDynamicBinding("com.almworks.structure.commons.rest.interceptor.jira10.NoCacheRestInterceptorJ10")
public class GanttGadgetResource extends AbstractResource {

  // Each preference name is used twice: as the query parameter name of validate and as the field
  // key of the errors it reports. This lets an error message be matched to the preference it came
  // from.
  private static final String PREF_STRUCTURE_ID = "structureId";
  private static final String PREF_FILTER_TYPE = "filterType";
  private static final String PREF_FILTER_QUERY = "filterQuery";
  private static final String PREF_TIMELINE_MODE = "mode";
  private static final String PREF_START_DATE = "startDate";
  private static final String PREF_TODAY_OFFSET = "todayOffset";
  private static final String PREF_TIMELINE_ZOOM = "zoom";
  private static final String PREF_HIERARCHY_LEVEL = "hierarchyLevel";
  private static final String PREF_BASELINE_ID = "baselineId";
  private static final String PREF_MAX_ROWS = "maxRows";
  private static final String PREF_WBS_ENABLED = "wbs";
  private static final String PREF_WBS_MAX_WIDTH = "wbsMaxWidth";
  private static final String PREF_FISCAL_YEAR_START_MONTH = "fiscalYearStartMonth";
  private static final String PREF_SANDBOX_ID = "sandboxId";

  // Type tags carried by RestListOption. getBaseline uses the same strings to choose the source:
  // "baseline" reads the baseline manager and "gantt" reads the sandbox manager.
  private static final String REGULAR_BASELINE_TYPE = "baseline";

  private static final String GANTT_BASELINE_TYPE = "gantt";

  // Inclusive upper bound for todayOffset in from-today mode. It is also passed as the message
  // parameter, so the error text can show the limit.
  private static final int MAX_TODAY_OFFSET_DAYS = 1000;

  // Mode 0 needs no extra field. Mode 1 requires a parseable startDate, and mode 2 requires
  // todayOffset in 0..1000. Any other number is rejected in validate's default branch.
  private static final int TIMELINE_MODE_PROJECT_START = 0;
  private static final int TIMELINE_MODE_FIXED_START = 1;
  private static final int TIMELINE_MODE_FROM_TODAY = 2;

  // Only these exact values pass validate; for example 25 parses as an int but is still rejected.
  private static final Set<Integer> ZOOM_LEVELS = ImmutableSet.of(10, 20, 30, 40, 50, 60, 70);

  // ISO_LOCAL_DATE only accepts a plain year-month-day value with no time or zone part.
  private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

  private static final Logger logger = LoggerFactory.getLogger(GanttGadgetResource.class);

  // Placeholder answered when a single baseline or sandbox cannot be resolved: id -1, an empty
  // name and the regular baseline type.
  private static final RestListOption INVALID_OPTION = new RestListOption(-1, "", REGULAR_BASELINE_TYPE);

  private final StructureManager myStructureManager;
  private final GanttManager myGanttManager;
  private final BaselineManagerInternal myBaselineManager;
  private final SandboxManager mySandboxManager;
  private final StructureQueryParser myStructureQueryParser;
  private final SearchService mySearchService;
  private final GanttDarkFeatures myGanttDarkFeatures;


  @Inject
  public GanttGadgetResource(StructurePluginHelper helper, StructureManager structureManager, GanttManager ganttManager,
      BaselineManagerInternal baselineManager, StructureQueryParser structureQueryParser,
      SearchService searchService, SandboxManager sandboxManager, GanttDarkFeatures ganttDarkFeatures) {
    super(helper);
    this.myStructureManager = structureManager;
    this.myGanttManager = ganttManager;
    this.myBaselineManager = baselineManager;
    this.myStructureQueryParser = structureQueryParser;
    this.mySearchService = searchService;
    this.mySandboxManager = sandboxManager;
    this.myGanttDarkFeatures = ganttDarkFeatures;
  }

  @Path("/options")
  @GET
  public Response getStructures() {
    // The structure list may hold a single error option instead of real structures; see
    // getAvailableStructures.
    List<RestStructureOption> structures = getAvailableStructures();
    Map<String, Boolean> features = RestGanttFeatures.create(myGanttDarkFeatures);
    boolean useISOWeek = RestTimeOptionsDto.get(myHelper.getTimeTrackingConfiguration()).getUseISOWeek();
    return ok(new RestConfigOptions(structures, useISOWeek, features));
  }

  @NotNull
  private List<RestStructureOption> getAvailableStructures() {
    if (!isStructureAvailableToUser()) {
      return errorOption(
          getTextInCurrentUserLocale("s.gantt.gadget.option.structureNotAvailable")
      );
    }

    try {
      return myGanttManager.getAllStructureGanttIds()
          .stream()
          .filter(structureGanttId -> structureGanttId.getType() == GanttType.MAIN)
          .map(this::toRestStructureOption)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
    } catch (GanttException e) {
      logger.error("Failed to load structures list", e);

      return errorOption(
          getTextInCurrentUserLocale(
              "s.gantt.gadget.option.structuresLoadError", e.getMessage()
          )
      );
    }
  }

  @Path("/baselines")
  @GET
  public Response getBaselines(@QueryParam("mainGanttId") String ganttIdParam, @QueryParam("q") String searchTerm) {
    // A null or zero result means no Gantt was chosen, and that gets an empty list rather than an
    // error.
    Long ganttId = StructureUtil.lvn(ganttIdParam);

    if (ganttId == null || ganttId == 0) {
      return ok(Collections.emptyList());
    }

    try {
      // With the SANDBOX feature on, regular baselines come first, followed by the sandboxes.
      // baselines() and sandboxes() call list() before returning their streams, so a
      // GanttException is raised inside this try block.
      if (myGanttDarkFeatures.isEnabled(GanttFeature.SANDBOX)) {
        return ok(Stream.concat(baselines(ganttId, searchTerm), sandboxes(ganttId, searchTerm))
            .collect(Collectors.toList()));
      } else {
        return ok(baselines(ganttId, searchTerm)
            .collect(Collectors.toList()));
      }
    } catch (GanttException e) {
      logger.warn("Failed to load baselines list for Gantt #" + ganttId, e);
      return ok(Collections.emptyList());
    }
  }

  @Path("/sandboxes")
  @GET
  public Response getSandboxes(@QueryParam("mainGanttId") String mainGanttId, @QueryParam("q") String searchTerm) {
    // Same rule as getBaselines: a null or zero id gives an empty list. Filtering by the search
    // term is done in sandboxes().
    Long ganttId = StructureUtil.lvn(mainGanttId);

    if (ganttId == null || ganttId == 0) {
      return ok(Collections.emptyList());
    }

    try {
      return ok(sandboxes(ganttId, searchTerm)
          .collect(Collectors.toList()));
    } catch (GanttException e) {
      logger.warn("Failed to load sandbox list for Gantt #" + ganttId, e);
      return ok(Collections.emptyList());
    }
  }

  @Path("/baseline")
  @GET
  public Response getBaseline(@QueryParam("id") String baselineIdParam, @QueryParam("type") String type) {
    // Unlike the list endpoints, this one also rejects negative ids. The type parameter must match
    // one of the two tags exactly; any other type, including null, gets INVALID_OPTION.
    Long baselineId = StructureUtil.lvn(baselineIdParam);

    if (baselineId == null || baselineId <= 0) {
      return ok(INVALID_OPTION);
    }

    try {
      if (Objects.equals(type, REGULAR_BASELINE_TYPE)) {
        return ok(
            toRestListOption(myBaselineManager.get(baselineId))
        );
      } else if (Objects.equals(type, GANTT_BASELINE_TYPE)) {
        return ok(
            toRestListOption(mySandboxManager.load(baselineId))
        );
      } else {
        return ok(INVALID_OPTION);
      }
    } catch (GanttException e) {
      logger.warn("Failed to load baseline #" + baselineId, e);
      return ok(INVALID_OPTION);
    }
  }

  @Path("/sandbox")
  @GET
  public Response getSandbox(@QueryParam("id") String sandboxIdParam) {
    // Same guards as getBaseline, but it always reads from the sandbox manager, so no type
    // parameter is needed.
    Long sandboxId = StructureUtil.lvn(sandboxIdParam);

    if (sandboxId == null || sandboxId <= 0) {
      return ok(INVALID_OPTION);
    }

    try {
      return ok(
          toRestListOption(mySandboxManager.load(sandboxId))
      );
    } catch (GanttException e) {
      logger.warn("Failed to load sandbox #" + sandboxId, e);
      return ok(INVALID_OPTION);
    }
  }

  @Path("/validate")
  @GET
  public Response validate(@QueryParam(PREF_STRUCTURE_ID) String structureId,
      @QueryParam(PREF_FILTER_TYPE) String filterType,
      @QueryParam(PREF_FILTER_QUERY) String filterQuery,
      @QueryParam(PREF_TIMELINE_MODE) String timelineMode,
      @QueryParam(PREF_START_DATE) String startDate,
      @QueryParam(PREF_TODAY_OFFSET) String todayOffset,
      @QueryParam(PREF_TIMELINE_ZOOM) String timelineZoom,
      @QueryParam(PREF_HIERARCHY_LEVEL) String hierarchyLevel,
      @QueryParam(PREF_BASELINE_ID) String baselineId,
      @QueryParam(PREF_MAX_ROWS) String maxRows,
      @QueryParam(PREF_WBS_ENABLED) boolean wbsEnabled,
      @QueryParam(PREF_WBS_MAX_WIDTH) String wbsMaxWidth,
      @QueryParam(PREF_FISCAL_YEAR_START_MONTH) String fiscalYearStartMonth,
      @QueryParam(PREF_SANDBOX_ID) String sandboxId) {
    logger.debug("{}: GET /gadget/validate structure={}", this, structureId);

    // An unavailable Structure rejects the whole request with a single message before any field is
    // checked.
    if (!isStructureAvailableToUser()) {
      return badRequestWithEntity(
          RestErrorCollection.of(
              getTextInCurrentUserLocale("s.g.structure-unavailable")
          )
      );
    }

    ErrorCollection errors = new SimpleErrorCollection();

    // Structure id is required. The VIEW access check runs only when a nonzero id was parsed, so a
    // missing id yields one error, not two.
    OptionalLong maybeStructureId = checkNonZeroLongField(structureId, PREF_STRUCTURE_ID, errors, "s.gantt.gadget.structureIdNotSelected");
    maybeStructureId.ifPresent(id -> checkField(myStructureManager.isAccessible(id, PermissionLevel.VIEW), PREF_STRUCTURE_ID, errors, "s.g.no-such-structure", id));

    // A null baselineId counts as regular, because startsWith is false for null. This means
    // substring is only reached for values starting with "g". For example, "g42" strips the "g"
    // and checks 42 first as a sandbox and then as the structure's main Gantt. An empty,
    // unparsable or zero baseline passes as no baseline.
    if (isRegularBaseline(baselineId)) {
      Long baseline = StructureUtil.lvn(baselineId);
      checkField(baseline == null || baseline == 0 || isValidBaseline(baseline),
          PREF_BASELINE_ID, errors, "s.gantt.gadget.invalidBaseline");
    } else {
      // cutting `g` char in the beginning
      Long ganttBaselineId = StructureUtil.lvn(baselineId.substring(1));
      // When no valid structure id was parsed, 0 is passed and isOriginalSchedule returns false,
      // so only a sandbox match can satisfy this check.
      checkField(ganttBaselineId == null || ganttBaselineId == 0 ||
              isValidSandbox(ganttBaselineId) || isOriginalSchedule(maybeStructureId.orElse(0L), ganttBaselineId),
          PREF_BASELINE_ID, errors, "s.gantt.gadget.invalidBaseline");
    }
    // The sandbox preference is optional: a null or zero value passes, and only an id that fails
    // to load is an error.
    Long sandbox = StructureUtil.lvn(sandboxId);
    checkField(sandbox == null || sandbox == 0 || isValidSandbox(sandbox),
        PREF_SANDBOX_ID, errors, "s.gantt.gadget.invalidSandbox");

    // A missing or non-numeric mode adds one error and skips the switch entirely, so startDate and
    // todayOffset are not checked in that case.
    OptionalInt maybeTimelineMode = checkIntField(timelineMode, PREF_TIMELINE_MODE, errors, "s.gantt.gadget.invalidTimelineMode");
    maybeTimelineMode.ifPresent(mode -> {
      switch (mode) {
        case TIMELINE_MODE_FIXED_START:
          checkField(isValidDate(startDate), PREF_START_DATE, errors, "s.gantt.gadget.invalidStartDate");
          break;
        case TIMELINE_MODE_FROM_TODAY:
          checkRangedIntField(todayOffset, 0, MAX_TODAY_OFFSET_DAYS, PREF_TODAY_OFFSET, errors, "s.gantt.gadget.invalidTodayOffset", MAX_TODAY_OFFSET_DAYS);
          break;
        default:
          // Reached for mode 0 and for every unknown mode. For example, mode 0 passes, while mode
          // 5 adds invalidTimelineMode.
          checkField(mode == 0, PREF_TIMELINE_MODE, errors, "s.gantt.gadget.invalidTimelineMode");
          break;
      }
    });

    // Zoom is required. A missing value and a value outside ZOOM_LEVELS both report the same
    // message key, so one of the two checks fires and never both.
    OptionalInt maybeZoom = checkIntField(timelineZoom, PREF_TIMELINE_ZOOM, errors, "s.gantt.gadget.invalidTimelineZoom");
    maybeZoom.ifPresent(zoom -> checkField(ZOOM_LEVELS.contains(zoom), PREF_TIMELINE_ZOOM, errors, "s.gantt.gadget.invalidTimelineZoom"));

    // These size-like preferences are optional. A blank value is skipped; otherwise it must parse
    // as an int of at least 0.
    if (!StringUtils.isEmpty(hierarchyLevel)) {
      checkNonNegativeIntField(hierarchyLevel, PREF_HIERARCHY_LEVEL, errors, "s.gantt.gadget.invalidHierarchyLevel");
    }

    if (!StringUtils.isEmpty(maxRows)) {
      checkNonNegativeIntField(maxRows, PREF_MAX_ROWS, errors, "s.gantt.gadget.invalidMaxRows");
    }

    // A missing wbs parameter binds as false under JAX-RS, so the width is only checked when WBS
    // is switched on.
    if (wbsEnabled) {
      if (!StringUtils.isEmpty(wbsMaxWidth)) {
        checkNonNegativeIntField(wbsMaxWidth, PREF_WBS_MAX_WIDTH, errors, "s.gantt.gadget.invalidWbsMaxWidth");
      }
    }

    // filterType is required and must lie in 0..MAX_FILTER_TYPE. When an in-range nonzero number
    // maps to NONE, that is logged as unknown and no query is checked. For any other type, the
    // query is validated against the parsed structure id, or 0 when it is missing.
    OptionalInt filterTypeId = checkRangedIntField(filterType, 0, FilterType.MAX_FILTER_TYPE, PREF_FILTER_TYPE, errors,
        "s.gantt.gadget.invalidFilterType", FilterType.MAX_FILTER_TYPE);
    filterTypeId.ifPresent(typeId -> {
      FilterType type = FilterType.valueOf(typeId);
      if (type == FilterType.NONE && filterTypeId.getAsInt() != 0) {
        logger.error(PREF_STRUCTURE_ID + " = " + structureId +": unknown filterType: " + filterType);
      }

      if (FilterType.NONE != type) {
        validateFilterQuery(type, filterQuery, maybeStructureId.orElse(0L), errors);
      }
    });

    // Required field with inclusive range -1..11; a missing value, 12 or -2 all add the same
    // error.
    checkRangedIntField(fiscalYearStartMonth, -1, 11, PREF_FISCAL_YEAR_START_MONTH, errors, "s.gantt.gadget.invalidFiscalYearStartMonth");

    return errors.hasAnyErrors() ? badRequestWithEntity(RestErrorCollection.of(errors)) : ok(RestEmpty.EMPTY);
  }

  // Anything that does not start with a lowercase "g", null included, is treated as a regular
  // baseline id.
  private boolean isRegularBaseline(String baselineId) {
    return !StringUtils.startsWith(baselineId, "g");
  }

  // The query arrives URL-encoded and is decoded before the blank check. A blank result is always
  // an error, whatever the filter type. Only JQL and SJQL get a syntax check; other non-NONE types
  // pass as long as the query is non-blank.
  private void validateFilterQuery(@NotNull FilterType filter, @Nullable String filterQuery, long structureId,
      @NotNull ErrorCollection errors) {
    String decodedFilterQuery = StructureUtil.decodeURL(filterQuery);

    if (StringUtils.isBlank(decodedFilterQuery)) {
      errors.addError(PREF_FILTER_QUERY, getTextInCurrentUserLocale("s.gantt.gadget.invalidFilterQuery"));
    } else {
      //noinspection SwitchStatementWithoutDefaultBranch
      switch (filter) {
        case JQL:
          validateJqlQuery(decodedFilterQuery, structureId, errors);
          break;
        case SJQL:
          validateSjqlQuery(decodedFilterQuery, errors);
          break;
      }
    }
  }

  // A syntax error is always reported, as a localized message. The semantic check through
  // SearchService runs only when a structure owner can be resolved. When there is no owner, a
  // query that parses is accepted. Only the first semantic error message is added.
  private void validateJqlQuery(@NotNull String filterQuery, long structureId, @NotNull ErrorCollection ec) {
    try {
      Query query = myHelper.getJqlQueryParser().parseQuery(filterQuery);
      ApplicationUser owner = getStructureOwner(structureId);
      if (owner != null) {
        MessageSet messageSet = mySearchService.validateQuery(owner, query);
        if (messageSet.hasAnyErrors()) {
          ec.addError(PREF_FILTER_QUERY, messageSet.getErrorMessages().iterator().next());
        }
      }
    } catch (JqlParseException e) {
      ec.addError(PREF_FILTER_QUERY, e.getParseErrorMessage().getLocalizedErrorMessage(myHelper.getI18n()));
    }
  }

  // Only parsing is checked; the exception's localized message becomes the field error.
  private void validateSjqlQuery(String filterQuery, ErrorCollection ec) {
    try {
      myStructureQueryParser.parse(filterQuery);
    } catch (StructureException e) {
      ec.addError(PREF_FILTER_QUERY, e.getLocalizedMessage());
    }
  }

  // Every failing check goes through here, so each error is stored under the field key with its
  // text localized for the current user.
  private static void checkField(boolean condition, String fieldName, ErrorCollection ec, String i18ErrorKey, Object... i18params) {
    if (!condition) {
      ec.addError(fieldName, getTextInCurrentUserLocale(i18ErrorKey, i18params));
    }
  }

  // Adds exactly one error when the value is missing or not an int, and otherwise adds nothing.
  // Callers run their follow-up checks only on a present value, so a bad field never collects a
  // second error from the same call.
  private static OptionalInt checkIntField(String value, String fieldName, ErrorCollection ec, String i18ErrorKey, Object... i18params) {
    Integer intValue = ivn(value);

    if (intValue == null) {
      ec.addError(fieldName, getTextInCurrentUserLocale(i18ErrorKey, i18params));
      return OptionalInt.empty();
    } else {
      return OptionalInt.of(intValue);
    }
  }

  @NotNull
  private static OptionalInt checkRangedIntField(String value, int min, int max, String fieldName, ErrorCollection ec, String i18ErrorKey, Object... i18params) {
    OptionalInt maybeIntValue = checkIntField(value, fieldName, ec, i18ErrorKey, i18params);
    maybeIntValue.ifPresent(intValue -> checkField(intValue >= min && intValue <= max, fieldName, ec, i18ErrorKey, i18params));
    return maybeIntValue;
  }

  // Integer.MAX_VALUE as the upper bound means only the sign is checked. Values too large for an
  // int already fail parsing in ivn.
  private static void checkNonNegativeIntField(String value, String fieldName, ErrorCollection ec, String i18ErrorKey, Object... i18params) {
    //noinspection ResultOfMethodCallIgnored
    checkRangedIntField(value, 0, Integer.MAX_VALUE, fieldName, ec, i18ErrorKey, i18params);
  }

  private static OptionalLong checkNonZeroLongField(String value, String fieldName, ErrorCollection ec, String i18ErrorKey, Object... i18params) {
    // Only a null or zero result of lvn is rejected here. Any other value is returned for the
    // caller's access check.
    Long longValue = StructureUtil.lvn(value);
    if (longValue == null || longValue == 0) {
      ec.addError(fieldName, getTextInCurrentUserLocale(i18ErrorKey, i18params));
      return OptionalLong.empty();
    } else {
      return OptionalLong.of(longValue);
    }
  }

  @Nullable
  private static Integer ivn(@Nullable String value) {
    // Empty input and anything Integer.parseInt rejects, including numbers beyond int range such
    // as "3000000000", become null, which callers report as invalid.
    if (StringUtils.isEmpty(value)) {
      return null;
    }

    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Nullable
  private RestStructureOption toRestStructureOption(@NotNull StructureGanttId gantt) {
    // A StructureException, for example when the user lacks VIEW permission, gives null.
    // getAvailableStructures filters that null out, so the user never sees that structure.
    try {
      Structure structure = myStructureManager.getStructure(gantt.getStructureId(), PermissionLevel.VIEW);
      return new RestStructureOption(structure.getName(), structure.getId(), gantt.getGanttId());
    } catch (StructureException ignore) {
    }
    return null;
  }

  private Stream<RestListOption> sandboxes(@NotNull Long ganttId, String searchTerm) throws GanttException {
    // A blank search term keeps all entries. Otherwise the match is a case-insensitive substring
    // of the name, using the trimmed term. list() runs eagerly here, so its GanttException reaches
    // the caller's try block.
    return mySandboxManager.list(ganttId).stream()
        .filter(sandbox -> StringUtils.isBlank(searchTerm) || StringUtils.containsIgnoreCase(sandbox.getName(),
            searchTerm.trim()))
        .map(GanttGadgetResource::toRestListOption);
  }

  private Stream<RestListOption> baselines(@NotNull Long ganttId, String searchTerm) throws GanttException {
    // Same filtering as sandboxes(), applied to regular baselines of the given Gantt.
    return myBaselineManager.list(ganttId)
        .stream()
        .filter(baseline -> StringUtils.isBlank(searchTerm) || StringUtils.containsIgnoreCase(baseline.getName(),
            searchTerm.trim()))
        .map(GanttGadgetResource::toRestListOption);
  }

  @NotNull
  private static RestListOption toRestListOption(@NotNull BaselineInfo baseline) {
    // Tagged as a regular baseline, so getBaseline with type "baseline" can resolve the same id
    // again.
    return new RestListOption(baseline.getId(), baseline.getName(), REGULAR_BASELINE_TYPE);
  }

  @NotNull
  private static RestListOption toRestListOption(@NotNull Sandbox gantt) {
    // Tagged "gantt", which getBaseline resolves through the sandbox manager.
    return new RestListOption(gantt.getId(), gantt.getName(), GANTT_BASELINE_TYPE);
  }

  private static boolean isValidDate(@Nullable String date) {
    // An empty date is invalid. Otherwise it must parse as ISO_LOCAL_DATE; a parse failure is
    // logged at warn level and reported as invalid.
    if (StringUtils.isEmpty(date)) {
      return false;
    }

    try {
      DATE_FORMATTER.parse(date);
      return true;
    } catch (DateTimeParseException e) {
      logger.warn("Failed to parse date: " + date);

      return false;
    }
  }

  private boolean isValidBaseline(@NotNull Long baselineId) {
    // Validity means only that get completes without a GanttException; the returned baseline
    // itself is not inspected.
    try {
      myBaselineManager.get(baselineId);
      return true;
    } catch (GanttException ex) {
      return false;
    }
  }

  private boolean isValidSandbox(@NotNull Long sandboxId) {
    // Validity means only that load completes without a GanttException.
    try {
      mySandboxManager.load(sandboxId);
      return true;
    } catch (GanttException ex) {
      return false;
    }
  }

  private boolean isOriginalSchedule(long structureId, @NotNull Long ganttId) {
    // A structure id of 0 means none was supplied, so no main Gantt can match. The id counts as
    // the original schedule only if it equals the id of the structure's main Gantt. A load failure
    // is logged and treated as no match.
    if (structureId == 0L) {
      return false;
    }
    try {
      return myGanttManager.getMainGantt(structureId)
          .map(gantt -> gantt.getId() == ganttId)
          .orElse(false);
    } catch (GanttException e) {
      logger.error("Failed to load main gantt: {}", structureId);
      return false;
    }
  }

  @Nullable
  private ApplicationUser getStructureOwner(long structureId) {
    // Returns null for id 0 or when the owner lookup throws StructureRuntimeException.
    // validateJqlQuery then skips the semantic check.
    if (structureId == 0) {
      return null;
    } else {
      try {
        return GanttUtils.getStructureOwner(myStructureManager, structureId);
      } catch (StructureRuntimeException e) {
        return null;
      }
    }
  }

  @NotNull
  private List<RestStructureOption> errorOption(@NotNull String message) {
    // The message is wrapped in asterisks and given structure and Gantt ids of 0. It comes back as
    // a one-element list in place of the real structure list.
    return Collections.singletonList(new RestStructureOption(StringUtils.wrap(message, '*'), 0, 0));
  }
}
