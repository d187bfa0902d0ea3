/*
 * Stores usage statistics as rows of timestamp, optional user key, stat name and value, and
 * aggregates them into reports. recordStatistics writes one row per unique user for a user-based
 * statistic, or a single row with no user key for a total-count statistic. getStatisticsReport
 * finds the earliest timestamp at or before the end date and derives the day count. It then
 * streams the rows: those with a user key become distinct-user counts per stat, and the others are
 * summed and divided by the day count. User keys can also be rewritten in bulk through a prepared
 * SQL update, and counted per user for anonymization.
 */
package com.almworks.jira.structure.statistics;

import com.almworks.jira.structure.anonymize.StructureAnonymizeEntity;
import com.almworks.jira.structure.anonymize.StructureUserKeyChangeHandler;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.StatisticsAO;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AO-based implementation of {@link StatisticsService}.
 *
 * @see StatisticsAO
 */
public class AOBasedStatisticsService implements StatisticsService, StructureUserKeyChangeHandler {

  private static final Logger logger = LoggerFactory.getLogger(AOBasedStatisticsService.class);
  /**
   * Turns a collection into its size as a double; used to convert each stat's user set into a
   * distinct-user count.
   */
  private static final Function<Collection<?>, Double> COUNT = obj -> (double) obj.size();

  private final StructurePluginHelper myHelper;
  private final AOHelper myActiveObjects;
  private final StructureDatabaseProvider myDatabaseProvider;
  /**
   * Lazily built UPDATE whose SET and WHERE both target C_USERKEY; the first parameter is the new
   * key and the second the old one.
   */
  private final StrongLazyReference<String> mySqlUpdateUserKey;

  public AOBasedStatisticsService(StructurePluginHelper helper, AOHelper ao, StructureDatabaseProvider databaseProvider) {
    myHelper = helper;
    myActiveObjects = ao;
    myDatabaseProvider = databaseProvider;
    mySqlUpdateUserKey = myActiveObjects.sql("UPDATE %s SET %s = ? WHERE %s = ?",
        StatisticsAO.class, "C_USERKEY", "C_USERKEY");
  }

  @Override
  public void deleteBefore(long timestamp) {
    // Strict less-than, so rows stamped exactly at timestamp are kept.
    myActiveObjects.delete(StatisticsAO.class, AOHelper.whereLt("C_TIMESTAMP", timestamp));
  }

  /**
   * Saves statistics.
   * @param stats map from name to statistic data
   */
  @Override
  public void recordStatistics(long timestamp, @NotNull Map<String, Statistic> stats) {
    for (Map.Entry<String, Statistic> e : stats.entrySet()) {
      // Entries whose name is null or empty are skipped and write nothing.
      if (StringUtils.isEmpty(e.getKey()))
        continue;

      final Statistic stat = e.getValue();
      // User-based statistics have no total, so their rows store 0.0 as the value.
      double totalCount = StructureUtil.nnv(stat.getTotalCount(), 0.0);
      // A null user set, as in a total-count statistic, becomes a single null key, so exactly one
      // row with no user is written. A non-null empty set writes no rows.
      Set<String> uniqueUsers = StructureUtil.nnv(stat.getUniqueUsers(), Collections.singleton(null));
      for (String userKey : uniqueUsers) {
        create(timestamp, userKey, e.getKey(), totalCount);
      }
    }
  }

  /**
   * Prepares statistics report, aggregating daily records within the period.
   * @param timestamp endDate, inclusive
   * @return report object
   */
  @Override
  @NotNull
  public StatisticsReport getStatisticsReport(long timestamp) {
    // When no row lies at or before timestamp, the fallback logs a warning and returns an empty
    // report.
    return getEarliestDateBefore(timestamp)
      .map(buildReport(timestamp))
      .orElseGet(noRecordsFound(timestamp));
  }

  @NotNull
  private Function<Long, StatisticsReport> buildReport(long timestamp) {
    return startDate -> {
      // 86400000 ms in a day
      int dayCount = (int) ((timestamp - startDate) / 86400000L) + 1;
      return new StatisticsReport(startDate, dayCount, prepareReport(dayCount));
    };
  }

