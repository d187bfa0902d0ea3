/*
 * Gives uniform access to one of three time-tracking values (time spent, remaining estimate,
 * original estimate), read either from a ProgressInfo or from a Jira Issue. It can also pick the
 * matching Jira navigable field out of a set. Each of the three singletons implements both readers
 * and names its field class, and FIELD_TIME_ACCESSORS maps Jira field ids to those singletons. A
 * null progress or issue reads as 0.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.progress.ProgressInfo;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.OriginalEstimateSystemField;
import com.atlassian.jira.issue.fields.TimeEstimateSystemField;
import com.atlassian.jira.issue.fields.TimeSpentSystemField;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class TimeAccessor {
  public static final TimeAccessor TIME_SPENT_ACCESSOR = new TimeAccessor() {
    @Override
    public long fromProgress(ProgressInfo progress) {
      return progress == null ? 0 : progress.getTimeSpent();
    }

    @Override
    public long fromIssue(Issue issue) {
      return issue == null ? 0 : Util.nnl(issue.getTimeSpent());
    }

    @Override
    protected Class<? extends NavigableField> getNavigableFieldClass() {
      return TimeSpentSystemField.class;
    }
  };

  public static final TimeAccessor REMAINING_ESTIMATE_ACCESSOR = new TimeAccessor() {
    @Override
    public long fromProgress(ProgressInfo progress) {
      return progress == null ? 0 : progress.getCurrentEstimate();
    }

    @Override
    public long fromIssue(Issue issue) {
      return issue == null ? 0 : Util.nnl(issue.getEstimate());
    }

    @Override
    protected Class<? extends NavigableField> getNavigableFieldClass() {
      return TimeEstimateSystemField.class;
    }
  };

  public static final TimeAccessor ORIGINAL_ESTIMATE_ACCESSOR = new TimeAccessor() {
    @Override
    public long fromProgress(ProgressInfo progress) {
      return progress == null ? 0 : progress.getOriginalEstimate();
    }

    @Override
    public long fromIssue(Issue issue) {
      return issue == null ? 0 : Util.nnl(issue.getOriginalEstimate());
    }

    @Override
    protected Class<? extends NavigableField> getNavigableFieldClass() {
      return OriginalEstimateSystemField.class;
    }
  };

  /**
   * Static fields initialize in textual order, so this line must stay below the three accessors;
   * placed above them, the map would hold nulls.
   */
  public static final Map<String, TimeAccessor> FIELD_TIME_ACCESSORS = createTimeAccessors();

  public static Map<String, TimeAccessor> createTimeAccessors() {
    final HashMap<String, TimeAccessor> map = new HashMap<String, TimeAccessor>();
    map.put("timespent", TIME_SPENT_ACCESSOR);
    map.put("timeestimate", REMAINING_ESTIMATE_ACCESSOR);
    map.put("timeoriginalestimate", ORIGINAL_ESTIMATE_ACCESSOR);
    // Wrapped read-only so callers that share this static map cannot change it.
    return Collections.unmodifiableMap(map);
  }

  public abstract long fromProgress(ProgressInfo progress);

  public abstract long fromIssue(Issue issue);

  public NavigableField selectField(final Set<NavigableField> fields) {
    // Picks the field whose class is an instance of this accessor's getNavigableFieldClass.
    return La.<NavigableField>instanceOf(getNavigableFieldClass()).find(fields, true);
  }

  protected abstract Class<? extends NavigableField> getNavigableFieldClass();
}
