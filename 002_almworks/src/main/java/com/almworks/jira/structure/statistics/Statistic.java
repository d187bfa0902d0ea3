package com.almworks.jira.structure.statistics;

import com.almworks.jira.structure.api.util.JiraUsers;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.DelegatingSingleElementSet;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named statistic holding either a total count or a set of unique user keys.
 */
public class Statistic {

  /**
   * Exactly one of myUsers and myTotalCount is non-null, set by the factory used; the add methods
   * keep that split.
   */
  private static final Logger logger = LoggerFactory.getLogger(Statistic.class);

  private final String myName;
  private final Set<String> myUsers;
  private Double myTotalCount;

  private Statistic(String name, Set<String> users, Double totalCount) {
    myName = name;
    myUsers = users;
    myTotalCount = totalCount;
  }

  @NotNull
  public static Statistic uniqueUserCount(String name, @NotNull ApplicationUser user) {
    String userKey = StructureUtil.nn(JiraUsers.getKeyFor(user));
    // A missing user key becomes an empty string, so the user is still counted.
    return new Statistic(name, DelegatingSingleElementSet.create(userKey), null);
  }

  /**
   * @param value count of something, should be greater than 0
   */
  public static Statistic totalCount(String name, double value) {
    // A total is held as a non-null Double, which marks this statistic as the total-count kind.
    return new Statistic(name, null, value);
  }

  /**
   * @param user user that should be counted as unique per name
   */
  public Statistic addUser(@NotNull ApplicationUser user) {
    // Mixing kinds is logged and ignored rather than thrown; the statistic is returned unchanged.
    if (myTotalCount != null) {
      logger.warn("Statistic " + myName + " is used for total counts; ignoring attempt to add unique user count.");
    } else if (myUsers != null) {
      String userKey = StructureUtil.nn(JiraUsers.getKeyFor(user));
      myUsers.add(userKey);
    } else
      assert false : myName;
    return this;
  }

  /**
   * @param value count of something, should be greater than 0
   */
  public Statistic addTotalCount(double value) {
    if (myUsers != null) {
      logger.warn("Statistic " + myName + " is used for unique user counts; ignoring attempt to add total count.");
    } else if (myTotalCount != null) {
      myTotalCount = myTotalCount + value;
    } else
      assert false : myName;
    return this;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Nullable
  public Double getTotalCount() {
    return myTotalCount;
  }

  @Nullable
  public Set<String> getUniqueUsers() {
    return myUsers;
  }
}
