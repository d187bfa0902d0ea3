/*
 * Holds a duration as a Long read directly from the stored parameter and passes a missing value
 * through as null. The description uses FormatHelper's duration formatting for the current user.
 * There is no range check, so any long, including zero or a negative number, resolves as it is.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.Response;

import org.jetbrains.annotations.NotNull;

public class DurationParameter extends AbstractParameter<Long> {
  private final FormatHelper myFormatHelper;

  public DurationParameter(FormatHelper formatHelper, String key) {
    super(key);
    myFormatHelper = formatHelper;
  }

  @Override
  public Response<Long> resolve(StoredEffect currentEffect) {
    return Response.value(getSingleParameterLong(currentEffect));
  }

  @Override
  public String describeExistingValue(@NotNull Long value) {
    return myFormatHelper.formatDurationForCurrentUser(value);
  }
}
