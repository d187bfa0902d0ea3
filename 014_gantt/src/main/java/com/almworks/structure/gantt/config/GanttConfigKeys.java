package com.almworks.structure.gantt.config;

import com.almworks.structure.gantt.BarDependency;
import com.atlassian.annotations.PublicApi;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This collection of constants is a keys for gantt view config.
 * <p>
 * In general, the config consists of key=value pairs.
 */
@PublicApi
public interface GanttConfigKeys {

  /**
   * Name of gantt view
   */
  String NAME = "name";

  /**
   * Use the original estimate field to calculate estimates.
   */
  String USE_ORIGINAL_ESTIMATE = "useOriginalEstimate";

  /**
   * Use the remaining estimate field to calculate estimates.
   */
  String USE_REMAINING_ESTIMATE = "useRemainingEstimate";

  /**
   * Use a custom field as a source for estimates.
   * @see GanttConfigKeys#CUSTOM_ESTIMATE_SPEC
   */
  String USE_CUSTOM_ESTIMATE = "useCustomEstimate";

  /**
   * Specifies additional field as potential source of estimate values.
   * @see GanttConfigKeys#CUSTOM_ESTIMATE_FORMAT
   */
  String CUSTOM_ESTIMATE_SPEC = "customEstimateSpec";

  /**
   * The format in which values of custom estimate are expressed.
   * @see GanttConfigKeys#CUSTOM_ESTIMATE_SPEC
   */
  String CUSTOM_ESTIMATE_FORMAT = "customEstimateFormat";

  /**
   * The coefficient of story points.
   * @see GanttConfigKeys#STORY_POINTS_SPEC
   */
  String STORY_POINTS_RATIO = "storyPointsCoefficient";

  /**
   * Value ranges of story points
   * @see GanttConfigKeys#STORY_POINTS_RATIO
   */
  String STORY_POINTS_RANGES = "storyPointsValueRanges";

  /**
   * prefer custom estimate over other estimate sources
   * @see GanttConfigKeys#USE_CUSTOM_ESTIMATE
   */
  String PREFER_CUSTOM_ESTIMATE = "preferCustomEstimate";

  /**
   * choose which estimate is used by default
   * @see GanttConfigKeys#DEFAULT_ESTIMATE_TT
   * @see GanttConfigKeys#DEFAULT_ESTIMATE_SP
   * @see GanttConfigKeys#DEFAULT_ESTIMATE_CE
   */
  String ESTIMATE = "estimate";

  /**
   * The value in milliseconds that is used as estimate by default
   * @see GanttConfigKeys#USE_ORIGINAL_ESTIMATE
   */
  String DEFAULT_ESTIMATE_TT = "defaultEstimateTTms";

  /**
   * The value in story points that is used as estimate by default
   * @see GanttConfigKeys#STORY_POINTS_RATIO
   */
  String DEFAULT_ESTIMATE_SP = "defaultEstimateSP";

  /**
   * The value in milliseconds that is used as estimate by default
   * @see GanttConfigKeys#USE_CUSTOM_ESTIMATE
   */
  String DEFAULT_ESTIMATE_CE = "defaultEstimateCEms";

  /**
   * The field used as source for fixed duration value
   * @see GanttConfigKeys#FIXED_DURATION_FORMAT
   */
  String FIXED_DURATION_SPEC = "fixedDurationSpec";

  /**
   * The format in which values of custom fixed duration are expressed.
   * @see GanttConfigKeys#FIXED_DURATION_SPEC
   */
  String FIXED_DURATION_FORMAT = "fixedDurationFormat";

  /**
   * Whether issue groups are allowed
   */
  String ALLOW_ISSUE_GROUPS = "allowIssueGroups";

  /**
   * if true then tasks with duration equal to 0 will be treated as milestones
   */
  String ALLOW_ZERO_DURATION_MILESTONES = "allowZeroDurationMilestones";

  /**
   * Whether dependencies between bars are used
   * @see BarDependency
   */
  String USE_DEPENDENCIES = "useDependencies";

  /**
   * This field is needed to connect resources from the chart to users and groups in Jira.
   */
  String RESOURCES_SPEC = "resourcesSpec";

