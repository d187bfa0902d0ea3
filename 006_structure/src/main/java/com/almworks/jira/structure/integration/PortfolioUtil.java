/*
 * Tells whether a Jira custom field's type key matches either of two fixed baseline start/end
 * keys; a null field is treated as not matching.
 */
package com.almworks.jira.structure.integration;

import com.atlassian.jira.issue.fields.CustomField;

public class PortfolioUtil {
  private static final String CUSTOM_FIELD_TARGET_START_KEY = "com.atlassian.jpo:jpo-custom-field-baseline-start";
  private static final String CUSTOM_FIELD_TARGET_END_KEY = "com.atlassian.jpo:jpo-custom-field-baseline-end";

  public static boolean isTargetDateField(CustomField field) {
    if (field == null) {
      return false;
    }
    String key = field.getCustomFieldType().getKey();
    // Calling equals on the constants gives false rather than an exception if the type key is
    // null.
    return CUSTOM_FIELD_TARGET_END_KEY.equals(key) || CUSTOM_FIELD_TARGET_START_KEY.equals(key);
  }
}
