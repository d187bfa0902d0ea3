/*
 * Collects usage statistics, buffers them in memory, stores them on a periodic job, prunes old
 * data, and can post a report to a remote support endpoint. Callers record values through
 * recordAsync, which merges them into a shared pending map under a lock, or through recordSync,
 * which writes them at once. A system job scheduled every ten minutes swaps that map out and hands
 * it to the statistics service. A second scheduled job runs deleteOldData and then maybeSend once
 * its interval has passed. Reports combine stored data, registered sources and the plugin version,
 * and a cached user-count check decides whether users are offered to enable sending.
 */
package com.almworks.jira.structure.services.statistics;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.job.ScheduledJob;
import com.almworks.jira.structure.api2g.job.ScheduledJobManager;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.services.appsupport.AppSupportConnector;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.Starter;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.rest.RestEmpty;
import com.atlassian.core.util.DateUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.PluginEventManager;
import com.google.common.collect.Maps;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureStatisticsManager extends StructureLifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(StructureStatisticsManager.class);

  public static final String USER_COUNT = "userCount";
  // number of unique logged in user for the day, not exactly `userCount`; currently, filled external
  public static final String ACTIVE_USER = "activeUser";
  /**
   * deleteOldData keeps this many days: the cutoff is now minus 40 * 86400000 = 3,456,000,000 ms,
   * computed in long arithmetic because of the L suffix.
   */
  static final int MAX_DAYS_TO_KEEP = 40;

  /**
   * Keeps major.minor and an optional patch and ignores any suffix; for example "8.1.2-rc" gives
   * group 1 "8.1.2". A version with no dot does not match, so no version entry is added.
   */
  private static final Pattern PLUGIN_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+(\\.\\d+)?).*");

  private static final String SENDING_ENABLED_PROPERTY = "statistics.sendingEnabled";
  static final String LAST_SENT_TIME_PROPERTY = "statistics.lastSentTime";
  /**
   * 24 hours in milliseconds; the send job's default interval.
   */
  private static final long SEND_JOB_INTERVAL = 86400000L;
  private static final String USER_PROP_OFFER_REJECTED = "com.almworks.jira.structure.statistics.offerRejected";
  /**
   * The report's userCount must be at least 3 before shouldShowOffer can return true.
   */
  private static final int MIN_USER_COUNT_TO_SHOW_OFFER = 3;

  private static final String STAT_DAY_COUNT = "dayCount";
  private static final String ENOUGH_USERS = "enoughUsers";

  public static final String STAT_STRUCTURE_COUNT = "structureCount";
  public static final String STAT_EDIT_REQUIRES_PARENT_PERM_COUNT = "editRequiresParentPermCount";
  public static final String STAT_ARCHIVED_COUNT = "archivedCount";
  public static final String STAT_PERSPECTIVE_COUNT = "perspectiveCount";
  // total number of user and widget accesses to perspectives, per day
  public static final String STAT_PERSPECTIVE_ACCESS_COUNT = "perspectiveAccessCount";
  public static final String STAT_ROWS_TRANSIENT_TOTAL_COUNT = "transientTotalRowCount";
  public static final String STAT_ROWS_PERSISTENT_TOTAL_COUNT = "persistentTotalRowCount";

  private final ScheduledJobManager myScheduledJobManager;
  private final AppSupportConnector myAppSupportConnector;
  private final JiraLicenseManager myJiraLicenseManager;
  private final UserPropertyManager myUserPropertyManager;
  private final StructureJobManager myJobManager;
  private final StatisticsService myStatisticsService;
  private final PropertyService myPropertyService;
  private final StructurePluginHelper myHelper;
  /**
   * A single-entry cache keyed by ENOUGH_USERS, filled by EnoughUsersByReportLoader from a full
   * report.
   */
  private final Cache<String, Boolean> myEnoughUsers;

  private final Object myPendingStatisticsLock = new Object();
  /**
   * Pending values keyed by stat name; each stat has one merged entry until the storage job drains
   * the map.
   */
  private final Map<String, Statistic> myPendingStatistics = Maps.newHashMap();
  /**
   * Set by each recordAsync call, so a drained batch is stored under the timestamp of the last
   * value recorded.
   */
  private long myPendingStatisticsTimestamp;
  /**
   * 10 minutes, so 600000 ms.
   */
  private static final long STORE_PENDING_STATISTICS_JOB_INTERVAL = 10 * DateUtils.Duration.MINUTE.getMilliseconds();

  /**
   * Every read of the current time goes through this object, and statsStored is called after each
   * flush.
   */
  private final TimeEnv myTimeEnv = new TimeEnv();

  private final Starter myStarter = new Starter("StructureStatisticsManager") {
    @Override
    protected void doStart() {
      // Scheduling is skipped if the component is already stopped when the starter fires.
      if (isStopped()) return;
      start0();
    }
  };

  /**
   * Copy-on-write lets getStatisticsReport iterate the sources without locking while others are
   * added.
   */
  private final List<StatisticSource> myStatisticSources = new CopyOnWriteArrayList<StatisticSource>();

  public StructureStatisticsManager(PluginAccessor pluginAccessor, PluginEventManager eventManager,
      StatisticsService statisticsService,
      ScheduledJobManager scheduledJobManager, AppSupportConnector appSupportConnector,
      JiraLicenseManager jiraLicenseManager, UserPropertyManager userPropertyManager,
      StructureJobManager jobManager, PropertyService propertyService, SyncToolsFactory syncToolsFactory,
      StructurePluginHelper helper) {
    super(pluginAccessor, eventManager, "statistics-manager", true);
    myStatisticsService = statisticsService;
    myScheduledJobManager = scheduledJobManager;
    myAppSupportConnector = appSupportConnector;
    myJiraLicenseManager = jiraLicenseManager;
    myUserPropertyManager = userPropertyManager;
    myJobManager = jobManager;
    myPropertyService = propertyService;
    myHelper = helper;
    myEnoughUsers = syncToolsFactory.getNonExpiringCache(ENOUGH_USERS, new EnoughUsersByReportLoader());
  }

  @Override
  protected void check() {
    super.check();
    myStarter.start();
  }

  public void addStatisticSource(StatisticSource source) {
    myStatisticSources.add(source);
  }

  protected void startComponent() {
    myStarter.start();
  }

  protected void stopComponent() {
    // Removes the send-and-prune job, which is registered under the LAST_SENT_TIME_PROPERTY key.
    myScheduledJobManager.removeJob(LAST_SENT_TIME_PROPERTY);
  }

  private void start0() {
    myScheduledJobManager.addJob(LAST_SENT_TIME_PROPERTY, new ScheduledJob() {
      @Override
      public boolean shouldRun(long lastRunTime) {
        // The system property can replace the 24-hour default; with 60000 the job runs once
        // lastRunTime is at least a minute old.
        long requestInterval = Long.getLong("almworks.statistics.dev.requestInterval", SEND_JOB_INTERVAL);
        return myTimeEnv.getNow() >= lastRunTime + requestInterval;
      }

      @Override
      public void run() {
        // Pruning runs before sending, so the report leaves out data outside the 40-day window.
        deleteOldData();
        maybeSend();
      }
    });
    try {
      myJobManager.schedule(0, STORE_PENDING_STATISTICS_JOB_INTERVAL, new SystemStructureJob() {
        @Override
        protected void doJob() throws Exception {
          // Returning before draining leaves the pending stats buffered for the next run.
          if (myHelper.isStructureLocked()) return;
          Map<String, Statistic> pendingStats;
          long timestamp;
          // Copying and clearing under the lock lets recording threads go on while storage runs
          // outside it; values recorded after the copy go into the next batch.
          synchronized (myPendingStatisticsLock) {
            pendingStats = Maps.newHashMap(myPendingStatistics);
            myPendingStatistics.clear();
            timestamp = myPendingStatisticsTimestamp;
          }
          myStatisticsService.recordStatistics(timestamp, pendingStats);
          invalidateEnoughUsers(pendingStats);
          myTimeEnv.statsStored();
        }
      });
    } catch (StructureJobException e) {
      // On failure only the scheduled send job stays registered; the exception itself is not
      // logged.
      logger.warn("cannot schedule statistics storage job");
    }
  }

  public void addUniqueUserCountAsync(@NotNull String feature) {
    // Counts the current user once; if no user is authenticated, user and value are both null and
    // recordAsync drops the call.
    recordAsync(myTimeEnv.getNow(), feature, StructureAuth.getUser(), null);
  }

  public void addTotalCountAsync(@NotNull String feature) {
    addTotalCountAsync(feature, 1);
  }

  public void addTotalCountAsync(@NotNull String stat, double value) {
    recordAsync(myTimeEnv.getNow(), stat, null, value);
  }

  /**
   * Asynchronously adds one to the total count of the bin that the given value falls into.
   * See {@link #findBin(int, int...)} for details on value to bin conversion.
   * @see #addTotalCountAsync(String, double)
   */
  public void addToIntValueDistrAsync(@NotNull String statPrefix, int value, @NotNull int... bins) {
    // Bins are compared in the order given, so they should be ascending; for prefix "rows", value
    // 1000 and bins [0,100,1024,5000], this records one count under "rows.1024".
    String bin = findBin(value, bins);
    // With no bins, findBin returns an empty string and nothing is recorded.
    if (bin.isEmpty()) return;
    addTotalCountAsync(statPrefix + "." + bin, 1);
  }

  /**
   * Returns the first bin that is greater than {@code value}, {@code inf} if there is no such bin,
   * or an empty string if no bins are given.<br>
   * For example, for value=1000, bins=[0,100,1024,5000], the result would be "1024". For value=1, bins=[0,10], result is "10".
   */
  public static String findBin(int value, int... bins) {
    if (bins.length == 0) return "";
    int valueBinIdx = -1;
    // The loop stops at the first bin strictly greater than value; a value equal to a bin falls
    // into the next one, so 100 with [0,100,1024] gives "1024", and 6000 gives "inf".
    for (int i = 0; valueBinIdx < 0 && i < bins.length; i++)
      if (value < bins[i]) valueBinIdx = i;
    return valueBinIdx >= 0 ? Integer.toString(bins[valueBinIdx]) : "inf";
  }

  /**
   * Records the given statistics immediately.
   * @see #recordAsync(long, String, ApplicationUser, Number)
   */
  public void recordSync(long timestamp, @NotNull Map<String, Statistic> stats) {
    check();
    // Null or empty maps are ignored; the pending buffer is not touched here.
    if (MapUtils.isEmpty(stats)) return;
    myStatisticsService.recordStatistics(timestamp, stats);
    invalidateEnoughUsers(stats);
  }

  public void recordAsync(long timestamp, @NotNull String statName, @Nullable ApplicationUser user, @Nullable Number val) {
    check();
    // A call with neither a user nor a value has nothing to record.
    if (user == null && val == null) {
      return;
    }
    if (StringUtils.isBlank(statName)) {
      // The new exception is passed only so the log holds the caller's stack trace.
      logger.warn("Cannot save statistics " + statName, new IllegalArgumentException());
      return;
    }

    synchronized (myPendingStatisticsLock) {
      // Merges with any pending entry of the same name rather than replacing it.
      myPendingStatistics.put(statName, updateStat(statName, user, val, myPendingStatistics.get(statName)));
      myPendingStatisticsTimestamp = timestamp;
    }
  }

  private static Statistic updateStat(final String statName, ApplicationUser user, Number val, Statistic currentStat) {
    // A user takes precedence: when both user and value are given, the value is ignored and only
    // the user is added.
    Double dVal = val == null ? 0.0 : val.doubleValue();
    return currentStat == null
        ? (user != null
              ? Statistic.uniqueUserCount(statName, user)
              : Statistic.totalCount(statName, dVal))
        : (user != null
              ? currentStat.addUser(user)
              : currentStat.addTotalCount(dVal));
  }

  /**
   * Creates a report with all stored metrics.
   * @return report with usage statistics
   */
  public StatisticsReport getStatisticsReport() {
    check();
    StatisticsReport r = myStatisticsService.getStatisticsReport(myTimeEnv.getNow());
    // dayCount is copied into the map so that it is sent along with the other statistics.
    r.statistics.put(STAT_DAY_COUNT, (double) r.dayCount);
    for (StatisticSource source : myStatisticSources) {
      try {
        source.addStatistics(r);
      } catch (Exception | LinkageError e) {
        logger.warn("Error adding statistics from " + source, e);
      }
    }
    addPluginInfo(r);
    return r;
  }

  private void addPluginInfo(StatisticsReport r) {
    Plugin plugin = ComponentAccessor.getPluginAccessor().getPlugin("com.almworks.jira.structure");
    // A missing plugin, missing information or null version leaves the report without a version
    // entry.
    if (plugin == null) return;
    PluginInformation pi = plugin.getPluginInformation();
    if (pi == null) return;
    String version = pi.getVersion();
    if (version == null) return;
    Matcher m = PLUGIN_VERSION_PATTERN.matcher(version);
    if (!m.matches())
      return;
    // For example, version "8.1.2-rc" adds the key "pluginVersion.8.1.2" with value 1.0.
    r.statistics.put("pluginVersion." + m.group(1), 1.0);
  }

  private void maybeSend() {
    check();
    // Sending needs both the admin opt-in and online mode.
    if (!isSendingEnabled()) return;
    if (!isOnline()) {
      return;
    }

    logger.info("sending statistics data");

    final StatisticsReport report = getStatisticsReport();
    StatisticsRequest request = new StatisticsRequest();
    // The request holds only the server id and the statistics map, not the report's day count
    // field.
    request.platformServerId = myJiraLicenseManager.getServerId();
    request.statistics = report.statistics;
    AppSupportConnector.ResponseHandler<RestEmpty> handler = new AppSupportConnector.ResponseHandler<RestEmpty>() {
      @Override
      public void onSuccess(@Nullable RestEmpty result) {
        logger.info("statistics data successfully sent");
      }

      @Override
      public void onError(int errorCode, String errorReason, Exception exception) {
        check();
        if (exception != null)
          logger.warn("request error", exception);
        else
          logger.warn("request error: " + errorCode + " " + errorReason);
      }
    };
    // The post is asynchronous, and the handler only logs the outcome.
    myAppSupportConnector.postJson("statistics/report", request, RestEmpty.class, handler);
  }

  private boolean isOnline() {
    // The system property overrides the default: any value other than "true" means offline;
    // without it, dev mode means offline.
    String property = System.getProperty("almworks.statistics.dev.online");
    if (property != null) {
      return Boolean.parseBoolean(property);
    } else {
      return !Util.isDevMode();
    }
  }

  void deleteOldData() {
    check();
    logger.info("deleting old statistics data");
    myStatisticsService.deleteBefore(myTimeEnv.getNow() - 86400000L * MAX_DAYS_TO_KEEP);
    logger.info("old statistics data deleted");
  }

  private void invalidateEnoughUsers(@NotNull Map<String, Statistic> stats) {
    // The cache is rebuilt only while it says false, so after it turns true it stays true for the
    // life of this non-expiring cache.
    if (stats.containsKey(USER_COUNT) && !hasEnoughUsers()) {
      myEnoughUsers.invalidate(ENOUGH_USERS);
    }
  }

  private boolean hasEnoughUsers() {
    try {
      return myEnoughUsers.get(ENOUGH_USERS);
    } catch (Cache.LoadException e) {
      logger.warn("Error loading enough users from cache", e.getCause());
      return false;
    }
  }

  public void setSendingEnabled(boolean sendingEnabled) {
    check();
    myPropertyService.set(SENDING_ENABLED_PROPERTY, sendingEnabled);
  }

  public boolean isSendingEnabled() {
    // Sending is opt-in: it defaults to false until setSendingEnabled stores true.
    return myPropertyService.getBoolean(SENDING_ENABLED_PROPERTY, false);
  }

  public void dismissOffer(ApplicationUser user) {
    PropertySet ps = myUserPropertyManager.getPropertySet(user);
    // The rejection is a per-user flag, so dismissing affects only that user.
    ps.setBoolean(USER_PROP_OFFER_REJECTED, true);
  }

  public boolean shouldShowOffer(ApplicationUser user) {
    // The cheaper property checks run first; hasEnoughUsers may build a full report when the cache
    // is empty.
    return !isSendingEnabled() && !isOfferRejected(user) && hasEnoughUsers();
  }

  private boolean isOfferRejected(ApplicationUser user) {
    PropertySet ps = myUserPropertyManager.getPropertySet(user);
    return ps.getBoolean(USER_PROP_OFFER_REJECTED);
  }

  /**
   * Environment entity providing current time.
   */
  static class TimeEnv {
    public long getNow() {
      return System.currentTimeMillis();
    }

    public void statsStored() {}
  }

  private class EnoughUsersByReportLoader implements Cache.Loader<String, Boolean> {
    @NotNull
    @Override
    public Boolean load(@NotNull String key) throws Exception {
      // Builds a full report, including all sources, just to read userCount; a missing count
      // counts as too few users.
      Double userCount = getStatisticsReport().statistics.get(USER_COUNT);
      return userCount != null && userCount >= MIN_USER_COUNT_TO_SHOW_OFFER;
    }
  }

  /**
   * Sources are called in registration order on every report, and one that throws is logged and
   * skipped.
   */
  public interface StatisticSource {
    // please, do not override report.userCount
    void addStatistics(StatisticsReport report);
  }
}
