/*
 * Resolves epoch milliseconds stored under its key to a Timestamp, the same way DateParameter
 * does. The description uses the Jira DateTimeFormatter scoped to the logged-in user, so the text
 * depends on who is viewing. A missing value resolves to null rather than an error.
 */
package com.almworks.jira.structure.effectprovider.parameter;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.datetime.DateTimeFormatter;

import java.sql.Timestamp;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DateTimeParameter extends AbstractParameter<Timestamp> {
  private final DateTimeFormatter myTimestampFormatter;

  public DateTimeParameter(DateTimeFormatter timestampFormatter, String key) {
    super(key);
    myTimestampFormatter = timestampFormatter;
  }

  @Override
  public Response<Timestamp> resolve(StoredEffect currentEffect) {
    Long timestampInMillis = getSingleParameterLong(currentEffect);
    return Response.value(timestampInMillis == null ? null : new Timestamp(timestampInMillis));
  }

  @Override
  public String describeExistingValue(@NotNull Timestamp value) {
    // The Timestamp is rewrapped as a plain Date with the same milliseconds before formatting.
    return myTimestampFormatter.forLoggedInUser().format(new Date(value.getTime()));
  }
}
