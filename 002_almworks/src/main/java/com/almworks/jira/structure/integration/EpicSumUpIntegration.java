package com.almworks.jira.structure.integration;

import com.almworks.jira.structure.util.FormatHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Maps Epic Sum-Up custom field values to milliseconds and formats them as durations for the
 * current user.
 */
public class EpicSumUpIntegration {
  public static final String TIME_FIELD_TYPE_KEY = "aptis.plugins.epicSumUp:epic-sum-up-custom-field-time";

  /**
   * Field types listed here are treated as client-side, separate from the time field above.
   */
  public static final List<String> CLIENT_SIDE_FIELD_TYPES = Arrays.asList(
    "aptis.plugins.epicSumUp:epic-sum-up-custom-field-attachment-indicator",
    "aptis.plugins.epicSumUp:epic-sum-up-custom-field-comments-indicator",
    "aptis.plugins.epicSumUp:epic-sum-up-custom-field-issue-count-progress",
    "aptis.plugins.epicSumUp:epic-sum-up-custom-field-progress",
    "aptis.plugins.epicSumUp:epic-sum-up-custom-field-status-category-progress",
    "aptis.plugins.epicSumUp:epic-sum-up-custom-field-story-points-progress",
    "aptis.plugins.epicSumUp:epic-sum-up-custom-field-type-allocation",
    "aptis.plugins.epicSumUp:epic-sum-up-custom-field-time-progress"
  );

  private final FormatHelper myFormatHelper;

  public EpicSumUpIntegration(FormatHelper formatHelper) {
    myFormatHelper = formatHelper;
  }

  /**
   * A null input gives null, so no duration is formatted for an empty value.
   */
  public String formatTimeFieldMillisValue(Long millis) {
    if (millis == null) {
      return null;
    }
    return myFormatHelper.formatDurationForCurrentUser(millis);
  }

  /**
   * Converts a time value stored by Epic Sum-Up (in seconds) to milliseconds
   * by multiplying it by 1000.
   *
   * @param value value stored by Epic Sum-Up
   * @return value in milliseconds, or null if the value is not a Double
   */
  public Long getTimeFieldValueMillis(Object value) {
    // Only a Double counts; an Integer or Long returns null. The cast truncates toward zero, so
    // 1.5 gives 1500 and 0.0015 gives 1.
    if (value instanceof Double) {
      double doubleValue = (double) value;
      return (long) (doubleValue * 1_000d);
    } else {
      return null;
    }
  }
}