  /**
   * calendar id which defines working and non-working days
   */
  String VIEW_CALENDAR = "viewCalendarId";

  /**
   * The default capacity of resources
   */
  String RESOURCE_CAPACITY = "resourceCapacity";

  /**
   * The time zone of resources
   */
  String RESOURCE_TIME_ZONE = "resourceTimeZone";

  /**
   * resource calendar id which defines working and non-working days
   */
  String RESOURCE_CALENDAR = "resourceCalendarId";

  /**
   * A field spec to calculate the progress of a task bar.
   */
  String PROGRESS_SPEC = "progressSpec";

  /**
   * The month in which the fiscal year starts.
   */
  String FISCAL_YEAR_START_MONTH = "fiscalYearStartMonth";

// SLICE_SECTION: Dependencies
  /**
   * Specifies the link type, which shall be considered as finish-to-start dependency for the bar
   * @see BarDependency
   */
  String FS_LINK_TYPE_ID = getLinkTypeKey(BarDependency.Type.FINISH_TO_START);

  /**
   * The direction of the link
   * @see GanttConfigKeys#FS_LINK_TYPE_ID
   */
  String FS_DIRECTION = getLinkDirectionKey(BarDependency.Type.FINISH_TO_START);

  /**
   * Whether the dependency is favorite
   */
  String FS_IS_FAVORITE = getLinkIsFavorite(BarDependency.Type.FINISH_TO_START);

  /**
   * The lag time of the dependency
   */
  String FS_LAG_TIME = getLinkLagTime(BarDependency.Type.FINISH_TO_START);

  String FF_LINK_TYPE_ID = getLinkTypeKey(BarDependency.Type.FINISH_TO_FINISH);
  String FF_DIRECTION = getLinkDirectionKey(BarDependency.Type.FINISH_TO_FINISH);
  String FF_IS_FAVORITE = getLinkIsFavorite(BarDependency.Type.FINISH_TO_FINISH);
  String FF_LAG_TIME = getLinkLagTime(BarDependency.Type.FINISH_TO_FINISH);

  String SS_LINK_TYPE_ID = getLinkTypeKey(BarDependency.Type.START_TO_START);
  String SS_DIRECTION = getLinkDirectionKey(BarDependency.Type.START_TO_START);
  String SS_IS_FAVORITE = getLinkIsFavorite(BarDependency.Type.START_TO_START);
  String SS_LAG_TIME = getLinkLagTime(BarDependency.Type.START_TO_START);

  String SF_LINK_TYPE_ID = getLinkTypeKey(BarDependency.Type.START_TO_FINISH);
  String SF_DIRECTION = getLinkDirectionKey(BarDependency.Type.START_TO_FINISH);
  String SF_IS_FAVORITE = getLinkIsFavorite(BarDependency.Type.START_TO_FINISH);
  String SF_LAG_TIME = getLinkLagTime(BarDependency.Type.START_TO_FINISH);
// endregion

// SLICE_SECTION: Manual scheduling
  /**
   * if true you can use manual scheduling on custom dates
   */
  String ALLOW_MANUAL_SCHEDULING = "allowManualScheduling";

  /**
   * The field used as start date of task
   */
  String START_DATE_SPEC = "startDateSpec";

  /**
   * The field used as finish date of task
   */
  String FINISH_DATE_SPEC = "finishDateSpec";

  /**
   * The field used as milestone date of task
   */
  String MILESTONE_DATE_SPEC = "deadlineSpec";

  /**
   * uses sprint start and finish dates
   * @see GanttConfigKeys#ALLOW_MANUAL_SCHEDULING
   */
  String USE_SPRINT_FOR_MANUAL_SCHEDULING = "useSprintForManualScheduling";

  /**
   * The manual scheduling defined by a sprint is preferred over manual dates
   * @see GanttConfigKeys#ALLOW_MANUAL_SCHEDULING
   * @see GanttConfigKeys#USE_SPRINT_FOR_MANUAL_SCHEDULING
   */
  String PREFER_SPRINT_OVER_MANUAL_DATES = "preferSprintOverManualDates";

