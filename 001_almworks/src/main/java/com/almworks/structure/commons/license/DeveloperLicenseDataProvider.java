/*
 * Decides which license data to hand out in development setups. When the supplied dev-mode check
 * answers true, each getLicenseData call builds a fresh developer license; otherwise it returns
 * the shared disabled license. The developer license's expiry is anchored to a start time kept in
 * application properties under the given key, so later calls reuse the same starting point.
 * extraChecks also tests that expiry against the nanosecond clock.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.extension.license.StructureLicenseType;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.JiraLicenseManager;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies a short-lived developer license when the dev-mode check answers true, and DISABLED
 * otherwise.
 */
public class DeveloperLicenseDataProvider implements LicenseDataProvider {
  /**
   * Captured once when the class loads; getStartPoint never lets the start time be later than this
   * moment.
   */
  private static final long LOAD_TIME = System.currentTimeMillis();
  private static final long DAY = 24 * 60 * 60 * 1000;
  @NotNull
  private final String myStartTimeKey;
  private final JiraLicenseManager myJiraLicenseManager;
  private final ApplicationProperties myApplicationProperties;
  private final LicenseTimeEnv myTimeEnv;
  private final Supplier<Boolean> myDevModeChecker;

  public DeveloperLicenseDataProvider(JiraLicenseManager jiraLicenseManager, ApplicationProperties applicationProperties,
    LicenseTimeEnv timeEnv, Supplier<Boolean> devModeChecker, @NotNull String startTimeKey)
  {
    myJiraLicenseManager = jiraLicenseManager;
    myApplicationProperties = applicationProperties;
    myTimeEnv = timeEnv;
    myDevModeChecker = devModeChecker;
    myStartTimeKey = startTimeKey;
  }

  @Override
  @NotNull
  public LicenseData getLicenseData() {
    // The check runs on every call, so a change in dev mode shows on the next call, and each true
    // answer yields a new license instance with its own validation cache.
    if (myDevModeChecker.get())
      return new MinuteLicense(DAY, DAY / 24);
    else
      return LicenseDataImpl.DISABLED;
  }

  private class MinuteLicense extends LicenseDataImpl {
    private final long myExpiration;
    private final long myNanoExpiration;

    public MinuteLicense(long bigSpan, long smallSpan) {
      super(myTimeEnv, myJiraLicenseManager);
      long now = myTimeEnv.getMilliTime();
      // The license lasts one day from the stored start, but never less than one hour from now.
      // Example: a start 10 hours ago gives start + 24h, 14 hours ahead; a start 30 hours ago
      // gives start + 24h, already past, so now + 1h wins.
      myExpiration = Math.max(getStartPoint() + bigSpan, now + smallSpan);
      // Turns the remaining milliseconds into a nanosecond deadline: 14 hours remaining is
      // 50,400,000 ms, which adds 5.04e13 ns to the current nano reading, so expiry is also
      // measured on the nano clock.
      myNanoExpiration = myTimeEnv.getNanoTime() + (myExpiration - now) * 1000000L;
    }

    @Override
    public StructureLicenseType getLicenseType() {
      return StructureLicenseType.DEVENV;
    }

    @Override
    public String getLicensee() {
      return "Plugin Developer";
    }

    @Override
    public long getExpirationTimestamp() {
      return myExpiration;
    }

    @Override
    public void extraChecks() throws LicenseException {
      // Comparing the difference with zero, rather than the two values directly, keeps the test
      // correct if the nano counter wraps past Long.MAX_VALUE.
      if (myTimeEnv.getNanoTime() - myNanoExpiration > 0)
        throw new LicenseException(StructureLicenseError.EXPIRED);
    }
  }

  private long getStartPoint() {
    boolean hasProperty = false;
    long time = myTimeEnv.getMilliTime();
    try {
      // A missing property makes Long.parseLong fail, as does a non-numeric value; the exception
      // is swallowed and time stays at the current milliseconds.
      time = Long.parseLong(myApplicationProperties.getString(myStartTimeKey));
      hasProperty = true;
    } catch (Exception ignored) {
    }
    time = Math.min(time, LOAD_TIME);
    // The value is written only when nothing parsable was read, so the first call fixes the start
    // and later calls read it back; an unparsable stored value gets overwritten.
    if (!hasProperty) {
      myApplicationProperties.setString(myStartTimeKey, Long.toString(time));
    }
    return time;
  }
}
