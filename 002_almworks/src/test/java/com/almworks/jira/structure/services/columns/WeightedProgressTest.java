package com.almworks.jira.structure.services.columns;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.AggregateResult;
import com.almworks.jira.structure.api.aggregate.progress.ProgressResult;
import com.almworks.jira.structure.util.JiraFunc;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.google.common.base.Function;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WeightedProgressTest {
  /**
   * Time tracking values are in seconds; H is one hour.
   */
  private static final long H = 3600;

  /** Progress from time tracking, as the time-tracking section asks for it: spent / (spent + remaining). */
  private static final Function<Issue, Double> TIME_PROGRESS = issue -> {
    long total = issue.getTimeSpent() + issue.getEstimate();
    // No time tracked gives null, not 0, so such an issue gives no progress of its own.
    return total == 0 ? null : (double) issue.getTimeSpent() / total;
  };
  /**
   * Filled by issue(): the ids that RESOLVED reports as done.
   */
  private static final Set<Long> RESOLVED_IDS = new HashSet<>();
  /**
   * Resolved issues count as fully done; for the rest null leaves progress to time tracking.
   */
  private static final Function<Issue, Double> RESOLVED = issue -> RESOLVED_IDS.contains(issue.getId()) ? 1.0 : null;

  @Test
  void parentProgressIsTimeWeightedOverChildrenAndResolvedIssuesAreDone() {
    WeightedProgress progress = new WeightedProgress(TIME_PROGRESS, RESOLVED, JiraFunc.ISSUE_TOTAL_TIME,
      WeightedProgress.IncludeSelfMode.IGNORE_SELF, true);
    Results values = new Results();
    // child 2: half done, 4h in all; child 3: done, 1h; child 4: no time tracked, weighs the average (2.5h)
    values.put(2, progress.calculate(issue(2, 2 * H, 2 * H, null), LongList.EMPTY, values), progress);
    values.put(3, progress.calculate(issue(3, H, 0, null), LongList.EMPTY, values), progress);
    // Resolved with no time: progress 1, weight the average of the timed siblings, (4h + 1h) / 2 =
    // 2.5h.
    values.put(4, progress.calculate(issue(4, 0, 0, "1"), LongList.EMPTY, values), progress);
    // The children's results must be in values before the parent is calculated, since the parent
    // reads them from there.
    ProgressResult parent = progress.calculate(issue(1, 5 * H, 5 * H, null), LongArray.create(2, 3, 4), values);
    // (0.5 * 4 + 1 * 1 + 1 * 2.5) / 7.5; the parent's own time is ignored
    assertEquals(5.5 / 7.5, parent.getProgress(), 1e-9);

    // Resolved, the parent is 1.0 whatever its children say; this call also adds id 1 to
    // RESOLVED_IDS.
    ProgressResult resolvedParent = progress.calculate(issue(1, 0, 5 * H, "1"), LongArray.create(2, 3, 4), values);
    assertEquals(1.0, resolvedParent.getProgress(), 1e-9);
  }

  @Test
  void equalAggregatesAreOneCacheKey() {
    WeightedProgress a = new WeightedProgress(TIME_PROGRESS, null, null, WeightedProgress.IncludeSelfMode.IGNORE_SELF, false);
    WeightedProgress b = new WeightedProgress(TIME_PROGRESS, null, null, WeightedProgress.IncludeSelfMode.IGNORE_SELF, false);
    // Two aggregates built from the same arguments must be equal with equal hash codes, so they
    // share one cache entry.
    assertEquals(a, b);
    assertEquals(a.hashCode(), b.hashCode());
  }

  /**
   * Also updates RESOLVED_IDS: called again with a null resolution, the id is no longer resolved.
   */
  private static Issue issue(long id, long spent, long remaining, String resolution) {
    if (resolution != null) RESOLVED_IDS.add(id); else RESOLVED_IDS.remove(id);
    return new Issue() {
      public Long getId() { return id; }
      public String getKey() { return "T-" + id; }
      public Project getProjectObject() { return null; }
      public String getSummary() { return null; }
      public Long getTimeSpent() { return spent; }
      public Long getEstimate() { return remaining; }
    };
  }

  /**
   * Values kept by issue id only; the aggregate is ignored, so one Results holds the values of a
   * single aggregate.
   */
  private static class Results implements AggregateResult {
    private final Map<Long, Object> myValues = new HashMap<>();

    void put(long issue, Object value, Aggregate<?> aggregate) {
      myValues.put(issue, value);
    }

    @Override
    public <T> T getValue(Issue issue, Aggregate<T> aggregate) {
      return getValue(issue.getId(), aggregate);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue(Long issue, Aggregate<T> aggregate) {
      // An issue never put answers null.
      return (T) myValues.get(issue);
    }
  }
}