  /**
   * The board used for sprint-based manual scheduling
   * @see GanttConfigKeys#USE_SPRINT_FOR_MANUAL_SCHEDULING
   */
  String SPRINT_BACKLOG_BOARD = "sprintBacklogBoard";

  /**
   * Use resolution as manual finish
   * @see GanttConfigKeys#ALLOW_MANUAL_SCHEDULING
   */
  String USE_RESOLVED_FOR_FINISH = "useResolvedAsManualFinish";
// endregion

  String PRECISION = "precision";

  /**
   * Maximum amount of capacity that resource provides per capacity calendar item
   */
  String MAX_CAPACITY = "maxCapacity";

  /**
   * AttributeSpec to override resource maximum capacity manually
   */
  String MAX_CAPACITY_SPEC = "maxCapacitySpec";

  /**
   * Leveling priority of the bar
   */
  String LEVELING_PRIORITY = "levelingPriority";

  /**
   * @see GanttConfigKeys#LEVELING_PRIORITY
   */
  String LEVELING_PRIORITY_SPEC = "levelingPrioritySpec";

  /**
   * presentation controls bar graphics
   * @see GanttConfigKeys#APPEARANCE_ID
   * @see GanttConfigKeys#APPEARANCE_CUSTOM_COLOR
   * @see GanttConfigKeys#APPEARANCE_PROGRESS_COLOR
   */
  @Deprecated
  String APPEARANCE = "appearance";

  /**
   * presentation controls bar graphics
   * @see GanttConfigKeys#APPEARANCE
   * @see GanttConfigKeys#APPEARANCE_CUSTOM_COLOR
   * @see GanttConfigKeys#APPEARANCE_PROGRESS_COLOR
   */
  String APPEARANCE_ID = "appearanceId";

  /**
   * presentation controls bar graphics
   * @see GanttConfigKeys#APPEARANCE
   * @see GanttConfigKeys#APPEARANCE_ID
   * @see GanttConfigKeys#APPEARANCE_PROGRESS_COLOR
   */
  String APPEARANCE_CUSTOM_COLOR = "appearanceCustomColor";

  /**
   * presentation controls bar graphics
   * @see GanttConfigKeys#APPEARANCE
   * @see GanttConfigKeys#APPEARANCE_ID
   * @see GanttConfigKeys#APPEARANCE_CUSTOM_COLOR
   */
  String APPEARANCE_PROGRESS_COLOR = "appearanceProgressColor";

  String TYPE = "type";

  /**
   * owner of config
   */
  String OWNER = "owner";

  /**
   * overrides for global plugin configs
   */
  String OVERRIDES = "overrides";

  String PARAMS = "params";

  String PERMISSIONS = "permissions";

  /**
   * Slice must have name
   */
  String SLICE_NAME = "name";

  /**
   * Slice optional query
   */
  String SLICE_QUERY = "query";

  /**
   * Slice state
   */
  String SLICE_ENABLED = "enabled";

  /**
   * Slice sections
   */
  String SLICE_SECTIONS = "sections";

  @Deprecated
  String USE_STORY_POINTS = "useStoryPoints";

  /**
   * @see GanttConfigKeys#STORY_POINTS_RATIO
   */
  @Deprecated
  String STORY_POINTS_SPEC = "storyPointsSpec";

  @Deprecated
  String PREFER_STORY_POINTS = "preferStoryPoints";

  @Deprecated
  String DEFAULT_ESTIMATE_CE_STRING = "defaultEstimateCE";

  @Deprecated
  String DEFAULT_ESTIMATE_TT_STRING = "defaultEstimateTT";

  /**
   * Prefix for additional dependency config keys
   */
  String ADDITIONAL_DEPENDENCY_PREFIX = "additional-";

