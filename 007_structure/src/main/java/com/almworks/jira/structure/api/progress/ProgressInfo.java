/*
 * Holds time-tracking progress for a Jira issue and rolls it up over a hierarchy. collectProgress
 * reads an issue's original estimate, remaining estimate and time spent (null read as 0) into an
 * immutable ProgressInfo. aggregateProgress sums the times of a parent and its children and
 * weights each progress value by its remaining estimate plus time spent. The normalized getters
 * scale these values into [0..1].
 */
package com.almworks.jira.structure.api.progress;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.resolution.Resolution;

import java.util.Collection;
import java.util.Locale;

public class ProgressInfo {
  public static final ProgressInfo ZERO = new ProgressInfo(0, 0, 0, 0);
  /**
   * Tolerance used by isEmpty and for snapping aggregated progress to exactly 0 or 1.
   */
  private static final double EPS = 1E-5;

  private final long myOriginalEstimate;
  private final long myCurrentEstimate;
  private final long myTimeSpent;
  private final double myProgress;

  /**
   * Only the three times are checked (asserted non-negative); progress is stored unchecked.
   */
  public ProgressInfo(long originalEstimate, long currentEstimate, long timeSpent, double progress) {
    assert originalEstimate >= 0 : originalEstimate;
    assert currentEstimate >= 0 : currentEstimate;
    assert timeSpent >= 0 : timeSpent;
    myOriginalEstimate = originalEstimate;
    myCurrentEstimate = currentEstimate;
    myTimeSpent = timeSpent;
    myProgress = progress;
  }

  @Override
  public String toString() {
    return "ProgressInfo{" +
      "myOriginalEstimate=" + myOriginalEstimate +
      ", myCurrentEstimate=" + myCurrentEstimate +
      ", myTimeSpent=" + myTimeSpent +
      ", myProgress=" + String.format(Locale.US, "%.2f", myProgress) +
      '}';
  }

  public boolean isEmpty() {
    // Progress below EPS counts as none, and that includes negative values.
    return myOriginalEstimate == 0 && myCurrentEstimate == 0 && myTimeSpent == 0
      && myProgress < EPS;
  }

  public long getOriginalEstimate() {
    return myOriginalEstimate;
  }

  public long getCurrentEstimate() {
    return myCurrentEstimate;
  }

  public long getTimeSpent() {
    return myTimeSpent;
  }

  public double getProgress() {
    return myProgress;
  }

  /**
   * original estimate relative to current total (time spent plus remaining estimate), normalized to range [0..1]
   * 0 means no original estimate, 1 means original estimate is not below current total
   */
  public double getOriginalEstimateNormalized() {
    if (myOriginalEstimate == 0)
      return 0;
    long currentTotal = myTimeSpent + myCurrentEstimate;
    // When currentTotal is 0 and the original estimate is positive, this returns 1, so the
    // division below never divides by zero. For example, original 10, spent 4, remaining 16 gives
    // 10/20 = 0.5.
    if (myOriginalEstimate > currentTotal)
      return 1;
    return (double)myOriginalEstimate / (double)currentTotal;
  }

  /**
   * current total (time spent plus remaining estimate) relative to original estimate, normalized to range [0..1]
   * 0 means no current estimate and no time spent
   * 1 means current total is not below original estimate
   */
  public double getCurrentTotalNormalized() {
    long currentTotal = myTimeSpent + myCurrentEstimate;
    if (currentTotal == 0)
      return 0;
    // An original estimate of 0 also returns 1 here; the division runs only when original >
    // currentTotal > 0.
    if (myOriginalEstimate <= currentTotal)
      return 1;
    return (double)currentTotal / (double)myOriginalEstimate;
  }

  /**
   * The spent share of the current total, scaled by getCurrentTotalNormalized. For example,
   * original 20, spent 5, remaining 5 gives 0.5 * 5/10 = 0.25.
   */
  public double getProgressNormalized() {
    if (myTimeSpent == 0)
      return 0;
    double total = getCurrentTotalNormalized();
    if (total == 0)
      return 0;
    return total * (double)myTimeSpent / (double)(myTimeSpent + myCurrentEstimate);
  }

