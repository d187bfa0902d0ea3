/*
 * Stores a date as epoch milliseconds under its key and resolves it to a Timestamp; a missing
 * value resolves to null rather than an error. The description uses the injected Jira
 * DateFieldFormat.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.util.DateFieldFormat;

import java.sql.Timestamp;

import org.jetbrains.annotations.NotNull;

public class DateParameter extends AbstractParameter<Timestamp> {
  private final DateFieldFormat myDateFieldFormat;

  public DateParameter(DateFieldFormat dateFieldFormat, String key) {
    super(key);
    myDateFieldFormat = dateFieldFormat;
  }

  @Override
  public Response<Timestamp> resolve(StoredEffect currentEffect) {
    Long dateInMilliseconds = getSingleParameterLong(currentEffect);
    // For example, a stored 86400000 becomes a Timestamp one day after the epoch.
    return Response.value(dateInMilliseconds == null ? null : new Timestamp(dateInMilliseconds));
  }

  @Override
  public String describeExistingValue(@NotNull Timestamp value) {
    return myDateFieldFormat.format(value);
  }
}