  /**
   * These lists share the order FS, FF, SS, SF, so the same position refers to the same dependency
   * type.
   */
  List<String> LINK_TYPE_KEYS = Arrays.asList(FS_LINK_TYPE_ID, FF_LINK_TYPE_ID, SS_LINK_TYPE_ID, SF_LINK_TYPE_ID);
  List<String> LINK_DIRECTION_KEYS = Arrays.asList(FS_DIRECTION, FF_DIRECTION, SS_DIRECTION, SF_DIRECTION);
  List<String> LINK_LAG_TIME_KEYS = Arrays.asList(FS_LAG_TIME, FF_LAG_TIME, SS_LAG_TIME, SF_LAG_TIME);
  /**
   * Keys whose values are parsed as numbers with a fraction.
   */
  Collection<String> DOUBLE_KEYS = Arrays.asList(STORY_POINTS_RATIO, RESOURCE_CAPACITY, MAX_CAPACITY);
  Collection<String> SPEC_KEYS = Arrays.asList(RESOURCES_SPEC, PROGRESS_SPEC, MAX_CAPACITY_SPEC, CUSTOM_ESTIMATE_SPEC,
      START_DATE_SPEC, FINISH_DATE_SPEC, MILESTONE_DATE_SPEC);
  /**
   * Built when the interface initializes, so every constant it reads must be declared above this
   * line; a key declared later would still be null here.
   */
  Map<SliceSection, Set<String>> SLICE_SECTIONS_MAPPING = getSliceSectionMapping();
  /**
   * APPEARANCE, TYPE and UNKNOWN are left out of the base sections.
   */
  List<SliceSection> BASE_SLICE_SECTIONS = ImmutableList.of(
      SliceSection.WORK_ESTIMATES,
      SliceSection.PROGRESS_CALCULATION,
      SliceSection.MANUAL_SCHEDULING,
      SliceSection.FIXED_DURATION,
      SliceSection.DEPENDENCIES,
      SliceSection.DEPENDENCY_LAG_TIME,
      SliceSection.RESOURCE_ASSIGNMENT,
      SliceSection.TASK_SETTINGS,
      SliceSection.LEVELING_PRIORITY);

  @PublicApi
  enum SliceSection {
    WORK_ESTIMATES("workEstimates"),
    PROGRESS_CALCULATION("progressCalculation"),
    MANUAL_SCHEDULING("manualScheduling"),
    FIXED_DURATION("fixedDuration"),
    DEPENDENCIES("dependencies"),
    DEPENDENCY_LAG_TIME("dependencyLagTime"),
    RESOURCE_ASSIGNMENT("resourceAssignment"),
    TASK_SETTINGS("taskSettings"),
    APPEARANCE("appearance"),
    TYPE("type"),
    LEVELING_PRIORITY("levelingPriority"),
    UNKNOWN("unknown");

    public final String key;

    SliceSection(String key) {
      this.key = key;
    }

    /**
     * Throws IllegalArgumentException on an unknown key; UNKNOWN must be chosen by the caller, it
     * is never returned for a mismatch.
     */
    public static SliceSection valueOfKey(String key) {
      return Arrays.stream(values())
          .filter(s -> s.key.equals(key))
          .findFirst()
          .orElseThrow(IllegalArgumentException::new);
    }
  }

  /**
   * Key is the type's short name plus a fixed suffix; renaming a short name changes stored config
   * keys.
   */
  static String getLinkTypeKey(BarDependency.Type linkType) {
    return linkType.getShortName() + "LinkTypeId";
  }

  static String getLinkIsFavorite(BarDependency.Type linkType) {
    return linkType.getShortName() + "IsFavorite";
  }

  static String getLinkDirectionKey(BarDependency.Type linkType) {
    return linkType.getShortName() + "Direction";
  }

  static String getLinkLagTime(BarDependency.Type linkType) {
    return linkType.getShortName() + "LagTime";
  }

  /**
   * Produces keys such as additional- followed by the link type key, kept apart from the primary
   * dependency keys.
   */
  static String additionalDependencyKey(String key) {
    return ADDITIONAL_DEPENDENCY_PREFIX + key;
  }

