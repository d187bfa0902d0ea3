/*
 * Converts between a story-points custom field and durations using a fixed coefficient of seconds
 * per point. Each value read from or written to the field goes through the range adjuster's
 * adjustUp first. getEstimate and getStoryPoints read the field from row attribute values, so
 * callers must load getRequiredAttributesList beforehand. updateEstimate turns a duration back
 * into points and builds issue input parameters, and fails when no editable field was given.
 */
package com.almworks.structure.gantt.estimate;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.VersionedRowValues;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.estimate.storypoint.StoryPointsValueRangeAdjuster;
import com.almworks.structure.gantt.services.Result;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.fields.Field;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StoryPointsEstimateProvider implements EstimateProvider {
  private final double myStoryPointCoefficient;
  private final AttributeSpec<Number> myStoryPointsFieldSpec;
  private final IssueService myIssueService;
  @Nullable
  private final Field myStoryPointsField;
  private final StoryPointsValueRangeAdjuster myValueRange;
  private final Duration myDefaultEstimate;
  private final DoubleConverter myDoubleConverter;

  StoryPointsEstimateProvider(double storyPointCoefficient,
                              @Nullable Field storyPointsField,
                              AttributeSpec<Number> storyPointsFieldSpec,
                              @NotNull StoryPointsValueRangeAdjuster valueRange,
                              @NotNull IssueService issueService,
                              double defaultEstimate,
                              @NotNull DoubleConverter doubleConverter) {
    // A zero coefficient would make updateEstimate divide by zero, and a negative one would flip
    // the sign of every duration.
    if (storyPointCoefficient <= 0) throw new IllegalArgumentException("Story point conversion coefficient should be greater that 0");
    myStoryPointCoefficient = storyPointCoefficient;
    myStoryPointsField = storyPointsField;
    myValueRange = valueRange;
    myIssueService = issueService;
    myStoryPointsFieldSpec = storyPointsFieldSpec;
    myDoubleConverter = doubleConverter;

    // The default estimate uses seconds directly: a default of 2 points with coefficient 3600
    // gives 7200 seconds, assuming adjustUp leaves 2 unchanged.
    long roundedValue = Math.round(myValueRange.adjustUp(defaultEstimate) * storyPointCoefficient);
    myDefaultEstimate = Duration.ofSeconds(roundedValue);
  }

  @Override
  @NotNull
  public Duration getEstimate(long rowId, @NotNull VersionedRowValues attributeValues) {
    Number number = (Number) attributeValues.get(rowId, myStoryPointsFieldSpec);
    // A row without a story-points value counts as no work rather than falling back to the default
    // estimate.
    if (number == null) {
      return Duration.ZERO;
    }
    double adjusted = myValueRange.adjustUp(number.doubleValue());
    // Milliseconds keep fractional seconds: 1.5 points at coefficient 3600 gives 5,400,000 ms,
    // which is 90 minutes.
    long durationMillis = Math.round(adjusted * myStoryPointCoefficient * 1000);
    return Duration.ofMillis(durationMillis);
  }

  @Override
  @NotNull
  public List<AttributeSpec<?>> getRequiredAttributesList() {
    return Lists.newArrayList(myStoryPointsFieldSpec);
  }

  @Override
  @NotNull
  public Result<IssueInputParameters> updateEstimate(@NotNull Issue issue, @Nullable Duration estimate) {
    // A null field means the value can be read through the attribute spec but not written, so
    // updates are refused with a localized message.
    if (myStoryPointsField == null) {
      return Result.fail(
        Result.ErrorType.UPDATE_FAILURE,
        StructureUtil.getTextInCurrentUserLocale("s.gantt.update.+story-points+.is-read-only")
      );
    }

    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    iip.setSkipScreenCheck(true);
    // Fields that are not supplied keep their current values, so only the story-points field is
    // changed.
    iip.setRetainExistingValuesWhenParameterNotProvided(true, true);

    // This inverts getEstimate: 7,200,000 ms at coefficient 3600 becomes 2.0 points before
    // adjustUp, and a null estimate becomes 0 points.
    long estimated = estimate == null ? 0 : estimate.toMillis();
    double adjusted = myValueRange.adjustUp(estimated / myStoryPointCoefficient / 1000d);

    iip.addCustomFieldValue(myStoryPointsField.getId(), myDoubleConverter.getString(adjusted));

    return Result.success(iip);
  }

  @Override
  @NotNull
  public Duration getDefaultEstimate() {
    return myDefaultEstimate;
  }

  @Override
  @Nullable
  public Double getStoryPoints(long rowId, @NotNull VersionedRowValues attributeValues) {
    Number number = (Number) attributeValues.get(rowId, myStoryPointsFieldSpec);
    // A missing value is reported as 0.0, not null.
    return number == null ? 0.0 : number.doubleValue();
  }
}
