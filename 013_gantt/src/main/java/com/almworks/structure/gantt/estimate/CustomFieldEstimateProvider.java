/*
 * Estimates task duration from a custom field attribute and turns new estimates into issue-update
 * parameters for that field. getEstimate reads the field value for a row and converts it through
 * the supplied converter. It falls back to zero for missing, negative or over-limit values.
 * updateEstimate converts a Duration back to field text and packs it into IssueInputParameters;
 * without a writable field it returns a failure instead. removeEstimate is an update to zero, and
 * story points are delegated to the converter.
 */
package com.almworks.structure.gantt.estimate;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.gantt.services.Result;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.Field;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomFieldEstimateProvider<T> implements EstimateProvider<IssueInputParameters> {
  private static final Logger logger = LoggerFactory.getLogger(CustomFieldEstimateProvider.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final AttributeSpec<T> myCustomEstimateSpec;
  private final EstimationSettings mySettings;
  private final IssueService myIssueService;
  private final Duration myDefaultEstimate;
  private final CustomFieldDurationConverter<T> myDurationConverter;
  @Nullable
  private final Field myCustomEstimateField;
  /**
   * Upper bound built from the constructor's maxTextEstimate taken as milliseconds; getEstimate
   * turns estimates above it into zero.
   */
  private final Duration myMaxTextEstimate;

  CustomFieldEstimateProvider(@NotNull AttributeSpec<T> customEstimateSpec,
      @NotNull EstimationSettings settings,
      @NotNull IssueService issueService,
      @NotNull CustomFieldDurationConverter<T> durationConverter,
      @NotNull Duration defaultEstimate,
      @Nullable Field customEstimateField, long maxTextEstimate)
  {
    myCustomEstimateSpec = customEstimateSpec;
    mySettings = settings;
    myIssueService = issueService;
    myDurationConverter = durationConverter;
    myDefaultEstimate = defaultEstimate;
    myCustomEstimateField = customEstimateField;
    myMaxTextEstimate = Duration.ofMillis(maxTextEstimate);
  }

  @NotNull
  public EstimateProviderDescriptor getDescriptor() {
    return new EstimateProviderDescriptor(EstimateType.CUSTOM_FIELD, mySettings);
  }

  @NotNull
  @Override
  public Duration getEstimate(long rowId, @NotNull AttributeValuesProvider valuesProvider) {
    T value = valuesProvider.get(rowId, myCustomEstimateSpec);
    // Null is handled here because the converter's fromFieldValue accepts only non-null values.
    if (value == null) {
      return Duration.ZERO;
    }
    Duration estimate = myDurationConverter.fromFieldValue(value);
    // The comparison is strict, so an estimate exactly equal to the limit is kept.
    boolean isEstimateTooBig = estimate.compareTo(myMaxTextEstimate) > 0;
    // The isWarnEnabled check skips building the message string when warnings are off; the first
    // argument is the key handed to the considerate logger.
    if (isEstimateTooBig && logger.isWarnEnabled()) {
      considerateLogger.warn(
        "custom-field-estimate-provider",
        "rowid:" + rowId + " task estimate \"" + estimate + "\" exceeded max duration"
      );
    }
    return estimate.isNegative() || isEstimateTooBig ? Duration.ZERO : estimate;
  }

  @NotNull
  @Override
  public java.util.List<AttributeSpec<?>> getRequiredAttributesList() {
    return Lists.newArrayList(myCustomEstimateSpec);
  }

  @NotNull
  @Override
  public Result<IssueInputParameters> updateEstimate(
      @NotNull Duration estimate, @NotNull Duration timeSpent)
  {
    // A null field means the estimate cannot be written back; the failure text is localized for
    // the current user.
    if (myCustomEstimateField == null) {
      return Result.fail(Result.ErrorType.UPDATE_FAILURE,
          StructureUtil.getTextInCurrentUserLocale("s.gantt.update.+custom-estimate+.is-read-only"));
    }
    IssueInputParameters iip = myIssueService.newIssueInputParameters();
    iip.setSkipScreenCheck(true);
    // Existing values are retained for parameters not provided, so the update carries only the
    // custom field set below.
    iip.setRetainExistingValuesWhenParameterNotProvided(true, true);
    String fieldValue = myDurationConverter.toFieldValue(estimate);
    iip.addCustomFieldValue(myCustomEstimateField.getId(), fieldValue);
    return Result.success(iip);
  }

  @NotNull
  @Override
  public Result<IssueInputParameters> removeEstimate(@NotNull Duration timeSpent) {
    // timeSpent is passed along, but updateEstimate in this class does not read it.
    return updateEstimate(Duration.ZERO, timeSpent);
  }

  @NotNull
  @Override
  public Duration getDefaultEstimate() {
    return myDefaultEstimate;
  }

  @Override
  @Nullable
  public Double getStoryPoints(long rowId, @NotNull AttributeValuesProvider valuesProvider) {
    // The raw value, which may be null, goes straight to the converter, whose default
    // implementation returns null.
    return myDurationConverter.getStoryPoints(valuesProvider.get(rowId, myCustomEstimateSpec));
  }

  @NotNull
  @Override
  public AttributeSpec<?> getAttributeSpec() {
    return myCustomEstimateSpec;
  }

}