  /**
   * ImmutableMap.builder throws on a duplicate section, and ImmutableSet.of drops duplicate keys
   * inside one section. NAME and SLICE_NAME share the same string.
   */
  static Map<SliceSection, Set<String>> getSliceSectionMapping() {
    ImmutableMap.Builder<SliceSection, Set<String>> sliceSectionMap = ImmutableMap.builder();

    sliceSectionMap.put(SliceSection.WORK_ESTIMATES, ImmutableSet.of(
        USE_ORIGINAL_ESTIMATE,
        USE_REMAINING_ESTIMATE,
        DEFAULT_ESTIMATE_TT,
        USE_CUSTOM_ESTIMATE,
        CUSTOM_ESTIMATE_SPEC,
        STORY_POINTS_RATIO,
        STORY_POINTS_RANGES,
        CUSTOM_ESTIMATE_FORMAT,
        DEFAULT_ESTIMATE_SP,
        DEFAULT_ESTIMATE_CE,
        PREFER_CUSTOM_ESTIMATE,
        ESTIMATE));

    sliceSectionMap.put(SliceSection.PROGRESS_CALCULATION, ImmutableSet.of(PROGRESS_SPEC));

    sliceSectionMap.put(SliceSection.MANUAL_SCHEDULING, ImmutableSet.of(
        ALLOW_MANUAL_SCHEDULING,
        START_DATE_SPEC,
        FINISH_DATE_SPEC,
        MILESTONE_DATE_SPEC,
        USE_SPRINT_FOR_MANUAL_SCHEDULING,
        PREFER_SPRINT_OVER_MANUAL_DATES,
        SPRINT_BACKLOG_BOARD,
        USE_RESOLVED_FOR_FINISH));

    sliceSectionMap.put(SliceSection.FIXED_DURATION, ImmutableSet.of(FIXED_DURATION_SPEC, FIXED_DURATION_FORMAT));

    // Dependencies
    sliceSectionMap.put(SliceSection.DEPENDENCIES, ImmutableSet.of(
        USE_DEPENDENCIES,
        FS_LINK_TYPE_ID,
        FS_DIRECTION,
        FS_IS_FAVORITE,
        additionalDependencyKey(FS_LINK_TYPE_ID),
        additionalDependencyKey(FS_DIRECTION),
        additionalDependencyKey(FS_IS_FAVORITE),

        FF_LINK_TYPE_ID,
        FF_DIRECTION,
        FF_IS_FAVORITE,
        additionalDependencyKey(FF_LINK_TYPE_ID),
        additionalDependencyKey(FF_DIRECTION),
        additionalDependencyKey(FF_IS_FAVORITE),

        SS_LINK_TYPE_ID,
        SS_DIRECTION,
        SS_IS_FAVORITE,
        additionalDependencyKey(SS_LINK_TYPE_ID),
        additionalDependencyKey(SS_DIRECTION),
        additionalDependencyKey(SS_IS_FAVORITE),

        SF_LINK_TYPE_ID,
        SF_DIRECTION,
        SF_IS_FAVORITE,
        additionalDependencyKey(SF_LINK_TYPE_ID),
        additionalDependencyKey(SF_DIRECTION),
        additionalDependencyKey(SF_IS_FAVORITE)));

    sliceSectionMap.put(SliceSection.DEPENDENCY_LAG_TIME, ImmutableSet.of(FS_LAG_TIME, FF_LAG_TIME, SS_LAG_TIME, SF_LAG_TIME));
    // /Dependencies

    sliceSectionMap.put(SliceSection.RESOURCE_ASSIGNMENT, ImmutableSet.of(RESOURCES_SPEC));
    sliceSectionMap.put(SliceSection.TASK_SETTINGS, ImmutableSet.of(MAX_CAPACITY_SPEC, MAX_CAPACITY));
    sliceSectionMap.put(SliceSection.APPEARANCE, ImmutableSet.of(APPEARANCE, APPEARANCE_ID, APPEARANCE_CUSTOM_COLOR, APPEARANCE_PROGRESS_COLOR));
    sliceSectionMap.put(SliceSection.TYPE, ImmutableSet.of(TYPE));
    sliceSectionMap.put(SliceSection.LEVELING_PRIORITY, ImmutableSet.of(LEVELING_PRIORITY_SPEC, LEVELING_PRIORITY));

    return sliceSectionMap.build();
  }
}
