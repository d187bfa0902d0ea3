/*
 * Immutable bundle of the scheduling and issue values attached to one Gantt bar, built from JSON
 * through the annotated constructor or by merge. Each field is set once in the constructor and
 * only read back through a getter. Nullable fields use null for a value that was not supplied,
 * while flags are plain booleans. merge layers two partial instances into one, so several sources
 * can contribute attributes to the same bar.
 */
package com.almworks.structure.gantt.attributes;

import com.almworks.structure.gantt.GanttConstraint;

import java.time.Duration;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jetbrains.annotations.Nullable;

import static org.apache.commons.lang3.ObjectUtils.firstNonNull;

/**
 * NON_NULL leaves unset values out of the output instead of writing null, and ignoreUnknown lets
 * incoming JSON carry keys that no constructor parameter names.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GanttAttributes {
  /**
   * Null in any nullable field means not supplied; merge depends on this to let the second
   * argument fill the gap.
   */
  @Nullable
  private final GanttConstraint myConstraint;
  @Nullable
  private final Duration myEstimate;
  @Nullable
  private final Duration myDuration;
  @Nullable
  private final Double myProgress;
  @Nullable
  private final ManualDateTime myManualStart;
  @Nullable
  private final ManualDateTime myManualFinish;
  @Nullable
  private final ManualDateTime myDeadline;
  @Nullable
  private final ManualDateTime myResolutionDate;
  /**
   * Primitive flags have no unset state, so merge can only switch them on: a false here never
   * overrides a true from the other instance.
   */
  private final boolean myAvailable;
  private final boolean myMilestone;
  @Nullable
  private final Double myStoryPoints;
  /**
   * Held as a plain Object, so equality and hashing depend on the equals and hashCode of whatever
   * runtime type is passed in.
   */
  @Nullable
  private final Object mySecurity;
  @Nullable
  private final Double myMaxCapacity;
  private final boolean myResolved;
  private final boolean myFixedDuration;
  private final boolean myAutoSchedule;
  private final boolean myDefaultEstimateUsed;
  private final boolean myUseSprint;
  private final boolean mySubtask;
  @Nullable
  private final Long mySprintId;
  @Nullable
  private final Long myRapidViewId;

  @Nullable
  private final Long myLevelingDelay;
  @Nullable
  private final Integer myLevelingPriority;

  /**
   * Parameter order differs from field order (estimate first, constraint eighth), so positional
   * calls such as the one in merge must follow this sequence exactly; each JSON key binds to the
   * parameter carrying its name.
   */
  @JsonCreator
  public GanttAttributes(
    @JsonProperty("estimate") @Nullable Duration estimate,
    @JsonProperty("duration") @Nullable Duration duration,
    @JsonProperty("progress") @Nullable Double progress,
    @JsonProperty("manualStart") @Nullable ManualDateTime manualStart,
    @JsonProperty("manualFinish") @Nullable ManualDateTime manualFinish,
    @JsonProperty("deadline") @Nullable ManualDateTime deadline,
    @JsonProperty("resolutionDate") @Nullable ManualDateTime resolutionDate,
    @JsonProperty("constraint") @Nullable GanttConstraint constraint,
    @JsonProperty("available") boolean available,
    @JsonProperty("milestone") boolean milestone,
    @JsonProperty("autoSchedule") boolean autoSchedule,
    @JsonProperty("defaultEstimateUsed") boolean defaultEstimateUsed,
    @JsonProperty("storyPoints") @Nullable Double storyPoints,
    @JsonProperty("security") @Nullable Object security,
    @JsonProperty("maxCapacity") @Nullable Double maxCapacity,
    @JsonProperty("resolved") boolean resolved,
    @JsonProperty("fixedDuration") boolean fixedDuration,
    @JsonProperty("useSprint") boolean useSprint,
    @JsonProperty("sprintId") @Nullable Long sprintId,
    @JsonProperty("rapidViewId") @Nullable Long rapidViewId,
    @JsonProperty("subtask") boolean subtask,
    @JsonProperty("levelingDelay") @Nullable Long levelingDelay,
    @JsonProperty("levelingPriority") @Nullable Integer levelingPriority)
  {
    // Values are stored as given with no validation or clamping, so a manual date outside the
    // provider's timestamp range is kept unchanged here.
    myConstraint = constraint;
    myEstimate = estimate;
    myDuration = duration;
    myProgress = progress;
    myAvailable = available;
    myManualStart = manualStart;
    myManualFinish = manualFinish;
    myDeadline = deadline;
    myResolutionDate = resolutionDate;
    myMilestone = milestone;
    myAutoSchedule = autoSchedule;
    myDefaultEstimateUsed = defaultEstimateUsed;
    myStoryPoints = storyPoints;
    mySecurity = security;
    myMaxCapacity = maxCapacity;
    myResolved = resolved;
    myFixedDuration = fixedDuration;
    myUseSprint = useSprint;
    mySprintId = sprintId;
    myRapidViewId = rapidViewId;
    mySubtask = subtask;
    myLevelingDelay = levelingDelay;
    myLevelingPriority = levelingPriority;
  }

  @Nullable
  public GanttConstraint getConstraint() {
    return myConstraint;
  }

  @Nullable
  public Duration getEstimate() {
    return myEstimate;
  }

  @Nullable
  public Duration getDuration() {
    return myDuration;
  }

  @Nullable
  public ManualDateTime getManualStart() {
    return myManualStart;
  }

  @Nullable
  public ManualDateTime getManualFinish() {
    return myManualFinish;
  }

  @Nullable
  public ManualDateTime getDeadline() {
    return myDeadline;
  }

  @Nullable
  public ManualDateTime getResolutionDate() {
    return myResolutionDate;
  }

  public boolean isAutoScheduled() {
    return myAutoSchedule;
  }

  public boolean isDefaultEstimateUsed() {
    return myDefaultEstimateUsed;
  }

  public boolean isAvailable() {
    return myAvailable;
  }

  public boolean isMilestone() {
    return myMilestone;
  }

  @Nullable
  public Double getStoryPoints() {
    return myStoryPoints;
  }

  @Nullable
  public Double getMaxCapacity() {
    return myMaxCapacity;
  }

  @Nullable
  public Object getSecurity() {
    return mySecurity;
  }

  public boolean isResolved() {
    return myResolved;
  }

  public boolean isFixedDuration() {
    return myFixedDuration;
  }

  public boolean isSprintUsed() {
    return myUseSprint;
  }

  public boolean isSubtask() {
    return mySubtask;
  }

  @Nullable
  public Long getSprintId() {
    return mySprintId;
  }

  @Nullable
  public Long getRapidViewId() {
    return myRapidViewId;
  }

  @Nullable
  public Double getProgress() {
    return myProgress;
  }

  @Nullable
  public Long getLevelingDelay() {
    return myLevelingDelay;
  }

  @Nullable
  public Integer getLevelingPriority() {
    return myLevelingPriority;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;

    // The getClass test means an instance of a subclass never equals a GanttAttributes, even with
    // identical fields.
    if (o == null || getClass() != o.getClass())
      return false;

    GanttAttributes that = (GanttAttributes) o;

    // EqualsBuilder compares objects with their equals and booleans by value; a new field must be
    // appended here and in merge, and in hashCode if it should affect hashing.
    return new EqualsBuilder()
      .append(myConstraint, that.myConstraint)
      .append(myEstimate, that.myEstimate)
      .append(myDuration, that.myDuration)
      .append(myProgress, that.myProgress)
      .append(myManualStart, that.myManualStart)
      .append(myManualFinish, that.myManualFinish)
      .append(myResolutionDate, that.myResolutionDate)
      .append(myAvailable, that.myAvailable)
      .append(myMilestone, that.myMilestone)
      .append(myStoryPoints, that.myStoryPoints)
      .append(myDeadline, that.myDeadline)
      .append(mySecurity, that.mySecurity)
      .append(myMaxCapacity, that.myMaxCapacity)
      .append(myResolved, that.myResolved)
      .append(myFixedDuration, that.myFixedDuration)
      .append(myAutoSchedule, that.myAutoSchedule)
      .append(myDefaultEstimateUsed, that.myDefaultEstimateUsed)
      .append(myUseSprint, that.myUseSprint)
      .append(mySprintId, that.mySprintId)
      .append(myRapidViewId, that.myRapidViewId)
      .append(mySubtask, that.mySubtask)
      .append(myLevelingDelay, that.myLevelingDelay)
      .append(myLevelingPriority, that.myLevelingPriority)
      .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes twenty-one of the twenty-three fields compared in equals, leaving out myAvailable and
    // myUseSprint; since it uses a subset, equal objects still get equal hashes, but instances
    // differing only in those two flags collide.
    return Objects.hash(
      myConstraint, myEstimate, myDuration, myProgress, myManualStart, myManualFinish, myResolutionDate, myMilestone,
      myStoryPoints, myDeadline, mySecurity, myMaxCapacity, myResolved, myFixedDuration, myAutoSchedule,
      myDefaultEstimateUsed, mySprintId, myRapidViewId, mySubtask, myLevelingDelay, myLevelingPriority);
  }

  @Override
  public String toString() {
    // Labels keep the my prefix for the first eleven fields and drop it from security onward, so
    // anything reading this text must accept both forms.
    return "GanttAttributes{" +
      "myConstraint=" + myConstraint +
      ", myEstimate=" + myEstimate +
      ", myDuration=" + myDuration +
      ", myProgress=" + myProgress +
      ", myManualStart=" + myManualStart +
      ", myManualFinish=" + myManualFinish +
      ", myResolutionDate=" + myResolutionDate +
      ", myAvailable=" + myAvailable +
      ", myMilestone=" + myMilestone +
      ", myStoryPoints=" + myStoryPoints +
      ", myDeadline=" + myDeadline +
      ", security=" + mySecurity +
      ", maxCapacity=" + myMaxCapacity +
      ", resolved=" + myResolved +
      ", fixedDuration=" + myFixedDuration +
      ", autoSchedule=" + myAutoSchedule +
      ", defaultEstimateUsed=" + myDefaultEstimateUsed +
      ", useSprint=" + myUseSprint +
      ", sprintId=" + mySprintId +
      ", rapidViewId=" + myRapidViewId +
      ", subtask=" + mySubtask +
      ", levelingDelay=" + myLevelingDelay +
      ", levelingPriority=" + myLevelingPriority +
      '}';
  }

  /**
   * Combines two partial attribute sets, with a1 taking priority: each nullable value comes from
   * a1 when present and from a2 otherwise, while each flag is true if either side has it true.
   */
  @Nullable
  public static GanttAttributes merge(@Nullable GanttAttributes a1, @Nullable GanttAttributes a2) {
    // When either side is null the other is returned as the same instance, not a copy, and
    // merge(null, null) returns null.
    if (a1 == null)
      return a2;
    if (a2 == null)
      return a1;

    // Example: a1 with estimate null, milestone false and sprintId 7, merged with a2 with estimate
    // 2h, milestone true and sprintId 9, gives estimate 2h, milestone true and sprintId 7; a value
    // both sides leave null stays null.
    return new GanttAttributes(
      firstNonNull(a1.getEstimate(), a2.getEstimate()),
      firstNonNull(a1.getDuration(), a2.getDuration()),
      firstNonNull(a1.getProgress(), a2.getProgress()),
      firstNonNull(a1.getManualStart(), a2.getManualStart()),
      firstNonNull(a1.getManualFinish(), a2.getManualFinish()),
      firstNonNull(a1.getDeadline(), a2.getDeadline()),
      firstNonNull(a1.getResolutionDate(), a2.getResolutionDate()),
      firstNonNull(a1.getConstraint(), a2.getConstraint()),
      a1.isAvailable() || a2.isAvailable(),
      a1.isMilestone() || a2.isMilestone(),
      a1.isAutoScheduled() || a2.isAutoScheduled(),
      a1.isDefaultEstimateUsed() || a2.isDefaultEstimateUsed(),
      firstNonNull(a1.getStoryPoints(), a2.getStoryPoints()),
      firstNonNull(a1.getSecurity(), a2.getSecurity()),
      firstNonNull(a1.getMaxCapacity(), a2.getMaxCapacity()),
      a1.isResolved() || a2.isResolved(),
      a1.isFixedDuration() || a2.isFixedDuration(),
      a1.isSprintUsed() || a2.isSprintUsed(),
      firstNonNull(a1.getSprintId(), a2.getSprintId()),
      firstNonNull(a1.getRapidViewId(), a2.getRapidViewId()),
      a1.isSubtask() || a2.isSubtask(),
      firstNonNull(a1.getLevelingDelay(), a2.getLevelingDelay()),
      firstNonNull(a1.getLevelingPriority(), a2.getLevelingPriority())
    );
  }
}
