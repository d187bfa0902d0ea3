/*
 * Works out how long a Jira issue has spent in chosen statuses or status categories, measured by a
 * working calendar. createAttributeLoader picks a loader by spec id and format, and the loaders
 * form a chain. ChangeItemBeanListLoader turns the issue's status change history into
 * StatusTransition records. InternalTimeInStatusNumberLoader walks those records into a TimeSpent.
 * TimeInStatusNumberLoader adds the still-running part up to now, and FormattedNumberLoader
 * renders that duration as HTML text. The calendar resolved from the spec params is shared by the
 * loaders that measure time, and a spec whose calendar cannot be resolved gets no loader at all.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.IssueAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.SimpleDerivedAttributeLoader;
import com.almworks.jira.structure.api.calendar.Calendar;
import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.calendar.CalendarFullId;
import com.almworks.jira.structure.extension.calendar.SimpleCalendarProvider;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.FormatHelper;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeInStatusProvider implements AttributeLoaderProvider {
  /**
   * Attribute id served by this provider; the names below it are the param keys read from the
   * spec's SpecParams.
   */
  public static final String ID = "timeinstatus";
  public static final String STATUS_TRANSITIONS_LIST_ID = "status-transitions-list";
  public static final String STATUSES = "statuses";
  public static final String REOPEN_ONLY = "reopen";
  public static final String TARGET_ENABLED = "targetEnabled";
  public static final String TARGET_STATUSES = "targetStatuses";
  public static final String USE_CURRENT_STATUS = "useCurrentStatus";
  public static final String CALENDAR = "calendar";

  /**
   * A status or target entry must start with one of these prefixes; the rest of the entry is
   * looked up as a status or as a category id or key.
   */
  private static final String STATUS_PREFIX = "status:";
  private static final String CATEGORY_PREFIX = "category:";

  /**
   * Usage counters, recorded only when a loader for the public duration value is created.
   */
  private static final String STATISTICS_FEATURE_ALL = "timeInStatus.users";
  private static final String STATISTICS_FEATURE_STATUSES = "timeInStatus.statusUsers";
  private static final String STATISTICS_FEATURE_CATEGORIES = "timeInStatus.categoryUsers";

  /**
   * Internal format that carries a TimeSpent from the internal loader to TimeInStatusNumberLoader.
   */
  private static final ValueFormat<TimeSpent> TIME_SPENT_FORMAT = new ValueFormat<>("internal-time-in-status", TimeSpent.class);
  private static final ValueFormat<List<StatusTransition>> STATUS_TRANSITIONS_LIST_FORMAT = new ValueFormat<>("internal-status-transitions", StructureUtil.listType());
  /**
   * Carries no params, so every timeinstatus variant of an issue depends on this one transitions
   * attribute.
   */
  private static final AttributeSpec<List<StatusTransition>> STATUS_TRANSITIONS_LIST_SPEC = new AttributeSpec<>(STATUS_TRANSITIONS_LIST_ID, STATUS_TRANSITIONS_LIST_FORMAT);

  private final static Logger logger = LoggerFactory.getLogger(TimeInStatusProvider.class);

  private final ChangeHistoryManager myChangeHistoryManager;
  private final StatusManager myStatusManager;
  private final StatusCategoryManager myStatusCategoryManager;
  private final StructureStatisticsManager myStructureStatisticsManager;
  private final ExtensionService myExtensionService;

  public TimeInStatusProvider(ChangeHistoryManager changeHistoryManager, StatusManager statusManager, StatusCategoryManager statusCategoryManager, StructureStatisticsManager structureStatisticsManager, ExtensionService extensionService) {
    myChangeHistoryManager = changeHistoryManager;
    myStatusManager = statusManager;
    myStatusCategoryManager = statusCategoryManager;
    myStructureStatisticsManager = structureStatisticsManager;
    myExtensionService = extensionService;
  }

  /**
   * The transitions id is checked before ID because it is served here too. The calendar is
   * resolved before any format branch, so an unresolvable calendar yields null for every format of
   * ID, HTML included.
   */
  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    if (attributeSpec.getId().equals(STATUS_TRANSITIONS_LIST_ID)) {
      return new ChangeItemBeanListLoader(attributeSpec.as(STATUS_TRANSITIONS_LIST_FORMAT), myChangeHistoryManager);
    }

    if (!attributeSpec.getId().equals(ID)) {
      return null;
    }

    SpecParams params = attributeSpec.getParams();
    Calendar calendar = parseCalendar(params.getString(CALENDAR));
    if (calendar == null) {
      return null;
    }
    
    // With targets disabled the target filter accepts everything, so only the from-status of each
    // transition decides.
    if (attributeSpec.is(TIME_SPENT_FORMAT)) {
      return new InternalTimeInStatusNumberLoader(
        attributeSpec.as(TIME_SPENT_FORMAT),
        parseStatusPredicate(params.getStringList(STATUSES)),
        params.getBoolean(TARGET_ENABLED) ? parseStatusPredicate(params.getStringList(TARGET_STATUSES)) : status -> true,
        params.getBoolean(REOPEN_ONLY),
        params.getBoolean(TARGET_ENABLED),
        params.getBoolean(USE_CURRENT_STATUS),
        calendar
        );
    }

    // The HTML value depends on the same spec in DURATION format, which falls to the last branch
    // and depends in turn on the TIME_SPENT form, so one request builds the whole chain.
    if (attributeSpec.is(ValueFormat.HTML)) {
      return new FormattedNumberLoader(attributeSpec.as(ValueFormat.HTML), attributeSpec.as(ValueFormat.DURATION));
    }

    // Any other format is served as a DURATION value; the prefix scan below only feeds usage
    // statistics. Example: sources ["status:X", "category:Y"] set both flags.
    List<String> sources = params.getStringList(STATUSES);
    List<String> targets = params.getBoolean(TARGET_ENABLED) ? params.getStringList(TARGET_STATUSES) : Collections.emptyList();
    boolean hasStatuses = Stream.concat(sources.stream(), targets.stream()).anyMatch(s -> s.startsWith(STATUS_PREFIX));
    boolean hasCategories = Stream.concat(sources.stream(), targets.stream()).anyMatch(s -> s.startsWith(CATEGORY_PREFIX));
    myStructureStatisticsManager.addUniqueUserCountAsync(STATISTICS_FEATURE_ALL);
    if (hasStatuses) {
      myStructureStatisticsManager.addUniqueUserCountAsync(STATISTICS_FEATURE_STATUSES);
    }
    if (hasCategories) {
      myStructureStatisticsManager.addUniqueUserCountAsync(STATISTICS_FEATURE_CATEGORIES);
    }
    return new TimeInStatusNumberLoader(attributeSpec.as(ValueFormat.DURATION), attributeSpec.as(TIME_SPENT_FORMAT), calendar);
  }

  /**
   * Returns a predicate over status ids that ORs one filter per recognised entry. A null or empty
   * list rejects everything, and so does a list whose entries all fail to resolve, since each of
   * those is logged and skipped.
   */
  private Predicate<String> parseStatusPredicate(List<String> params) {
    if (params == null || params.isEmpty()) {
      return status -> false;
    }
    List<Predicate<String>> filters = new ArrayList<>();
    for (String param : params) {
      // The status is resolved once here, and later tests only compare ids.
      if (param.startsWith(STATUS_PREFIX)) {
        String statusName = param.substring(STATUS_PREFIX.length());
        Status status = myStatusManager.getStatus(statusName);
        if (status == null) {
          logger.warn("Cannot find status {}", statusName);
          continue;
        }
        String statusId = status.getId();
        filters.add(s -> Objects.equals(s, statusId));
      } else if (param.startsWith(CATEGORY_PREFIX)) {
        String categoryName = param.substring(CATEGORY_PREFIX.length());
        StatusCategory category = parseStatusCategory(categoryName);
        if (category == null) {
          logger.warn("Cannot find status category {}", categoryName);
          continue;
        }
        long categoryId = category.getId();
        // The category is resolved now, but each tested status id is looked up on every call; an
        // unknown id is logged and rejected.
        filters.add(s -> {
          Status status = myStatusManager.getStatus(s);
          if (status == null) {
            logger.warn("Cannot find status {}", s);
            return false;
          }
          return Objects.equals(status.getStatusCategory().getId(), categoryId);
        });
      } else {
        logger.warn("Unrecognised status parameter {}", param);
      }
    }
    return status -> filters.stream().anyMatch(f -> f.test(status));
  }

  /**
   * Digits-only text is looked up as a category id, for example "3"; anything else makes parseLong
   * throw and is tried as a category key.
   */
  private StatusCategory parseStatusCategory(String param) {
    try {
      long id = Long.parseLong(param);
      return myStatusCategoryManager.getStatusCategory(id);
    } catch (NumberFormatException ex) {
      return myStatusCategoryManager.getStatusCategoryByKey(param);
    }
  }

  /**
   * Blank means the default calendar. Otherwise the text is parsed into a provider module key and
   * a calendar id. A missing provider, missing calendar or unparsable text gives null, which stops
   * loader creation.
   */
  @Nullable
  private Calendar parseCalendar(@Nullable String param) {
    if (StringUtils.isBlank(param)) {
      return SimpleCalendarProvider.getDefaultCalendar();
    }
    try {
      CalendarFullId calendarFullId = CalendarFullId.parse(param);
      CalendarProvider calendarProvider = myExtensionService.getCalendarProviders().get(calendarFullId.getProviderModuleKey());
      if (calendarProvider == null) {
        logger.info("cannot find calendar provider for calendar id {}", param);
        return null;
      }

      Calendar calendar = calendarProvider.getCalendar(calendarFullId.getId());
      if (calendar == null) {
        logger.info("cannot find calendar with id {}", param);
      }
      return calendar;
    } catch (IllegalArgumentException e) {
      logger.info("cannot parse calendar id", e);
      return null;
    }
  }

  /**
   * Formats a duration in millis as calendar-time text; an undefined duration stays null.
   */
  private static class FormattedNumberLoader extends SimpleDerivedAttributeLoader<String, Long> {
    FormattedNumberLoader(AttributeSpec<String> spec, AttributeSpec<? extends Long> dependency) {
      super(spec, dependency);
    }

    @Override
    protected String getValue(@Nullable Long value, DerivedAttributeContext context) {
      return value == null ? null : FormatHelper.formatDurationAsCalendarTime(value);
    }
  }

  /**
   * Used by {@link FormattedNumberLoader}
   */
  private static class TimeInStatusNumberLoader extends SimpleDerivedAttributeLoader<Long, TimeSpent> {

    /**
     * Used to measure the still-open period from its start to now.
     */
    private final Calendar myCalendar;

    TimeInStatusNumberLoader(AttributeSpec<Long> spec, AttributeSpec<? extends TimeSpent> dependency, Calendar calendar) {
      super(spec, dependency);
      myCalendar = calendar;
    }

    /**
     * The value grows with the clock while a qualifying period is still open (myStart != 0), so it
     * expires after a minute; otherwise it is fixed and kept for a day. Example: myMillis
     * 3,600,000 with start at 10:00 and now 10:30 gives 5,400,000 if the calendar counts the whole
     * half hour.
     */
    @Override
    protected Long getValue(@Nullable TimeSpent value, DerivedAttributeContext context) {
      if (value == null) {
        return null;
      }
      if (value.myStart != 0) {
        context.valueExpires(1, TimeUnit.MINUTES);
      } else {
        context.valueExpires(1, TimeUnit.DAYS);
      }

      // cannot return value.myMillis right away
      // if issue is currently in status of interest,
      // adding current status duration is required
      if (value.myStart == 0) {
        return value.myMillis;
      }
      return value.myMillis + myCalendar.getDuration(value.myStart, System.currentTimeMillis());
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.SHOULD;
    }

    /**
     * CURRENT_TIME is needed because getValue reads the clock; USER_TIMEZONE is added only when
     * the calendar depends on the time zone.
     */
    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return myCalendar.isTimeZoneDependant() ?
        EnumSet.of(AttributeContextDependency.CURRENT_TIME, AttributeContextDependency.USER_TIMEZONE) :
        EnumSet.of(AttributeContextDependency.CURRENT_TIME);
    }
  }

  /**
   * Builds the issue's status transitions from the change items of the "status" field. The
   * summation in InternalTimeInStatusNumberLoader takes this list's order as the timeline.
   */
  public static class ChangeItemBeanListLoader extends IssueAttributeLoader<List<StatusTransition>> {

    private final ChangeHistoryManager myChangeHistoryManager;

    public ChangeItemBeanListLoader(AttributeSpec<List<StatusTransition>> spec, ChangeHistoryManager changeHistoryManager) {
      super(spec);
      myChangeHistoryManager = changeHistoryManager;
    }

    @Override
    protected AttributeValue<List<StatusTransition>> getValue(@NotNull Issue issue, @NotNull ItemAttributeContext context) {
      List<ChangeItemBean> changeItemBeans = myChangeHistoryManager.getChangeItemsForField(issue, "status");
      // No history list means the value is undefined, not an empty list.
      if (changeItemBeans == null) {
        return AttributeValue.undefined();
      }

      // Each change becomes its creation time in epoch millis plus its from and to values, which
      // the status filters compare as status ids.
      List<StatusTransition> statusTransitions = changeItemBeans.stream()
          .map(bean -> new StatusTransition(
                  bean.getCreated().getTime(),
                  bean.getFrom(),
                  bean.getTo()))
          .collect(Collectors.toList());

      return AttributeValue.of(statusTransitions);
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.SHOULD;
    }
  }

  /**
   * Sums calendar time over periods between consecutive status changes that pass the selected
   * filters. It also reports the start of the current period when that period still qualifies.
   */
  public static class InternalTimeInStatusNumberLoader extends IssueAttributeLoader<TimeSpent> {
    private final Predicate<String> mySourceFilter;
    private final Predicate<String> myTargetFilter;
    /**
     * When set, source periods count only from the second group of consecutive matching periods on
     * (see ReopenFilter).
     */
    private final boolean myOnlyAfterReopen;
    private final boolean myTargetFilterEnabled;
    /**
     * When set, the source, target and reopen settings are ignored and only periods in the issue's
     * current status count.
     */
    private final boolean myUseCurrentStatus;

    private final Calendar myCalendar;

    InternalTimeInStatusNumberLoader(AttributeSpec<TimeSpent> spec, Predicate<String> sourceFilter, Predicate<String> targetFilter, boolean onlyAfterReopen, boolean targetFilterEnabled, boolean useCurrentStatus, Calendar calendar) {
      super(spec);
      mySourceFilter = sourceFilter;
      myTargetFilter = targetFilter;
      myOnlyAfterReopen = onlyAfterReopen;
      myTargetFilterEnabled = targetFilterEnabled;
      myUseCurrentStatus = useCurrentStatus;
      myCalendar = calendar;
    }

    /**
     * Each transition closes the period that began at the previous transition, or at issue
     * creation for the first one. Example: created t0, X→Y at t1, Y→Z at t2, source {Y}: the first
     * transition is rejected and the second adds duration(t1, t2).
     */
    @Override
    protected AttributeValue<TimeSpent> getValue(@NotNull Issue issue, ItemAttributeContext context) {
      List<StatusTransition> statusTransitions = context.getDependencyValue(STATUS_TRANSITIONS_LIST_SPEC);
      if (statusTransitions == null){
        return AttributeValue.undefined();
      }

      long sumTime = 0;
      long startTime = issue.getCreated().getTime();
      // ReopenFilter keeps state, so a fresh one is made per call and fed the transitions in
      // order; when reopen is off it passes the source result through.
      Predicate<Boolean> reopenFilter = myOnlyAfterReopen ? new ReopenFilter() : status -> status;

      Predicate<StatusTransition> currentStatusFilter = change -> {
        String issueCurrentStatus = issue.getStatusId();
        return issueCurrentStatus != null && issueCurrentStatus.equals(change.myFrom);
      };

      // reopenFilter is the left operand, so it sees every transition in order; the target filter
      // runs only for transitions it passes.
      Predicate<StatusTransition> statusFilter = change -> reopenFilter.test(mySourceFilter.test(change.myFrom)) && myTargetFilter.test(change.myTo);

      Predicate<StatusTransition> selectedStatusFilter = myUseCurrentStatus ? currentStatusFilter : statusFilter;

      for (StatusTransition change : statusTransitions) {
        long finishTime = change.myTime;
        if (selectedStatusFilter.test(change)) {
          sumTime += myCalendar.getDuration(startTime, finishTime);
        }
        // Moves on even for rejected periods; after the loop this is the start of the current
        // status, or creation time if there were no transitions.
        startTime = finishTime;
      }

      // Here the current status is always of interest, so its open period is always reported.
      if (myUseCurrentStatus) {
        // will only get updated with issue revision
        return AttributeValue.of(new TimeSpent(sumTime, startTime));
      }

      // start of the current occurrence is needed if issue is currently in qualified status
      // but not if period of interest is between two statuses
      if (myTargetFilterEnabled) {
        return AttributeValue.of(new TimeSpent(sumTime, 0));
      }

      // The reopen filter is called once more for the current status and keeps its state. Example:
      // source X, history X→Y→X: the first group makes hit one, leaving it resets, and the current
      // X is hit two, so its start is returned.
      String lastStatusId = issue.getStatusId();
      if (reopenFilter.test(mySourceFilter.test(lastStatusId))) {
        return AttributeValue.of(new TimeSpent(sumTime, startTime));
      }

      return AttributeValue.of(new TimeSpent(sumTime, 0));
    }

    @Override
    public AttributeCachingStrategy getCachingStrategy() {
      return AttributeCachingStrategy.SHOULD;
    }

    /**
     * The clock is not read here; the still-open part is added downstream, so only the calendar's
     * time zone can affect this value.
     */
    @Nullable
    @Override
    public Set<AttributeContextDependency> getContextDependencies() {
      return myCalendar.isTimeZoneDependant() ?
        Collections.singleton(AttributeContextDependency.USER_TIMEZONE) :
        Collections.emptySet();
    }

    /**
     * Declaring the transitions spec is what lets getValue read it through
     * context.getDependencyValue.
     */
    @NotNull
    @Override
    public Set<AttributeSpec<?>> getAttributeDependencies() {
      return Collections.singleton(STATUS_TRANSITIONS_LIST_SPEC);
    }
  }

  /**
   * Passes only from the second group of consecutive source status occurrences onwards
   *
   * @see com.almworks.jira.structure.extension.attribute.TimeInStatusProvider.InternalTimeInStatusNumberLoader#getValue
   */
  private static class ReopenFilter implements Predicate<Boolean> {
    /**
     * Number of matching groups entered so far, capped at 2 since counting stops there.
     */
    private int myHits = 0;
    /**
     * Whether the previous input passed the source filter, that is, whether a group of consecutive
     * matches is in progress.
     */
    private boolean myInsideGroup;

    // called with the result of the source filter; its result is combined with the target filter
    @Override
    public boolean test(Boolean sourceFilterPassed) {
      // Example inputs true, false, true, true: group one returns false, leaving it returns false,
      // then group two and every later input pass through.
      assert myHits >= 0 && myHits <= 2 : "Illegal hits value: " + myHits;
      if (myHits == 2) {
        return sourceFilterPassed;
      }
      // A failed input ends the current group, so the next match opens a new group.
      if (myInsideGroup && !sourceFilterPassed) {
        myInsideGroup = false;
        return false;
      }

      // Entering a group counts a hit; entering the second group is the first input that returns
      // true.
      if (!myInsideGroup && sourceFilterPassed) {
        myInsideGroup = true;
        myHits++;
      }

      return myHits == 2;
    }
  }

  /**
   * Time spent in statuses of interest
   * comprises millis of all previous occurrences and start of current one,
   * where start is available only for the current occurrence
   */
  private static class TimeSpent {
    /**
     * Calendar millis of finished qualifying periods.
     */
    private final long myMillis;
    /**
     * Epoch millis at which the current qualifying period began, or 0 when no period is still
     * open; TimeInStatusNumberLoader treats 0 as nothing to add.
     */
    private final long myStart;

    private TimeSpent(long millis, long start) {myMillis = millis; myStart = start;}

    /**
     * Two values are equal when both the finished millis and the open start match.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      TimeSpent timeSpent = (TimeSpent) o;
      return myMillis == timeSpent.myMillis &&
              myStart == timeSpent.myStart;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myMillis, myStart);
    }

    @Override
    public String toString() {
      return "TimeSpent{" +
              "myMillis=" + myMillis +
              ", myStart=" + myStart +
              '}';
    }
  }

  // time, from, to
  private static class StatusTransition {
    /**
     * Epoch millis of the status change, which ends the period in myFrom and begins the period in
     * myTo.
     */
    private final long myTime;
    private final String myFrom;
    private final String myTo;

    private StatusTransition(long time, String from, String to) {
      myTime = time;
      myFrom = from;
      myTo = to;
    }

    @Override
    public String toString() {
      return "StatusTransition{" +
              "myTime=" + myTime +
              ", myFrom='" + myFrom + '\'' +
              ", myTo='" + myTo + '\'' +
              '}';
    }
  }

}
