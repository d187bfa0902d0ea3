/*
 * Collects plugin usage statistics and reports them. Recording calls merge counts and unique users
 * into an in-memory pending map under a lock. A system job, scheduled at start, periodically swaps
 * that map out and writes it through StatisticsService. A scheduled job run every send interval
 * deletes data older than MAX_DAYS_TO_KEEP days. When sending is enabled and the instance counts
 * as online, it then posts a report built from the stored data, registered sources and the plugin
 * version. A cached flag, invalidated after stored batches that contain the user count, decides
 * whether there are enough unique users to show the opt-in offer.
 */
package com.almworks.jira.structure.statistics;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.statistics.StatisticSource;
import com.almworks.jira.structure.api.statistics.StructureStatisticsRecorder;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.appsupport.AppSupportConnector;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.lifecycle.Starter;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.rest.RestEmpty;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureStatisticsManager extends LifecycleAwareComponent implements StructureStatisticsRecorder {
  private static final Logger logger = LoggerFactory.getLogger(StructureStatisticsManager.class);

  public static final String USER_COUNT = "userCount";
  public static final String ACTIVE_USER = "activeUser";
  /**
   * Number of days of data this instance has.
   */
  private static final String STAT_DAY_COUNT = "dayCount";

  /**
   * Retention window for deleteOldData: 40 days is 40 × 86,400,000 = 3,456,000,000 ms subtracted
   * from the current time.
   */
  static final int MAX_DAYS_TO_KEEP = 40;

  /**
   * Regex extracting the major.minor(.patch) version number from the plugin version.
   */
  private static final Pattern PLUGIN_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+(\\.\\d+)?).*");

  private static final String ENOUGH_USERS = "enoughUsers";
  private static final String SENDING_ENABLED_PROPERTY = "statistics.sendingEnabled";

  /**
   * Also used as the id of the scheduled sending job.
   */
  static final String LAST_SENT_TIME_PROPERTY = "statistics.lastSentTime";

  /**
   * One day, 86,400,000 ms; getSendJobInterval lets a dark feature override this default.
   */
  private static final long SEND_JOB_INTERVAL = TimeUnit.DAYS.toMillis(1);

  private final ScheduledJobManager myScheduledJobManager;
  private final AppSupportConnector myAppSupportConnector;
  private final JiraLicenseManager myJiraLicenseManager;
  private final UserPropertyManager myUserPropertyManager;
  private final StructureJobManager myJobManager;
  private final StatisticsService myStatisticsService;
  private final PropertyService myPropertyService;
  private final StructurePluginHelper myHelper;
  private final PluginAccessor myPluginAccessor;
  /**
   * A non-expiring cache that holds a single entry under the ENOUGH_USERS key, computed by
   * EnoughUsersByReportLoader and dropped only by invalidateEnoughUsers.
   */
  private final Cache<String, Boolean> myEnoughUsers;
  /**
   * Both the delay and the period of the pending-storage job; the default of 600 seconds gives
   * 600,000 ms unless the dark feature sets another value.
   */
  private final long myPendingStatisticsJobInterval;

  private final Object myPendingStatisticsLock = new Object();
  /**
   * Guarded by myPendingStatisticsLock.
   */
  private final Map<String, Statistic> myPendingStatistics = Maps.newHashMap();
  /**
   * Timestamp of the most recent recordAsync call; the whole pending batch is stored under this
   * one value.
   */
  private long myPendingStatisticsTimestamp;

  /**
   * doStart skips start0 once the component is stopped, so a late check() does not schedule jobs
   * on a stopped component.
   */
  private final Starter myStarter = new Starter("StructureStatisticsManager") {
    protected void doStart() {
      if (!isStopped())
        start0();
    }
  };

  /**
   * Offer to send statistics is shown only if the number of unique users is at least this value.
   */
  private static final int MIN_USER_COUNT_TO_SHOW_OFFER = 3;

  /**
   * Per-user flag written by dismissOffer and read by isOfferRejected; once set, shouldShowOffer
   * is false for that user.
   */
  private static final String USER_PROP_OFFER_REJECTED = "com.almworks.jira.structure.statistics.offerRejected";

  /**
   * Make this list copy-on-write
   * because we iterate over it and call external code that might add/remove other statistics sources,
   * and therefore modify the list.
   */
  private final List<StatisticSource> myStatisticSources = new CopyOnWriteArrayList<>();
  /**
   * Volatile so that a replacement made through setTimeEnv is seen by job threads that read the
   * time.
   */
  private volatile TimeEnv myTimeEnv = new TimeEnv();

  public StructureStatisticsManager(PluginAccessor pluginAccessor, StatisticsService statisticsService,
    ScheduledJobManager scheduledJobManager, AppSupportConnector appSupportConnector,
    JiraLicenseManager jiraLicenseManager, UserPropertyManager userPropertyManager, StructureJobManager jobManager,
    PropertyService propertyService, SyncToolsFactory syncToolsFactory, StructurePluginHelper helper)
  {
    myPluginAccessor = pluginAccessor;
    myStatisticsService = statisticsService;
    myScheduledJobManager = scheduledJobManager;
    myAppSupportConnector = appSupportConnector;
    myJiraLicenseManager = jiraLicenseManager;
    myUserPropertyManager = userPropertyManager;
    myJobManager = jobManager;
    myPropertyService = propertyService;
    myHelper = helper;
    myEnoughUsers = syncToolsFactory.getNonExpiringCache(ENOUGH_USERS, new EnoughUsersByReportLoader());
    myPendingStatisticsJobInterval = TimeUnit.SECONDS.toMillis(
      DarkFeatures.getLong("structure.statisticsManager.pendingJobIntervalSeconds", 10 * 60));
  }

  /**
   * Every recording path calls check(), so the first use after startup also asks the starter to
   * schedule the jobs.
   */
  @Override
  protected void check() {
    super.check();
    myStarter.start();
  }

  public void addStatisticSource(StatisticSource source) {
    myStatisticSources.add(source);
  }

  public void removeStatisticSource(StatisticSource source) {
    myStatisticSources.remove(source);
  }

  protected void startComponent() {
    myStarter.start();
  }

  protected void stopComponent() {
    // Removes the daily job by the same id it was added under in start0.
    myScheduledJobManager.removeJob(LAST_SENT_TIME_PROPERTY);
  }

  private void start0() {
    // The interval is read once here, so a changed dark feature value only applies when start0
    // runs again.
    final long requestInterval = getSendJobInterval();
    // Job runs when requestInterval has elapsed since its last run: deletes old data and sends statistics if enabled
    myScheduledJobManager.addJob(LAST_SENT_TIME_PROPERTY, new ScheduledJob() {
      @Override
      public boolean shouldRun(long lastRunTime) {
        // Example: with lastRunTime 1,000 and a one-day interval, the job runs once the clock
        // reaches 86,401,000 ms.
        return myTimeEnv.getNow() >= lastRunTime + requestInterval;
      }

      @Override
      public void run() {
        // Old data is deleted before maybeSend, so the report built there does not include days
        // outside the retention window.
        deleteOldData();
        maybeSend();
      }
    });

    // Periodically bring the pending statistics to the database
    try {
      myJobManager.schedule(myPendingStatisticsJobInterval, myPendingStatisticsJobInterval, new SystemStructureJob() {
        protected void doJob() throws Exception {
          // Skip while Structure is locked.
          if (myHelper.isStructureLocked()) {
            return;
          }

          Map<String, Statistic> pendingStats;
          long timestamp;
          synchronized (myPendingStatisticsLock) {
            // Copy and clear under the lock, then write outside it, so recorders are not blocked
            // by storage; anything recorded after the swap lands in the next batch.
            pendingStats = Maps.newHashMap(myPendingStatistics);
            myPendingStatistics.clear();
            timestamp = myPendingStatisticsTimestamp;
          }
          myStatisticsService.recordStatistics(timestamp, pendingStats);
          // A stored batch may change the unique user count, so the cached offer flag is refreshed
          // when needed.
          invalidateEnoughUsers(pendingStats);
        }
      });
    } catch (StructureJobException e) {
      logger.warn("cannot schedule statistics storage job");
    }
  }

  public void addUniqueUserCountAsync(@NotNull String feature) {
    // A null current user is ignored by recordUserAsync, so anonymous calls record nothing.
    recordUserAsync(feature, StructureAuth.getUser());
  }

  /**
   * If you don't have the user at hand,
   * consider using an overload that doesn't need the user. Use this method if you need some specific user.
   */
  public void recordUserAsync(@NotNull String statName, @Nullable ApplicationUser user) {
    // No need to store empty user list.
    if (user == null || isStatNameBlank(statName)) return;
    // The first record for a name creates a unique-user statistic; later records add the user to
    // the pending one.
    recordAsync(myTimeEnv.getNow(), statName,
      stat -> stat == null ? Statistic.uniqueUserCount(statName, user) : stat.addUser(user));
  }

  @Override
  public void addTotalCountAsync(@NotNull String feature) {
    addTotalCountAsync(feature, 1);
  }

  /**
   * The same as {@link #addTotalCountAsync(String)}, but ignores {@link StructureStoppedException}.
   */
  public void addTotalCountAsyncSafe(@NotNull String feature) {
    try {
      addTotalCountAsync(feature);
    } catch (StructureStoppedException e) {
      // ignore
    }
  }

  /**
   * Values accumulate: two calls with 1.5 and 2 leave a pending total of 3.5 for the name, until
   * the storage job takes it.
   */
  public void addTotalCountAsync(@NotNull String statName, double value) {
    if (isStatNameBlank(statName)) return;
    recordAsync(myTimeEnv.getNow(), statName,
      stat -> stat == null ? Statistic.totalCount(statName, value) : stat.addTotalCount(value));
  }

  /**
   * @param bins should be in ascending order
   */
  public void addToIntValueDistrAsync(@NotNull String statPrefix, int value, @NotNull int... bins) {
    // An empty bin records nothing; otherwise the counter name is the prefix, a dot and the bin
    // text.
    String bin = findBin(value, bins);
    if(bin.isEmpty()) {
      return;
    }
    addTotalCountAsync(statPrefix + "." + bin, 1);
  }

  /**
   * Finds interval in bins that value fits. All bins should be in ascending order.
   *
   * @return empty string if bins are not specified
   */
  public static String findBin(int value, @Nullable int... bins) {
    return BinUtil.findBin(value, bins);
  }

  /**
   * Adds total count for the feature and adds unique user count for activeUser.feature (to calculate activeUser.total metric as well)
   */
  public void addTotalCountAndActiveUserAsync(@NotNull String feature) {
    addTotalCountAsync(feature);
    // Example: feature "search" increments the total "search" and records the current user under
    // "activeUser.search".
    addUniqueUserCountAsync(ACTIVE_USER + "." + feature);
  }

  /**
   * Bypasses the pending map and writes at once with the caller's timestamp; a null or empty map
   * stores nothing.
   */
  public void recordSync(long timestamp, @NotNull Map<String, Statistic> stats) {
    check();
    if (MapUtils.isEmpty(stats)) return;
    myStatisticsService.recordStatistics(timestamp, stats);
    invalidateEnoughUsers(stats);
  }

  /**
   * @return true if the statistic name is blank and the statistic should not be saved
   */
  private boolean isStatNameBlank(@Nullable String statName) {
    if (StringUtils.isBlank(statName)) {
      // The fresh exception is logged only for its stack trace, which shows which caller passed
      // the blank name.
      logger.warn("Cannot save statistics " + statName, new IllegalArgumentException());
      return true;
    }
    return false;
  }

  /**
   * Only updates the pending statistics in memory; a periodic job writes them to the database.
   */
  private void recordAsync(long timestamp, @NotNull String statName,
    @NotNull Function<Statistic, Statistic> updateStatFunction)
  {
    check();
    synchronized (myPendingStatisticsLock) {
      // A name seen for the first time yields null from get, and the update function then creates
      // the statistic.
      myPendingStatistics.put(statName, updateStatFunction.apply(myPendingStatistics.get(statName)));
      // Each call overwrites the timestamp, so the last recording before a swap dates the whole
      // batch.
      myPendingStatisticsTimestamp = timestamp;
    }
  }

  public StatisticsReport getStatisticsReport() {
    check();
    StatisticsReport report = myStatisticsService.getStatisticsReport(myTimeEnv.getNow());
    // The stored-day count is exposed as an ordinary statistic under "dayCount".
    report.statistics.put(STAT_DAY_COUNT, (double) report.dayCount);
    // Sources are applied in list order, and putAll lets a later source overwrite any key,
    // including stored statistics and dayCount.
    for (StatisticSource source : myStatisticSources) {
      try {
        report.statistics.putAll(source.getStatistics());
      // Catch LinkageError too, so that the offending sources are logged and skipped.
      } catch (Exception | LinkageError e) {
        logger.warn("Error adding statistics from " + source, e);
      }
    }
    addPluginInfo(report);
    return report;
  }

  private void addPluginInfo(StatisticsReport r) {
    // If the plugin, its information or its version is missing, or the version does not match, no
    // version key is added.
    Plugin plugin = myPluginAccessor.getPlugin("com.almworks.jira.structure");
    if (plugin != null) {
      PluginInformation information = plugin.getPluginInformation();
      if (information != null) {
        String version = information.getVersion();
        if (version != null) {
          Matcher matcher = PLUGIN_VERSION_PATTERN.matcher(version);
          if (matcher.matches()) {
            // Example: version "8.2.1-SNAPSHOT" yields key "pluginVersion.8.2.1"; "8.2" yields
            // "pluginVersion.8.2"; "8" does not match and adds nothing.
            r.statistics.put("pluginVersion." + matcher.group(1), 1d);
          }
        }
      }
    }
  }

  private void maybeSend() {
    check();
    // Both conditions are needed: sending is off by default, and dev mode counts as offline unless
    // a dark feature says otherwise.
    if (isSendingEnabled() && isOnline()) {
      logger.info("sending statistics data");
      StatisticsReport report = getStatisticsReport();
      StatisticsRequest request = new StatisticsRequest();
      // The request carries the platform server id and only the report's statistics map, including
      // source and version entries.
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
          if (exception != null) {
            logger.warn("request error", exception);
          } else {
            logger.warn("request error: " + errorCode + " " + errorReason);
          }
        }
      };
      // The outcome is only logged through the handler; a failure is not retried here, so the next
      // attempt is the next scheduled run.
      myAppSupportConnector.postJson("statistics/report", request, RestEmpty.class, handler);
    }
  }

  private boolean isOnline() {
    // An explicit property wins: "true" or "false" decides directly, and any other text parses as
    // false.
    String property = DarkFeatures.getProperty("almworks.statistics.dev.online");
    if (property != null) {
      return Boolean.parseBoolean(property);
    }
    return !StructureUtil.isDevMode();
  }

  /**
   * Delete data older than MAX_DAYS_TO_KEEP days
   */
  void deleteOldData() {
    check();
    logger.info("deleting old statistics data");
    // Removes everything recorded before the cutoff; only entries older than now minus 40 days are
    // affected.
    myStatisticsService.deleteBefore(myTimeEnv.getNow() - TimeUnit.DAYS.toMillis(MAX_DAYS_TO_KEEP));
    logger.info("old statistics data deleted");
  }

  private void invalidateEnoughUsers(@NotNull Map<String, Statistic> stats) {
    // Only a false cached value is dropped; in this class a cached true is never invalidated, so
    // the offer check stops reloading once enough users are seen.
    if (stats.containsKey(USER_COUNT) && !hasEnoughUsers()) {
      myEnoughUsers.invalidate(ENOUGH_USERS);
    }
  }

  private boolean hasEnoughUsers() {
    try {
      return myEnoughUsers.get(ENOUGH_USERS);
    } catch (Cache.LoadException e) {
      logger.warn("Error loading enough users from cache", e.getCause());
      // A load failure counts as not enough users, which hides the offer.
      return false;
    }
  }

  public void setSendingEnabled(boolean sendingEnabled) {
    check();
    myPropertyService.set(SENDING_ENABLED_PROPERTY, sendingEnabled);
  }

  public boolean isSendingEnabled() {
    // Defaults to false, so nothing is sent until setSendingEnabled(true) has been called.
    return myPropertyService.getBoolean(SENDING_ENABLED_PROPERTY, false);
  }

  public void dismissOffer(ApplicationUser user) {
    PropertySet ps = myUserPropertyManager.getPropertySet(user);
    ps.setBoolean(USER_PROP_OFFER_REJECTED, true);
  }

  public boolean shouldShowOffer(ApplicationUser user) {
    // The offer shows only when sending is off, this user has not dismissed it, and at least three
    // unique users are stored.
    return !isSendingEnabled() && !isOfferRejected(user) && hasEnoughUsers();
  }

  public long getSendJobInterval() {
    return DarkFeatures.getLong("almworks.statistics.dev.requestInterval", SEND_JOB_INTERVAL);
  }

  private boolean isOfferRejected(ApplicationUser user) {
    PropertySet ps = myUserPropertyManager.getPropertySet(user);
    return ps.getBoolean(USER_PROP_OFFER_REJECTED);
  }

  @VisibleForTesting
  Map<String, Statistic> getPendingStatistics() {
    // Returns the live map without taking the lock, so callers see and can change pending state
    // directly.
    return myPendingStatistics;
  }

  @VisibleForTesting
  void setTimeEnv(TimeEnv timeEnv) {
    myTimeEnv = timeEnv;
  }

  static class TimeEnv {
    public long getNow() {
      return System.currentTimeMillis();
    }
  }

  private class EnoughUsersByReportLoader implements Cache.Loader<String, Boolean> {
    @NotNull
    @Override
    public Boolean load(@NotNull String key) throws Exception {
      // Load only the unique user count instead of the entire report.
      int userCount = myStatisticsService.getUniqueUserCount(
        StructureStatisticsManager.USER_COUNT,
        0,
        myTimeEnv.getNow()
      );
      // Example: two stored users give false and three give true.
      return userCount >= MIN_USER_COUNT_TO_SHOW_OFFER;
    }
  }

  // Values used in stat names
  public static final String STAT_STRUCTURE_COUNT = "structureCount";
  public static final String STAT_EDIT_REQUIRES_PARENT_PERM_COUNT = "editRequiresParentPermCount";
  public static final String STAT_ARCHIVED_COUNT = "archivedCount";
  public static final String STAT_PERSPECTIVE_COUNT = "perspectiveCount";
  public static final String STAT_PERSPECTIVE_ACCESS_COUNT = "perspectiveAccessCount";
  public static final String STAT_PERSPECTIVE_SHARE_COUNT = "perspectiveShareCount";
  public static final String STAT_ROWS_TRANSIENT_TOTAL_COUNT = "transientTotalRowCount";
  public static final String STAT_ROWS_TRANSIENT_ITEM_CREATOR_CACHE_MISS_TO_TOTAL = "transientRowsItemCreatorCacheMissToTotal";
  public static final String STAT_ROWS_PERSISTENT_TOTAL_COUNT = "persistentTotalRowCount";
  public static final String STAT_AOBIT_QUEUE_MAX_SIZE = "aobitMaxQueueSize";
}
