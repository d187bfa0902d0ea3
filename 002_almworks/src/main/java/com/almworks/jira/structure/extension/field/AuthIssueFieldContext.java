/*
 * Supplies a time zone for field reads: the zone that TimeZoneManager reports for the user from
 * StructureAuth.getUser(). The lookup sits in a Supplier built by StrongLazyReference.create, and
 * getTimeZone returns whatever that supplier yields.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;
import java.util.function.Supplier;

public class AuthIssueFieldContext implements IssueFieldContext {
  private final TimeZoneManager myTimeZoneManager;
  private final Supplier<TimeZone> myTimeZoneSupplier;

  public AuthIssueFieldContext(TimeZoneManager timeZoneManager) {
    myTimeZoneManager = timeZoneManager;
    myTimeZoneSupplier = StrongLazyReference.create(() -> {
      ApplicationUser user = StructureAuth.getUser();
      return myTimeZoneManager.getTimeZoneforUser(user);
    });
  }

  @Override
  public TimeZone getTimeZone() {
    return myTimeZoneSupplier.get();
  }
}
