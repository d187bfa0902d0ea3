/*
 * Reports the plugin's start and stop in the log and manages the process-wide side effects that go
 * with them. On start it logs the version, an instance id and a license summary, then records
 * library thread locals to clear later, enables cache clearing and registers itself for events.
 * Stop undoes these in roughly reverse order. A system shutdown event disables cache clearing on
 * its own. isPluginRunning needs both this class's flag and the base class's started state.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.extension.license.StructureLicenseType;
import com.almworks.jira.structure.util.Hacks;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.PluginLifecycleController;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.ComponentManagerShutdownEvent;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javolution.context.Context;
import javolution.context.HeapContext;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.io.JsonStringEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureLifecycle extends PluginLifecycleController {
  private static final Logger logger = LoggerFactory.getLogger(StructureLifecycle.class);
  /**
   * Set once when the class is loaded, in seconds. A new class loader gives a new value, while
   * myInstanceTimestamp changes with each new instance.
   */
  private static final int myBundleInstanceTimestamp = (int) (System.currentTimeMillis() / 1000);

  private final EventPublisher myEventPublisher;
  private final int myInstanceTimestamp;
  /**
   * Filled on start and emptied on stop, so each start collects a fresh list.
   */
  private final List<Hacks.EvilThreadLocal> myEvilThreadLocals = new ArrayList<Hacks.EvilThreadLocal>();

  /**
   * Guards mySubscribed, so concurrent or repeated subscribe and unsubscribe calls register or
   * unregister with the publisher at most once.
   */
  private final Object myLock = new Object();
  private boolean mySubscribed = false;

  private volatile boolean myPluginRunning;

  public StructureLifecycle(PluginAccessor pluginAccessor, EventPublisher eventPublisher) {
    super(pluginAccessor, "com.almworks.jira.structure");
    myInstanceTimestamp = (int) (System.currentTimeMillis() / 1000);
    myPluginRunning = false;
    myEventPublisher = eventPublisher;
  }

  protected void afterComponentsStart() {
    // Stays empty if building the license summary throws, so a license problem never stops the
    // startup message from being logged.
    String licenseString = "";
    try {
      licenseString = getLicenseString();
    } catch (Exception e) {
      // ignore
    }
    logger.warn("\n\n++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n" +
      "Structure Plugin " + Util.getStructureVersion() + " is started, instance: " + getInstanceId() +
      licenseString +
      "\n++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
    // The workarounds, cache clearing and event subscription are all set up before the running
    // flag is raised, so isPluginRunning is never true while they are missing.
    prepareShutdownWorkarounds();
    CacheUtil.enableClearingCaches(true);
    subscribe();
    myPluginRunning = true;
  }

  protected void beforeComponentsStop() {
    // The flag drops first, so callers see the plugin as stopped before any teardown starts.
    myPluginRunning = false;
    CacheUtil.enableClearingCaches(false); // make sure we disable cache clearing first
    applyShutdownWorkarounds();
    unsubscribe();
    logger.warn("\n\n++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n" +
      "Structure Plugin is shutting down, instance: " + getInstanceId() +
      "\n++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++\n");
  }

  private void subscribe() {
    synchronized (myLock) {
      if (!mySubscribed) {
        myEventPublisher.register(this);
        mySubscribed = true;
      }
    }
  }

  private void unsubscribe() {
    synchronized (myLock) {
      if (mySubscribed) {
        myEventPublisher.unregister(this);
        mySubscribed = false;
      }
    }
  }

  @EventListener
  public void onSystemShutdown(final ComponentManagerShutdownEvent event) {
    // Runs when the whole component manager shuts down, which may come before this plugin's own
    // stop callback. It marks the plugin stopped and disables cache clearing early. Cleanup and
    // unsubscribing still wait for beforeComponentsStop.
    myPluginRunning = false;
    CacheUtil.enableClearingCaches(false);
  }

  private void prepareShutdownWorkarounds() {
    prepareJavolutionLeakWorkaround();
    prepareJacksonLeakWorkaround();
  }

  private void prepareJavolutionLeakWorkaround() {
    // Each call reads the named static field of the library class and adds its thread local to the
    // list, which cleanupEvilThreadLocals clears on stop.
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, Context.class, "CURRENT");
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, HeapContext.class, "FACTORY_TO_ALLOCATOR");
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, HeapContext.class, "ACTIVE_ALLOCATORS");
  }

  private void prepareJacksonLeakWorkaround() {
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, JsonFactory.class, "_recyclerRef");
    Hacks.addEvilThreadLocalFromStaticField(myEvilThreadLocals, JsonStringEncoder.class, "_threadEncoder");
  }

  private void applyShutdownWorkarounds() {
    cleanupEvilThreadLocals();
    Hacks.clearVelocityCache();
  }

  private void cleanupEvilThreadLocals() {
    Hacks.cleanupThreadLocals(myEvilThreadLocals);
    myEvilThreadLocals.clear();
    Hacks.cleanupJavolutionContexts();
  }

  /**
   * Builds a text such as "\nLicense: <serial> (<type key>), expires: yyyy-MM-dd". Commercial
   * licenses show no type key, and a type key alone is shown when there is no serial. It returns
   * an empty string when no license manager is found or no license is installed.
   */
  private String getLicenseString() {
    StructureLicenseManager licenseManager = getLicenseManager();
    if (licenseManager == null)
      return "";
    if (!licenseManager.hasAnyLicense())
      return "";
    final long now = System.currentTimeMillis();
    final StringBuilder result = new StringBuilder("\nLicense: ");
    LicenseData license = licenseManager.getEffectiveLicense();
    String serial = license.getSerial();
    StructureLicenseType licenseType = license.getLicenseType();
    if (serial != null) {
      result.append(serial);
      if (licenseType != StructureLicenseType.COMMERCIAL && licenseType != null) {
        result.append(" (").append(licenseType.getKey()).append(")");
      }
    } else if (licenseType != null) {
      result.append(licenseType.getKey());
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // Zero means the license has no expiration. In that case only the support end date is printed,
    // so at most one of the two dates appears.
    final long expires = license.hasExpiration() ? license.getExpirationTimestamp() : 0;
    if (expires > 0) {
      result.append(", expires: ").append(format.format(new Date(expires)));
    }
    if (license.hasMaintenanceExpiration() && expires == 0)
      result.append(", support expires: ").append(format.format(new Date(license.getMaintenanceExpirationDate())));
    if (licenseType == StructureLicenseType.COMMERCIAL || licenseType == StructureLicenseType.EVALUATION || licenseType == StructureLicenseType.FREE) {
      String licensee = license.getLicensee();
      // Empty licensee names and the literal "--" are left out.
      if (licensee != null && licensee.length() > 0 && !licensee.equals("--"))
        result.append("\nLicensed to: ").append(licensee);
    }
    // An invalid license reports its error code. The expired-subscription warning is checked only
    // when the license is valid.
    if (!licenseManager.isLicensed()) {
      StructureLicenseError error = licenseManager.getInstalledLicenseError();
      final long code = error.getCode();
      result.append("\nLicense invalid! Error code: ").append(code);
    } else if (license.hasMaintenanceExpiration() && license.getMaintenanceExpirationDate() < now) {
      result.append("\nSupport and upgrade subscription expired! Please renew license.");
    }
    return result.toString();
  }

  /**
   * Walks from the plugin key to its "license-manager" module. It returns null if the plugin or
   * descriptor is missing or the module has another type.
   */
  private static StructureLicenseManager getLicenseManager() {
    final Plugin plugin = ComponentAccessor.getPluginAccessor().getPlugin("com.almworks.jira.structure");
    if (plugin != null) {
      final ModuleDescriptor<?> descriptor = plugin.getModuleDescriptor("license-manager");
      if (descriptor != null) {
        final Object module = descriptor.getModule();
        if (module instanceof StructureLicenseManager) {
          return (StructureLicenseManager) module;
        }
      }
    }
    return null;
  }

  /**
   * Both timestamps are printed in hex and joined by a dot. For example, 255 and 16 give "ff.10".
   */
  private String getInstanceId() {
    return new StringBuilder().
      append(Integer.toHexString(myInstanceTimestamp)).
      append('.').
      append(Integer.toHexString(myBundleInstanceTimestamp)).
      toString();
  }

  public boolean isPluginRunning() {
    return myPluginRunning && isPluginStarted();
  }
}
