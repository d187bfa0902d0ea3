package com.almworks.jira.structure.api.aggregate;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.util.JiraFunc;
import com.atlassian.jira.issue.Issue;
import com.google.common.base.Function;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The built-in aggregates: sums of time tracking, votes and watches over the sub-tree, and the number of children.
 */
public class Aggregates {
  public static final Aggregate<Long> SUM_ORIGINAL_ESTIMATE = new LongSum("timeoriginalestimate", JiraFunc.ISSUE_ORIGINAL_ESTIMATE);
  public static final Aggregate<Long> SUM_REMAINING_ESTIMATE = new LongSum("timeestimate", JiraFunc.ISSUE_REMAINING_ESTIMATE);
  public static final Aggregate<Long> SUM_TIME_SPENT = new LongSum("timespent", JiraFunc.ISSUE_TIME_SPENT);
  private static final Aggregate<Long> SUM_VOTES = new LongSum("votes", JiraFunc.ISSUE_VOTES);
  private static final Aggregate<Long> SUM_WATCHES = new LongSum("watches", JiraFunc.ISSUE_WATCHES);

  /** Number of the issue's children in the structure. */
  public static final Aggregate<Integer> CHILD_COUNT = new Aggregate<Integer>() {
    @Override
    public Integer calculate(@NotNull Issue issue, @NotNull LongList children, @NotNull AggregateResult values) {
      // Direct children only, not the whole sub-tree; a leaf gives 0, never null.
      return children.size();
    }

    @Override
    public List<Aggregate> getDependencies() {
      return Collections.emptyList();
    }

    @Override
    public String toString() {
      return "childCount";
    }
  };

  /**
   * @return the sum of a time-tracking field (timeoriginalestimate, timeestimate, timespent), null for other fields
   */
  @Nullable
  public static Aggregate<Long> getTimeSumAggregate(@Nullable String fieldId) {
    // Returns the shared instances: LongSum has no equals, so only the very same object matches a
    // cached value.
    if ("timeoriginalestimate".equals(fieldId)) return SUM_ORIGINAL_ESTIMATE;
    if ("timeestimate".equals(fieldId)) return SUM_REMAINING_ESTIMATE;
    if ("timespent".equals(fieldId)) return SUM_TIME_SPENT;
    return null;
  }

  /**
   * @return the sum of votes or watches, null for other fields
   */
  @Nullable
  public static Aggregate<Long> getLongSumAggregate(@Nullable String fieldId) {
    // The votes and watches sums are private, so this method is the only way to reach them.
    if ("votes".equals(fieldId)) return SUM_VOTES;
    if ("watches".equals(fieldId)) return SUM_WATCHES;
    return null;
  }

  /**
   * The issue's own value plus its children's sums; null when neither the issue nor any child has a value.
   */
  private static final class LongSum implements Aggregate<Long> {
    private final String myName;
    private final Function<Issue, Long> myValue;

    LongSum(String name, Function<Issue, Long> value) {
      myName = name;
      myValue = value;
    }

    @Override
    public Long calculate(@NotNull Issue issue, @NotNull LongList children, @NotNull AggregateResult values) {
      Long own = myValue.apply(issue);
      // A missing own value adds 0 but does not count as a value: own null with children 3 and
      // null gives 3, and all null gives null, not 0.
      long sum = own == null ? 0 : own;
      boolean any = own != null;
      for (LongIterator it : children) {
        // The children's values of this same aggregate, already in the result since the calculator
        // visits children first.
        Long child = values.getValue(it.value(), this);
        if (child != null) {
          sum += child;
          any = true;
        }
      }
      return any ? sum : null;
    }

    @Override
    public List<Aggregate> getDependencies() {
      // Nothing but the issue's own field and the children's sums is read.
      return Collections.emptyList();
    }

    @Override
    public String toString() {
      return "sum(" + myName + ")";
    }
  }
}
