/*
 * Reports license and platform details to a remote support service and records whether the service
 * blocks each license. On start it schedules one check for its own AppSupportInfo under the
 * LAST_CHECK_TIME key. It also schedules a ModuleManagerJob every minute, which adds or removes a
 * per-extension check keyed "licenseCheck:" plus module key as core extensions appear or vanish.
 * In each LicenseChecker, shouldRun decides whether the interval has passed or the license
 * changed. Then run stores the serial and a weak reference to the license, and the connector posts
 * the request. The response handler writes the blocked flag to AppSupportStore, while errors are
 * only logged.
 */
package com.almworks.jira.structure.appsupport;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.license.AppSupportInfo;
import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.StructureLicenseHosting;
import com.almworks.jira.structure.api.extension.license.StructureLicenseType;
import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.appsupport.data.AppSupportRequest;
import com.almworks.jira.structure.appsupport.data.AppSupportResponse;
import com.almworks.jira.structure.license.StructureAppSupportInfo;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.jira.structure.statistics.StatisticsService;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.compatibility.ApplicationLicenseAccessor;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.lifecycle.Starter;
import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.license.SingleProductLicenseDetailsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSupportClient extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(AppSupportClient.class);

  /**
   * Default gap between checks of one license, one day in milliseconds; shouldCheck lets a dark
   * feature replace it.
   */
  private static final long REQUEST_INTERVAL = DateUtils.MILLIS_PER_DAY;

  /**
   * Path appended to the connector's base URL.
   */
  private static final String CHECK_URI = "appsupport/check";

  /**
   * Property holding the last sent serial for the core product; other products get ":" plus their
   * product key appended, see getLastSerialPropertyKey.
   */
  private static final String LAST_CHECKED_STRUCTURE_SERIAL = "appSupport.lastCheckedSerial";

  /**
   * Also used as the scheduled job key for the core product check, so stopComponent removes that
   * check by this key.
   */
  private static final String LAST_CHECK_TIME = "appSupport.lastCheckTime";

  /**
   * Yields the support entitlement number used both to sort platform licenses and to build the
   * joined id string; a null license yields null.
   */
  private static final La<LicenseDetails, String> LICENSE_SEN = new La<LicenseDetails, String>() {
    @Override
    public String la(LicenseDetails argument) {
      return argument == null ? null : argument.getSupportEntitlementNumber();
    }
  };

  private static final La<App, String> APP_KEY = new La<App, String>() {
    @Override
    public String la(App argument) {
      return argument == null ? null : argument.key;
    }
  };

  private static final La<App, String> APP_VERSION = new La<App, String>() {
    @Override
    public String la(App argument) {
      return argument == null ? null : argument.version;
    }
  };

  /**
   * A null limit becomes "0" so the joined string keeps one token per application, e.g. limits 10
   * and unknown give "10 0".
   */
  private static final La<App, String> APP_MAXUSERS = new La<App, String>() {
    @Override
    public String la(App argument) {
      return argument == null ? null : (argument.maxUsers == null ? "0" : String.valueOf(argument.maxUsers));
    }
  };

  private final PluginAccessor myPluginAccessor;
  private final JiraLicenseManager myJiraLicenseManager;
  private final ClusterManager myClusterManager;
  private final ApplicationManager myAppManager;
  private final ScheduledJobManager myScheduledJobManager;
  private final StructureJobManager myStructureJobManager;
  private final AppSupportConnector myAppSupportConnector;
  private final AppSupportStore myAppSupportStore;
  private final PropertyService myPropertyService;
  private final StructureAppSupportInfo myStructureAppSupportInfo;
  private final ExtensionService myExtensionService;

  private final Starter myStarter = new Starter("AppSupportClient") {
    @Override
    protected void doStart() {
      start0();
    }
  };

  /**
   * Last license object sent, per product key, consulted by shouldCheck when a license has no
   * serial; once a weak reference is cleared, get returns null and the license counts as changed.
   */
  private volatile Map<String, WeakReference<LicenseData>> myLastCheckedLicenseMap = new HashMap<>();

  private final ModuleManagerJob myModuleManagerJob = new ModuleManagerJob();
  /**
   * Stays null until start0 schedules the job; stopComponent passes whatever value it holds to
   * cancel.
   */
  private volatile Long myModuleManagerJobId = null;

  public AppSupportClient(PluginAccessor pluginAccessor, JiraLicenseManager jiraLicenseManager, ApplicationManager appManager,
    ClusterManager clusterManager, AppSupportStore appSupportStore,
    ScheduledJobManager scheduledJobManager, AppSupportConnector appSupportConnector, PropertyService propertyService,
    StructureLicenseManager structureLicenseManager, StatisticsService statisticsService,
    ExtensionService extensionService, StructureJobManager structureJobManager
  )
  {
    myPluginAccessor = pluginAccessor;
    myJiraLicenseManager = jiraLicenseManager;
    myClusterManager = clusterManager;
    myAppManager = appManager;
    myScheduledJobManager = scheduledJobManager;
    myAppSupportConnector = appSupportConnector;
    myAppSupportStore = appSupportStore;
    myPropertyService = propertyService;
    myExtensionService = extensionService;
    myStructureJobManager = structureJobManager;
    myStructureAppSupportInfo = new StructureAppSupportInfo(structureLicenseManager, statisticsService);
  }

  @Override
  protected void startComponent() throws StructureJobException {
    myStarter.start();
  }

  /**
   * Runs through the Starter and returns early if the component was already stopped. If scheduling
   * the module job fails, it is logged, the job id stays null, and the core check remains
   * registered.
   */
  private void start0() {
    if(isStopped()) return;
    myScheduledJobManager.addJob(LAST_CHECK_TIME, new LicenseChecker(myStructureAppSupportInfo));
    try {
      // First run right away, then every 60000 ms.
      myModuleManagerJobId = myStructureJobManager.schedule(0L, 1000*60L, myModuleManagerJob);
    } catch (StructureJobException e) {
      logger.warn("Problem starting module manager scheduled job!");
    }
  }

  @Override
  protected void stopComponent() {
    // Removes the core check, then the module job, then every per-extension check that job
    // registered.
    myScheduledJobManager.removeJob(LAST_CHECK_TIME);
    myStructureJobManager.cancel(myModuleManagerJobId);
    myModuleManagerJob.cancelAll();
  }

  private void registerCheck(String moduleKey) {
    // The key format must match deregisterCheck exactly, or the job can never be removed.
    myScheduledJobManager.addJob("licenseCheck:"+moduleKey, new LicenseChecker(moduleKey));
  }

  private void deregisterCheck(String moduleKey) {
    myScheduledJobManager.removeJob("licenseCheck:"+moduleKey);
  }

  private String getLastSerialPropertyKey(AppSupportInfo info) {
    // The core product keeps the unsuffixed key; e.g. product key "x" maps to
    // "appSupport.lastCheckedSerial:x".
    return "com.almworks.jira.structure".equals(info.getProductKey())
      ? LAST_CHECKED_STRUCTURE_SERIAL
      : LAST_CHECKED_STRUCTURE_SERIAL + ":" + info.getProductKey();
  }

  private boolean isOnline() {
    // Online by default outside dev mode; the dark feature can force either value.
    return DarkFeatures.getBoolean("almworks.appsupport.online", !StructureUtil.isDevMode());
  }

  /**
   * Serial and license are recorded before sending, so the next shouldCheck treats this license as
   * checked even if the request fails or never returns.
   */
  private void check(AppSupportInfo info) {
    LicenseData license = info.getLicense();
    myPropertyService.set(getLastSerialPropertyKey(info), license.getSerial());
    myLastCheckedLicenseMap.put(info.getProductKey(), new WeakReference<>(license));
    sendRequest(info);
  }

  private void sendRequest(final AppSupportInfo info) {
    if(isStopped()) return;
    final AppSupportRequest request = createRequest(info);
    myAppSupportConnector.postJson(CHECK_URI, request, AppSupportResponse.class, new AppSupportConnector.ResponseHandler<AppSupportResponse>() {
      @Override
      public void onSuccess(@Nullable AppSupportResponse result) {
        // The callback may arrive after the component stopped; such results are dropped without
        // touching the store.
        if(isStopped()) return;
        if(result == null) {
          logger.info("AppSupport check result is empty");
        } else {
          logger.info("AppSupport check result: " + result.licenseAllowed);
          if(result.messages != null) {
            for(String message : result.messages) {
              logger.warn("AppSupport message: " + message);
            }
          }
          // Only an explicit false blocks the license; a null licenseAllowed leaves it unblocked.
          myAppSupportStore.setLicenseBlocked(info.getLicense(),
            Boolean.FALSE.equals(result.licenseAllowed));
        }
      }

      @Override
      public void onError(int errorCode, @Nullable String errorReason, @Nullable Exception exception) {
        if(isStopped()) return;
        if(exception != null) {
          logger.info("AppSupport request error: " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
          if(logger.isDebugEnabled()) {
            logger.debug("AppSupport request error", exception);
          }
        } else if(errorCode > 0) {
          logger.info("AppSupport request error: HTTP " + errorCode + " " + errorReason);
        } else {
          logger.info("AppSupport request error: " + errorReason);
        }
      }
    });
  }

  /**
   * Combines the product license with platform data: installed platform licenses, applications,
   * server id and cluster node count. Optional fields stay null when the license has no
   * expiration, unlimited users or no server lock.
   */
  private AppSupportRequest createRequest(AppSupportInfo info) {
    final LicenseData license = info.getLicense();
    final AppSupportRequest request = new AppSupportRequest();
    request.productKey = info.getProductKey();
    request.productVersion = info.getProductVersion();
    request.licenseId = license.getSerial();
    request.licenseType = license.getLicenseType().getKey();
    request.licenseExpiration = license.hasExpiration() ? license.getExpirationTimestamp() : null;
    request.maintenanceExpiration = license.hasMaintenanceExpiration() ? license.getMaintenanceExpirationDate() : null;
    request.maximumUsers = license.isUnlimitedNumberOfUsers() ? null : license.getMaximumNumberOfUsers();
    request.activeUsers = info.getUserCount();

    // Only the first licensed server id is sent, in whatever order the collection iterates.
    final Collection<String> licensedServers = license.isServerLocked() ? license.getLicensedServers() : null;
    if (licensedServers != null && !licensedServers.isEmpty()) {
      request.licenseServerId = licensedServers.iterator().next();
    }

    request.licensee = license.getLicensee();
    request.marketplaceLicense = license.isMarketplaceLicense();
    // Any hosting other than server or data center leaves dc null.
    if (license.getLicenseHosting() == StructureLicenseHosting.SERVER) {
      request.dc = false;
    } else if (license.getLicenseHosting() == StructureLicenseHosting.DATA_CENTER) {
      request.dc = true;
    } else {
      request.dc = null;
    }

    final List<LicenseDetails> licenses = new ArrayList<>();
    for (LicenseDetails ld : myJiraLicenseManager.getLicenses()) {
      licenses.add(ld);
    }
    if (!licenses.isEmpty()) {
      // Sorting by entitlement number keeps the space-joined string stable between checks, e.g.
      // numbers B then A are sent as "A B".
      Collections.sort(licenses, La.comparator(LICENSE_SEN));
      request.platformLicenseId = StringUtils.join(LICENSE_SEN.arrayList(licenses), ' ');
    }
    
    final List<App> apps = getAtlassianApplications();
    if (!apps.isEmpty()) {
      // All three lists come from the same sorted order, so key, version and user-limit tokens
      // line up by position.
      Collections.sort(apps, La.comparator(APP_KEY));
      request.platformApplication = StringUtils.join(APP_KEY.arrayList(apps), ' ');
      request.platformVersion = StringUtils.join(APP_VERSION.arrayList(apps), ' ');
      request.platformMaximumUsers = StringUtils.join(APP_MAXUSERS.arrayList(apps), ' ');
    }

    request.platformServerId = myJiraLicenseManager.getServerId();
    request.platformNodeCount = myClusterManager.getAllNodes().size();
    
    return request;
  }

  private static class App {
    public final String key;
    public final String version;
    public final Integer maxUsers;

    public App(String key, String version, Integer maxUsers) {
      this.key = key;
      this.version = version;
      this.maxUsers = maxUsers;
    }
  }

  /**
   * String.valueOf turns a null key or version into the text "null" instead of failing.
   */
  private List<App> getAtlassianApplications() {
    List<App> result = new ArrayList<>();
    for (Application app : myAppManager.getApplications()) {
      result.add(new App(
        String.valueOf(app.getKey()),
        String.valueOf(app.getVersion()),
        getUsersLimit(app)));
    }
    return result;
  }

  private Integer getUsersLimit(Application atlassianApp) {
    ApplicationLicenseAccessor accessor = new ApplicationLicenseAccessor(atlassianApp);
    SingleProductLicenseDetailsView license = accessor.getLicense();
    // Null when the application has no license; APP_MAXUSERS then sends it as "0".
    return license == null ? null : license.getNumberOfUsers();
  }

  /**
   * Scheduled check for one product, built either with a fixed AppSupportInfo for the core product
   * or with a module key whose info is looked up on every call.
   */
  private class LicenseChecker implements ScheduledJob {
    private String myModuleKey;

    private AppSupportInfo myInfo;

    public LicenseChecker(String moduleKey) {
      myModuleKey = moduleKey;
    }

    public LicenseChecker(AppSupportInfo info) {
      myInfo = info;
    }

    @Nullable
    private AppSupportInfo getAppSupportInfo() {
      if (myInfo != null) {
        return myInfo;
      } else {
        // A disabled module, or one not providing StructureCoreExtension, yields null, so
        // shouldRun returns false and run does nothing.
        final ModuleDescriptor<?> descriptor = myPluginAccessor.getEnabledPluginModule(myModuleKey);
        if(descriptor != null) {
          final StructureCoreExtension extension = Util.getModuleSafe(StructureCoreExtension.class, descriptor);
          if(extension != null) {
            return extension.getAppSupportInfo();
          }
        }
        return null;
      }
    }

    @Override
    public boolean shouldRun(long lastRunTime) {
      if(isStopped()) return false;
      AppSupportInfo info = getAppSupportInfo();
      // A check runs only when info is present, a check is due and online mode is on.
      return info != null && shouldCheck(info, lastRunTime) && isOnline();
    }

    /**
     * Due when the interval has elapsed since lastCheckTime or the license differs from the last
     * one sent; disabled licenses are never checked. E.g. with the default interval, a call two
     * hours after the last run returns false unless the serial changed.
     */
    private boolean shouldCheck(@NotNull AppSupportInfo info, long lastCheckTime) {
      final LicenseData license = info.getLicense();
      if(license.getLicenseType() == StructureLicenseType.DISABLED) {
        return false;
      }
      long requestInterval = DarkFeatures.getLong("almworks.appsupport.dev.requestInterval", REQUEST_INTERVAL);
      if(System.currentTimeMillis() >= lastCheckTime + requestInterval) {
        return true;
      }
      // A license without a serial is compared with the last checked license instance
      final String serial = license.getSerial();
      if(StringUtils.isBlank(serial)) {
        WeakReference<LicenseData> ref = myLastCheckedLicenseMap.get(info.getProductKey());
        return ref == null || !license.equals(ref.get());
      } else {
        // Compares with the persisted serial, so a serial change is noticed even after a restart
        // clears the in-memory map.
        return !serial.equals(myPropertyService.getString(getLastSerialPropertyKey(info), null));
      }
    }

    @Override
    public void run() throws Exception {
      if(isStopped()) return;
      AppSupportInfo info = getAppSupportInfo();
      if (info != null)
        check(info);
    }
  }

  /**
   * Keeps per-extension checks in line with the current core extensions; registeredExtensions is
   * read and changed only here and in cancelAll.
   */
  private class ModuleManagerJob extends SystemStructureJob {

    private List<String> registeredExtensions = new ArrayList<>();

    @Override
    protected void doJob() throws Exception {
      Map<String, StructureCoreExtension> coreExtensions = myExtensionService.getCoreExtensions();
      List<String> moduleKeys = new ArrayList<String>(coreExtensions.keySet());

      // Stale keys are removed first and new ones added after, so each module key is registered at
      // most once while it stays present.
      Iterator<String> iterator = registeredExtensions.iterator();
      while (iterator.hasNext()) {
        String registered = iterator.next();
        if (!moduleKeys.contains(registered)) {
          iterator.remove();
          deregisterCheck(registered);
        }
      }

      for (String moduleKey : coreExtensions.keySet()) {
        if (!registeredExtensions.contains(moduleKey)) {
          registeredExtensions.add(moduleKey);
          registerCheck(moduleKey);
        }
      }
    }

    /**
     * Removes the scheduled check of every extension registered so far.
     */
    public void cancelAll() {
      for (String registered : registeredExtensions) {
        deregisterCheck(registered);
      }
    }
  }
}