  public String getProgressString() {
    double p = getProgress();
    // Uses the stored progress, not a normalized one: 0.456 becomes "46%".
    int percent = (int) Math.round(100 * p);
    return percent + "%";
  }

  public static ProgressInfo collectProgress(Issue issue) {
    if (issue == null)
      return ZERO;
    long originalEstimate = StructureUtil.nn(issue.getOriginalEstimate(), 0L);
    long estimate = StructureUtil.nn(issue.getEstimate(), 0L);
    long timeSpent = StructureUtil.nn(issue.getTimeSpent(), 0L);
    Resolution resolution = issue.getResolutionObject();
    // A resolution whose id is "0" is treated as unresolved; any other resolution forces progress
    // to 1 regardless of time.
    boolean resolved = resolution != null && !"0".equals(resolution.getId());
    double progress;
    if (resolved) {
      progress = 1;
    } else {
      // For example, spent 3 and remaining 1 gives 0.75; zero time spent gives 0 and avoids 0/0.
      progress = timeSpent <= 0 ? 0 : (double) timeSpent / (timeSpent + estimate);
    }
    return new ProgressInfo(originalEstimate, estimate, timeSpent, progress);
  }

  public static ProgressInfo aggregateProgress(ProgressInfo parentProgress, Collection<ProgressInfo> childrenProgresses) {
    // With no children, the parent instance itself is returned.
    if (childrenProgresses.isEmpty())
      return parentProgress;

    long original = parentProgress.getOriginalEstimate();
    long current = parentProgress.getCurrentEstimate();
    long time = parentProgress.getTimeSpent();

    // The parent takes part only if it has any time data.
    boolean countParent = original > 0 || current > 0 || time > 0;
    int timeCount = countParent ? 1 : 0;

    // hard data
    for (ProgressInfo pi : childrenProgresses) {
      long oe = pi.getOriginalEstimate();
      long ce = pi.getCurrentEstimate();
      long ts = pi.getTimeSpent();
      // Children with all-zero times add nothing to the sums or to timeCount.
      if (oe > 0 || ce > 0 || ts > 0) {
        original += oe;
        current += ce;
        time += ts;
        timeCount++;
      }
    }

    // Children without time data get the average of remaining plus spent per counted entry,
    // truncated by integer division. For example, child A (remaining 2, spent 6, progress 0.75)
    // and an empty child B (progress 1) under an empty parent give weight 8, so progress = (6 +
    // 8)/16 = 0.875. With nothing counted, every weight is 1, giving a plain average.
    long timelessWeight = timeCount <= 0 ? 1 : ((current + time) / timeCount);

    double totalDiv = 0;
    double progress = 0;

    // progress from parent
    if (countParent) {
      // The original estimate is left out, so a parent with only an original estimate counts in
      // timeCount but adds weight 0.
      double weight = parentProgress.getCurrentEstimate() + parentProgress.getTimeSpent();
      progress += parentProgress.getProgress() * weight;
      totalDiv += weight;
    }

    for (ProgressInfo pi : childrenProgresses) {
      long oe = pi.getOriginalEstimate();
      long ce = pi.getCurrentEstimate();
      long ts = pi.getTimeSpent();
      double weight;
      if (oe == 0 && ce == 0 && ts == 0) {
        weight = timelessWeight;
      } else {
        // A child with only an original estimate gets weight 0, so its progress is ignored.
        weight = ce + ts;
      }
      progress += pi.getProgress() * weight;
      totalDiv += weight;
    }

    // A total weight below EPS yields 0 instead of dividing.
    progress = totalDiv < EPS ? 0 : (progress / totalDiv);

    if (progress > 1 - EPS) // clear rounding imprecisions
      progress = 1;
    if (progress < EPS)
      progress = 0;

    return new ProgressInfo(original, current, time, progress);
  }
}