  /**
   * Calculates statistics total values averaged over the days in the range,
   * and unique user counts for user-based statistics.
   * @return key-value pairs of statistics names and it values
   */
  @NotNull
  private Map<String, Double> prepareReport(int dayCount) {
    SetMultimap<String, String> uniqueUsers = HashMultimap.create();
    Map<String, Double> totals = Maps.newHashMap();

    // Streams every StatisticsAO row with no timestamp filter. A row's user key decides whether it
    // feeds the unique-user sets or the summed totals.
    myActiveObjects.stream(StatisticsAO.class, entity -> {
      String stat = entity.getStat();
      if (entity.getUserKey() != null) {
        uniqueUsers.put(stat, entity.getUserKey());
      } else {
        double value = entity.getValue();
        Double total = totals.containsKey(stat) ? totals.get(stat) + value : value;
        totals.put(stat, total);
      }
    });

    // Distinct users across all rows, not averaged: a user recorded on three days counts once.
    Map<String, Double> stat2userCount = Util.mapValues(uniqueUsers.asMap(), COUNT);
    // Totals are averaged per day; a sum of 30 over 3 days yields 10.0.
    Map<String, Double> stat2total = Util.mapValues(totals, normalize(dayCount));

    // The TreeMap orders the report by statistic name.
    return new TreeMap<>(Util.mergeMaps(stat2total, stat2userCount));
  }

  /**
   * Calculates unique user count for a interval of dates [timestampFrom, timestampTo]
   */
  @Override
  public int getUniqueUserCount(String stat, long timestampFrom, long timestampTo) {
    Query query = myActiveObjects.selectWhere(StatisticsAO.class, true,
        AOHelper.whereEq("C_STAT", stat),
        AOHelper.whereGtEq("C_TIMESTAMP", timestampFrom),
        AOHelper.whereLtEq("C_TIMESTAMP", timestampTo));

    Set<String> users = new HashSet<>();

    myActiveObjects.stream(StatisticsAO.class, query, record -> {
      String userKey = record.getUserKey();
      // Total-count rows carry no user key and are skipped, so asking about a total-count stat
      // returns 0.
      if (userKey != null) {
        users.add(userKey);
      }
    });

    return users.size();
  }

  @NotNull
  private Function<Double, Double> normalize(int norm) {
    return value -> value / norm;
  }

  @NotNull
  private Supplier<StatisticsReport> noRecordsFound(long timestamp) {
    return () -> {
      logger.warn("not calculating statistics report: all statistics timestamps are greater than current time {} ({})",
        timestamp, new Date(timestamp));
      return StatisticsReport.empty(timestamp);
    };
  }

  /**
   * Ascending order with a limit of 1 returns the single earliest row at or before timestamp.
   */
  private Optional<Long> getEarliestDateBefore(long timestamp) {
    List<StatisticsAO> records =
      myActiveObjects.findSortedLimited(StatisticsAO.class,
        myActiveObjects.ascending("C_TIMESTAMP"), 1,
        AOHelper.whereLtEq("C_TIMESTAMP", timestamp));

    return CollectionUtils.isNotEmpty(records) ? Optional.of(records.get(0).getTimestamp()) : Optional.empty();
  }

  private void create(long timestamp, String userKey, String statName, double value) {
    statName = StructureUtil.nonBlank(statName);
    myActiveObjects.create(StatisticsAO.class,
      new DBParam("C_TIMESTAMP", timestamp),
      new DBParam("C_USERKEY", userKey),
      new DBParam("C_STAT", statName),
      new DBParam("C_VALUE", value));
  }

  /**
   * Counts the rows stored under the user's key; returns an empty list when there are none,
   * otherwise one entry with a localized description and that count.
   */
  @Override
  public List<StructureAnonymizeEntity> getAnonymizeEntities(@NotNull ApplicationUser user) {
    int count = myActiveObjects.count(StatisticsAO.class, AOHelper.whereEq("C_USERKEY", user.getKey()));
    if (count == 0) {
      return Collections.emptyList();
    }
    return Collections.singletonList(new StructureAnonymizeEntity(myHelper.getI18n().getText("s.anonymize.statistics-records.description"), count));
  }

  @Override
  @NotNull
  public ServiceResult changeUserKey(@NotNull String oldUserKey, @NotNull String newUserKey) {
    // Failures are reported through the error collection instead of being thrown; an empty
    // collection means success.
    ServiceResultImpl result = new ServiceResultImpl(new SimpleErrorCollection());
    // try-with-resources closes the statement, then the connection, even when the update fails.
    try (Connection connection = myActiveObjects.getConnection();
         PreparedStatement statement = myDatabaseProvider.preparedStatement(connection, mySqlUpdateUserKey.get()))
    {
      myDatabaseProvider.setParameter(statement, 1, newUserKey);
      myDatabaseProvider.setParameter(statement, 2, oldUserKey);
      //Don't care about the number of updated rows here
      statement.executeUpdate();
    } catch (SQLException e) {
      // The SQL error is logged in full, while callers get only a localized message in the result.
      logger.error("Failed to update statistics entries", e);
      result.getErrorCollection().addErrorMessage(myHelper.getI18n().getText("s.anonymize.statistics-records.failed"));
    }
    return result;
  }
}
