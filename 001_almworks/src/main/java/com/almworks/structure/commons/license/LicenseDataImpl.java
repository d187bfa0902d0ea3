/*
 * Base license data that turns the properties subclasses report into a cached valid or invalid
 * verdict. isValid and getLicenseError both go through maybeFillTransientFields, which reruns
 * validate at most once per 30-second period and stores the outcome in the public state fields.
 * validate checks, in order, expiry, a built-in revoked-serial list, server locking, user-count
 * fit with every Jira license and Data Center support, then calls the extraChecks hook. The
 * defaults here describe an unlimited, unlocked license with no serial and no expiry timestamp.
 */
package com.almworks.structure.commons.license;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LicenseDataImpl implements LicenseData {
  private static final Logger logger = LoggerFactory.getLogger(LicenseDataImpl.class);
  private static final long VALIDATION_PERIOD_MILLIS = 30 * 1000L;
  /**
   * 30,000 ms times 1,000,000 gives 3e10 ns. The value is package-visible, unlike the millisecond
   * constant.
   */
  static final long VALIDATION_PERIOD_NANO = VALIDATION_PERIOD_MILLIS * 1000000L;
  private final LicenseTimeEnv myTimeEnv;
  private final JiraLicenseManager myJiraLicenseManager;
  public StructureLicenseError myLicenseError = StructureLicenseError.NO_ERROR;
  public boolean myIsValid;
  /**
   * Null means the license was never validated, which forces the first isValid or getLicenseError
   * call to run validate.
   */
  public Long myLastValidationTimeNano = null;
  public long myLastValidationTimeMillis = 0;

  protected LicenseDataImpl(LicenseTimeEnv timeEnv, JiraLicenseManager jiraLicenseManager) {
    this.myTimeEnv = timeEnv;
    this.myJiraLicenseManager = jiraLicenseManager;
  }

  @Override
  public boolean isValid() {
    maybeFillTransientFields();
    return myIsValid;
  }

  @Override
  @NotNull
  public StructureLicenseError getLicenseError() {
    maybeFillTransientFields();
    return myLicenseError;
  }

  private void maybeFillTransientFields() {
    long nowNano = myTimeEnv.getNanoTime();
    long nowMillis = myTimeEnv.getMilliTime();
    // Either clock passing the 30-second mark triggers revalidation. Example: last run at millis
    // 1,000,000, a call at 1,030,001 revalidates, while a call at 1,020,000 returns the cached
    // result unless the nano reading has moved past its own deadline.
    if (myLastValidationTimeNano == null || nowNano - (myLastValidationTimeNano + VALIDATION_PERIOD_NANO) > 0
      || nowMillis > myLastValidationTimeMillis + VALIDATION_PERIOD_MILLIS)
    {
      // The timestamps are set before validate runs, so a failing run also starts a new 30-second
      // window.
      myLastValidationTimeNano = nowNano;
      myLastValidationTimeMillis = nowMillis;
      try {
        validate();
        myIsValid = true;
        myLicenseError = StructureLicenseError.NO_ERROR;
      } catch (LicenseException e) {
        myIsValid = false;
        // The warning is logged only when the error kind changes, so repeated identical failures
        // log once. Success resets the error to NO_ERROR, so a later failure is logged again.
        if (myLicenseError != e.getError()) {
          logger.warn("structure license is invalid: " + e);
          myLicenseError = e.getError();
        }
      }
    }
  }

  public void validate() throws LicenseException {
    if (LicenseUtil.isExpired(this, myTimeEnv.getMilliTime())) {
      throw new LicenseException(StructureLicenseError.EXPIRED);
    }
    long serialNumber = getSerialNumber();
    // The default serial of 0 skips the revoked-list scan entirely.
    if (serialNumber != 0) {
      for (long revokedNumber : REVOKED) {
        if (serialNumber == revokedNumber) {
          throw new LicenseException(StructureLicenseError.REVOKED_LICENSE);
        }
      }
    }
    if (isServerLocked()) {
      Collection<String> servers = getLicensedServers();
      // A server-locked license that reports a null server list always fails here.
      if (servers == null || !servers.contains(myJiraLicenseManager.getServerId())) {
          throw new LicenseException(StructureLicenseError.UNSUPPORTED_SERVER);
      }
    }
    if (!isUnlimitedNumberOfUsers()) {
      // Applies only when this license has a user limit. Every Jira license must then be limited
      // too, and no larger. Example: a limit of 50 against a Jira license for 100 users throws
      // JIRA_LICENSE_MISMATCH_USERS, while 100 against 50 passes.
      for (LicenseDetails jiraLicense : myJiraLicenseManager.getLicenses()) {
        if (jiraLicense.isUnlimitedNumberOfUsers()) {
          throw new LicenseException(jiraLicense.isEvaluation()
            ? StructureLicenseError.JIRA_EVAL_LICENSE_MISMATCH
            : StructureLicenseError.JIRA_LICENSE_MISMATCH_USERS);
        } else {
          int maxUsers = getMaximumNumberOfUsers();
          int jiraMaxUsers = jiraLicense.getJiraLicense().getMaximumNumberOfUsers();
          if (jiraMaxUsers > maxUsers) {
            throw new LicenseException(StructureLicenseError.JIRA_LICENSE_MISMATCH_USERS);
          }
        }
      }
    }
    if (CommonUtil.isDataCenter() && !isDataCenterCompatible()) {
      throw new LicenseException(StructureLicenseError.NO_DATACENTER_SUPPORT);
    }
    // The subclass hook runs last, only after every built-in check has passed.
    extraChecks();
  }

  public String getLicensee() {
    return "--";
  }

  @Nullable
  public String getSerial() {
    return null;
  }

  public long getSerialNumber() {
    return 0;
  }

  @Override
  public long getExpirationTimestamp() {
    return 0;
  }

  @Override
  public long getMaintenanceExpirationDate() {
    return 0;
  }

  public Collection<String> getLicensedServers() {
    return null;
  }

  public boolean isServerLocked() {
    return false;
  }

  /**
   * The default of -1 counts as unlimited through isUnlimitedNumberOfUsers, so the Jira user
   * checks are skipped.
   */
  public int getMaximumNumberOfUsers() {
    return -1;
  }

  public void extraChecks() throws LicenseException {
  }

  public boolean isUnlimitedNumberOfUsers() {
    // Zero and any negative limit mean unlimited users.
    return getMaximumNumberOfUsers() <= 0;
  }

  @Override
  public boolean hasExpiration() {
    // Delegates to LicenseUtil with the current milliseconds, so the answer can depend on when it
    // is asked.
    return LicenseUtil.isValidExpiration(getExpirationTimestamp(), myTimeEnv.getMilliTime());
  }

  @Override
  public boolean hasMaintenanceExpiration() {
    return LicenseUtil.isValidExpiration(getMaintenanceExpirationDate(), myTimeEnv.getMilliTime());
  }

  @Override
  public boolean isMarketplaceLicense() {
    return false;
  }

  @Override
  public String toString() {
    // Every value is read through the overridable getters, so subclass values appear in the
    // summary.
    StringBuilder b = new StringBuilder();
    b.append(getClass().getSimpleName()).append("(");
    b.append("licensee=").append(getLicensee());
    b.append(",type=").append(getLicenseType().getKey());
    b.append(",serial=").append(getSerial());
    b.append(",exp=").append(getExpirationTimestamp());
    b.append(",mexp=").append(getMaintenanceExpirationDate());
    b.append(",servers=").append(getLicensedServers());
    b.append(",users=").append(getMaximumNumberOfUsers());
    b.append(",amkt=").append(isMarketplaceLicense());
    b.append(")");
    return b.toString();
  }

  /**
   * Serial numbers that validate rejects with REVOKED_LICENSE, found by a linear scan.
   */
  private static final long[] REVOKED = new long[] {
    1316206776626L, 1326283559655L, 1317570597187L, 1328617270721L, 1328884967047L, 1329389223753L, 1323696402926L, 1328782887832L,
    1323950756860L, 1336982344793L, 1333134199849L, 1338936239861L, 1340659895168L, 1341437863787L, 1340907107462L, 1335344019588L,
    1349700182186L, 1354202970182L, 1357946950017L, 1351786566934L, 1358152714557L, 1352721468350L, 1371566089781L, 1352129859964L,
    1373306526765L, 1383638690894L, 1386342565122L, 1392982798763L, 1393420596591L, 1366960052305L, 1392816087077L, 1393854597671L,
    1395402834070L, 1393251356852L, 1402671297366L, 1402400746824L, 1369841619395L, 1389102897745L, 1431634481371L, 1423576939485L,
    1434404181671L, 1431425162356L, 1443727352068L, 1417096429860L, 1460737774131L, 1445440306004L, 1461587082323L, 1476217331129L,
    1476461590832L, 1450110632452L, 1465321374762L, 1435243530120L, 1441894498745L, 1493645790832L, 1545312233057L, 1542392995001L,
    1606141427006L, 1606143589139L
  };
}
