package com.almworks.jira.structure.db;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One recorded usage statistic value: which statistic, for which user (if any), when.
 */
@Preload
@Table(StatisticsAO.TABLE)
public interface StatisticsAO extends Entity {
  String TABLE = "STATISTICS";

  String STAT = "C_STAT";
  String USER_KEY = "C_USERKEY";
  String TIMESTAMP = "C_TIMESTAMP";
  String VALUE = "C_VALUE";

  /**
   * Statistic and timestamp are indexed for lookups by either.
   */
  @Accessor(STAT) @NotNull @StringLength(190) @Indexed String getStat();

  /**
   * Null when the value is not tied to a user.
   */
  @Accessor(USER_KEY) @StringLength(190) String getUserKey();

  @Accessor(TIMESTAMP) @NotNull @Indexed long getTimestamp();

  @Accessor(VALUE) double getValue();
}
