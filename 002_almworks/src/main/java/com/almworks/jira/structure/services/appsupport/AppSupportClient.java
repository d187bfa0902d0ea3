/*
 * Periodically reports the effective Structure license to a remote app-support service and records
 * whether the service says that license is blocked. On component start, a one-shot job runs
 * myStarter, whose start0 loads the last reported serial from the backend and registers this
 * object with the ScheduledJobManager. The scheduler calls shouldRun, which decides whether a
 * check is due; if so, it snapshots the license under myLock and persists its serial. Then run
 * sends that snapshot through AppSupportConnector, whose success callback updates AppSupportStore.
 * stopComponent sets myStopped once, and every step and callback checks it, so work arriving after
 * shutdown does nothing.
 */
package com.almworks.jira.structure.services.appsupport;

import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.services.ScheduledJob;
import com.almworks.jira.structure.services.ScheduledJobManager;
import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.services.StructureBackendOperation;
import com.almworks.jira.structure.services.SystemStructureJob;
import com.almworks.jira.structure.services.appsupport.data.AppSupportRequest;
import com.almworks.jira.structure.services.appsupport.data.AppSupportResponse;
import com.almworks.jira.structure.services.license.LicenseData;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.services.license.StructureLicenseType;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.Starter;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSupportClient extends LifecycleAwareComponent implements ScheduledJob {
  private static final Logger logger = LoggerFactory.getLogger(AppSupportClient.class);
  private static final long STARTUP_DELAY = 1000L;
  /**
   * 24 hours in milliseconds (24 × 60 × 60 × 1000). shouldCheck uses it unless the system property
   * almworks.appsupport.dev.requestInterval overrides it.
   */
  private static final long REQUEST_INTERVAL = 86400000L;
  private static final String CHECK_URI = "appsupport/check";

  private static final String LAST_CHECKED_SERIAL = "appSupport:lastCheckedSerial";
  /**
   * Used only as the id under which this object is added to and removed from the
   * ScheduledJobManager, not as a backend property.
   */
  private static final String LAST_CHECK_TIME = "appSupport:lastCheckTime";

  private final JiraLicenseManager myJiraLicenseManager;
  private final StructureLicenseManager myLicenseManager;
  private final StructureJobManager myJobManager;
  private final ScheduledJobManager myScheduledJobManager;
  private final StructureBackendManager myBackendManager;
  private final AppSupportConnector myAppSupportConnector;
  private final AppSupportStore myAppSupportStore;

  /**
   * Set to true once by stopComponent and never reset, so a stopped instance stays inert.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean(false);

  private final Starter myStarter = new Starter("AppSupportClient") {
    protected void doStart() {
      start0();
    }
  };

  private final Object myLock = new Object();
  /**
   * Seeded from the backend in start0 and replaced in shouldRun. If the backend read fails it
   * stays null, so any non-blank serial counts as new.
   */
  private String myLastCheckedSerial; // synchronized(myLock)
  /**
   * Kept only in memory and null until shouldRun first returns true, so run sends nothing before
   * that.
   */
  private LicenseData myLastCheckedLicense; // synchronized(myLock)

  public AppSupportClient(PluginAccessor pluginAccessor, PluginEventManager pluginEventManager,
    JiraLicenseManager jiraLicenseManager, StructureLicenseManager licenseManager,
    StructureJobManager jobManager, ScheduledJobManager scheduledJobManager,
    StructureBackendManager backendManager, AppSupportConnector appSupportConnector,
    AppSupportStore appSupportStore)
  {
    super(pluginAccessor, pluginEventManager, "app-support-client");
    myJiraLicenseManager = jiraLicenseManager;
    myLicenseManager = licenseManager;
    myJobManager = jobManager;
    myScheduledJobManager = scheduledJobManager;
    myBackendManager = backendManager;
    myAppSupportConnector = appSupportConnector;
    myAppSupportStore = appSupportStore;
  }

  @Override
  protected void stopComponent() {
    // compareAndSet makes the shutdown body run at most once, even if stopComponent is called
    // repeatedly or concurrently.
    if (myStopped.compareAndSet(false, true)) {
      myScheduledJobManager.removeJob(LAST_CHECK_TIME);
      logger.info(this + " has stopped");
    }
  }

  @Override
  protected void startComponent() {
    if (!myStopped.get()) {
      try {
        // Startup work is deferred to a background job. The flag is checked again inside the job
        // because stopComponent may run during the delay.
        myJobManager.schedule(STARTUP_DELAY, 0, new SystemStructureJob() {
          @Override
          protected void doJob() throws Exception {
            if (!myStopped.get()) {
              myStarter.start();
            }
          }
        });
      } catch (StructureJobException e) {
        logger.warn(this + " failed to auto-start", e);
      }
    }
  }

  private void start0() {
    if (!myStopped.get()) {
      // The backend read happens outside the lock, so only the assignment holds myLock.
      String lastCheckedSerial = readLastCheckedSerial();
      synchronized (myLock) {
        myLastCheckedSerial = lastCheckedSerial;
      }
      // Registering after the serial is seeded means the first shouldRun call already compares
      // against the stored serial.
      myScheduledJobManager.addJob(LAST_CHECK_TIME, this);
    }
  }

  private String readLastCheckedSerial() {
    try {
      return myBackendManager.execute(new StructureBackendOperation<String>() {
        @Override
        public String operation(StructureBackend backend) throws DataAccessException {
          return backend.getProperty(LAST_CHECKED_SERIAL);
        }
      });
    } catch (DataAccessException e) {
      logger.warn(this + " failed to read last checked serial", e);
      return null;
    }
  }

  @Override
  public boolean shouldRun(long lastRunTime) {
    if (myStopped.get()) {
      return false;
    }
    LicenseData license = myLicenseManager.getEffectiveLicense();
    if (license.getLicenseType() == StructureLicenseType.DISABLED) {
      return false;
    }
    long now = System.currentTimeMillis();
    synchronized (myLock) {
      // Both conditions and the state update share one lock, so two concurrent calls cannot both
      // claim the same license.
      if (!shouldCheck(license, lastRunTime, now) || !isOnline()) {
        return false;
      }
      myLastCheckedSerial = license.getSerial();
      myLastCheckedLicense = license;
    }
    // if this write fails, we'll end up making more requests than necessary, but that's as harmless as can be
    storeLastCheckedSerial(license.getSerial());
    return true;
  }

  @Override
  public void run() throws Exception {
    if (myStopped.get()) {
      return;
    }
    LicenseData license;
    synchronized (myLock) {
      license = myLastCheckedLicense;
    }
    if (license != null) {
      sendRequest(license);
    }
  }

  /**
   * Example with the default interval: lastCheckTime 1,000 and now 50,000,000 gives 50,000,000 <
   * 86,401,000, so the interval test fails. The check then runs only if the serial differs from
   * myLastCheckedSerial.
   */
  private boolean shouldCheck(@NotNull LicenseData license, long lastCheckTime, long now) {
    assert Thread.holdsLock(myLock);
    long requestInterval = Long.getLong("almworks.appsupport.dev.requestInterval", REQUEST_INTERVAL);
    if (now >= lastCheckTime + requestInterval) {
      return true;
    }
    String serial = license.getSerial();
    // Without a serial, the whole license object is compared. myLastCheckedLicense is not
    // persisted, so after a restart such a license is checked once more.
    if (StringUtils.isBlank(serial)) {
      // shouldn't request more than once, if no serial
      return !license.equals(myLastCheckedLicense);
    } else {
      return !serial.equals(myLastCheckedSerial);
    }
  }

  /**
   * The check may be switched on or off with a system property; without it, requests are not made in dev mode.
   */
  private boolean isOnline() {
    String online = System.getProperty("almworks.appsupport.online");
    // Any non-null value other than "true" (ignoring case) parses as false and disables requests.
    if (online != null)
      return Boolean.parseBoolean(online);
    return !Util.isDevMode();
  }

  /**
   * The license passed here is the one marked in the callback, so the result applies to the serial
   * that was sent, even if the effective license changed meanwhile.
   */
  private void sendRequest(LicenseData license) {
    if (myStopped.get()) {
      return;
    }
    AppSupportRequest request = new AppSupportRequest();
    fillRequest(request, license);
    myAppSupportConnector.postJson(CHECK_URI, request, AppSupportResponse.class, new AppSupportConnector.ResponseHandler<AppSupportResponse>() {
      @Override
      public void onSuccess(@Nullable AppSupportResponse result) {
        if (!myStopped.get()) {
          // The connector passes null when a 200 response has no body.
          if (result == null) {
            logger.info("AppSupport check result is empty");
          } else {
            logger.info("AppSupport check result: " + result.licenseAllowed);
            if (result.messages != null) {
              for (String message : result.messages) {
                logger.warn("AppSupport message: " + message);
              }
            }
            // Only an explicit false blocks the serial; a null licenseAllowed counts as allowed
            // and unblocks it.
            myAppSupportStore.setLicenseBlocked(license, Boolean.FALSE.equals(result.licenseAllowed));
          }
        }
      }

      @Override
      public void onError(int errorCode, @Nullable String errorReason, @Nullable Exception exception) {
        if (myStopped.get()) {
          return;
        }
        if (exception != null) {
          logger.info("AppSupport request error: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
          if (logger.isDebugEnabled()) {
            logger.debug("AppSupport request error", exception);
          }
        } else {
          // The connector reports a positive code only for a non-200 HTTP status; local failures
          // arrive as 0.
          if (errorCode > 0) {
            logger.info("AppSupport request error: HTTP " + errorCode + " " + errorReason);
          } else {
            logger.info("AppSupport request error: " + errorReason);
          }
        }
      }
    });
  }

  /**
   * Optional fields stay null when the license has no expiration or allows unlimited users. When a
   * license is locked to several servers, only the first one returned by the collection's iterator
   * is sent.
   */
  private void fillRequest(AppSupportRequest request, LicenseData license) {
    request.productKey = "com.almworks.jira.structure";
    request.productVersion = Util.getStructureVersion();
    request.licenseId = license.getSerial();
    request.licenseType = license.getLicenseType().getKey();
    request.licenseExpiration = license.hasExpiration() ? license.getExpirationTimestamp() : null;
    request.maintenanceExpiration = license.hasMaintenanceExpiration() ? license.getMaintenanceExpirationDate() : null;
    request.maximumUsers = license.isUnlimitedNumberOfUsers() ? null : license.getMaximumNumberOfUsers();
    Collection<String> ls = license.isServerLocked() ? license.getLicensedServers() : null;
    if (ls != null && !ls.isEmpty()) {
      request.licenseServerId = ls.iterator().next();
    }
    request.licensee = license.getLicensee();
    request.marketplaceLicense = license.isMarketplaceLicense();
    LicenseDetails jiraLicense = myJiraLicenseManager.getLicense();
    if (jiraLicense != null) {
      request.platformLicenseId = jiraLicense.getSupportEntitlementNumber();
    }
    request.platformServerId = myJiraLicenseManager.getServerId();
  }

  /**
   * A failed write is only logged. The in-memory serial still suppresses repeat requests until the
   * next restart.
   */
  private void storeLastCheckedSerial(final String lastCheckedSerial) {
    try {
      myBackendManager.execute(new StructureBackendOperation<Void>() {
        @Override
        public Void operation(StructureBackend backend) throws DataAccessException {
          backend.setProperty(LAST_CHECKED_SERIAL, lastCheckedSerial);
          return null;
        }
      });
    } catch (DataAccessException e) {
      logger.warn(this + " failed to save last checked serial", e);
    }
  }
}
