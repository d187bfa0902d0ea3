/*
 * Decides whether this plugin's OSGi bundle must be refreshed so that it gets wired to a package
 * exported by a watched plugin, and triggers that refresh through PluginRestarter. Plugin enable,
 * upgrade, refresh and uninstall events and a startup scan of enabled plugins all pass through
 * verifyPluginDependencies, which asks isRewireNeeded and then calls refresh. An atomic flag lets
 * at most one refresh start per instance. An application property records a refresh caused by the
 * startup scan, so the start that follows it skips the scan once.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.almworks.jira.structure.util.PluginRestarter;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginRefreshedEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.event.events.PluginUpgradedEvent;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Watches plugins listed in {@link #WATCHED_PLUGINS} (currently Greenhopper) and checks whether
 * the Structure plugin is wired to the package they export.</p>
 * <p>When the Structure bundle does not import a matching exported package, or a watched plugin
 * is uninstalled, the plugin is refreshed via {@link PluginRestarter#refresh()}.</p>
 */
public class DependencyWatcher extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(DependencyWatcher.class);
  /**
   * Application property key holding "true" only between a startup-scan refresh and the next
   * start, where isRestartingAfterRefreshOnStart consumes it and resets it to "false".
   */
  private static final String REFRESHED_ON_START = "com.almworks.jira.structure.system.refreshedOnStart";
  /**
   * Passed as the cause of startup-scan checks; refresh compares the cause to this exact instance
   * by reference, not by equals.
   */
  private static final String STARTUP_CHECK = "startup check";

  private final ApplicationProperties myApplicationProperties;
  /**
   * Set once by refresh; after that, isRewireNeeded answers false and later refresh calls do
   * nothing.
   */
  private final AtomicBoolean myRefreshInitiated = new AtomicBoolean(false);
  /**
   * Instance label for log lines: the low 16 bits of the hash of the construction time, in hex, so
   * at most four hex digits.
   */
  private final String myName = "DependencyWatcher#" + Long.toHexString(Long.valueOf(System.currentTimeMillis()).hashCode() & 0xffff);

  /**
   * Keyed by plugin key; each value is "package:minimumVersion", split at its first colon by
   * isRewireNeeded.
   */
  private static final Map<String, String> WATCHED_PLUGINS = createWatchedMap();
  private final Plugin mySelf;

  private static Map<String, String> createWatchedMap() {
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("com.pyxis.greenhopper.jira", "com.atlassian.greenhopper.api.rank:5.10.6");
    return Collections.unmodifiableMap(map);
  }

  public DependencyWatcher(PluginAccessor pluginAccessor, PluginEventManager eventManager, ApplicationProperties applicationProperties) {
    super(pluginAccessor, eventManager, "dependency-watcher");
    myApplicationProperties = applicationProperties;
    Plugin self = pluginAccessor.getPlugin("com.almworks.jira.structure");
    // Stays null when this plugin is not an OSGi plugin, which makes every isRewireNeeded call
    // return false.
    mySelf = self instanceof OsgiPlugin ? self : null;
  }

  @Override
  public String toString() {
    return myName;
  }

  /**
   * Returns true for an uninstall event of a watched plugin. Otherwise it returns true only if
   * both bundles are in usable states, the watched bundle exports the package at or above the
   * minimum version, and this bundle is not among its importers. Every other case, including any
   * thrown error, yields false.
   */
  public boolean isRewireNeeded(Plugin plugin, boolean uninstall) {
    try {
      if (plugin == null || mySelf == null)
        return false;
      if (myRefreshInitiated.get())
        return false;
      String packageDesc = WATCHED_PLUGINS.get(plugin.getKey());
      if (packageDesc == null)
        return false;
      // Answered before any bundle lookup, because getBundle returns null for an uninstalled
      // plugin.
      if (uninstall)
        return true;
      Bundle selfBundle = getBundle(mySelf);
      Bundle pluginBundle = getBundle(plugin);
      if (selfBundle == null || pluginBundle == null)
        return false; // no OSGi bundles...
      // Bundle states are single bits, so the AND is nonzero only if the state is one of the four
      // listed.
      if ((pluginBundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.STOPPING | Bundle.ACTIVE)) == 0)
        return false; // plugin bundle is not resolved
      if ((selfBundle.getState() & (Bundle.STARTING | Bundle.ACTIVE)) == 0)
        return false; // "this" bundle is neither starting nor active

      PackageAdmin packageAdmin = Util.getPackageAdmin(mySelf);
      // A value with no colon or an unparsable version trips the assertion when assertions are
      // enabled and otherwise means no rewire.
      int separatorIndex = packageDesc.indexOf(':');
      if (separatorIndex < 0) {
        assert false : packageDesc;
        return false;
      }
      String packageName = packageDesc.substring(0, separatorIndex);
      Version requiredVersion;
      try {
        requiredVersion = Version.parseVersion(packageDesc.substring(separatorIndex + 1));
      } catch (IllegalArgumentException e) {
        assert false : packageDesc + " " + e;
        return false;
      }
      ExportedPackage exportedPackage = packageAdmin.getExportedPackage(packageName);
      if (exportedPackage == null)
        return false;
      Bundle exportingBundle = exportedPackage.getExportingBundle();
      // The package may be exported by some other bundle; only an export by the watched plugin's
      // own bundle counts.
      if (!isSameBundle(exportingBundle, pluginBundle))
        return false; // this bundle not exporting the package
      Version exportedVersion = exportedPackage.getVersion();
      // An export below the minimum version, e.g. 5.9 against a required 5.10.6, does not trigger
      // a rewire.
      if (exportedVersion == null || exportedVersion.compareTo(requiredVersion) < 0)
        return false;
      Bundle[] importingBundles = exportedPackage.getImportingBundles();
      if (importingBundles == null)
        return false;
      boolean importing = false;
      for (Bundle importingBundle : importingBundles) {
        if (isSameBundle(selfBundle, importingBundle)) {
          importing = true;
          break;
        }
      }
      // True means the matching export exists but this bundle is not wired to it.
      return !importing;
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.warn(this + ": problem checking if Structure plugin has to be rewired", e);
      return false;
    }
  }

  private boolean isSameBundle(Bundle b1, Bundle b2) {
    // Bundles are equal if they are the same object or share a bundle id.
    return b1 != null && b2 != null && (b1 == b2 || b1.getBundleId() == b2.getBundleId());
  }

  private Bundle getBundle(Plugin plugin) {
    // Returns null for non-OSGi plugins and for plugins already uninstalled.
    if (plugin instanceof OsgiPlugin && plugin.getPluginState() != PluginState.UNINSTALLED) {
      return ((OsgiPlugin) plugin).getBundle();
    }
    return null;
  }

  public void checkDependencies() {
    // Consumes the refresh marker, so only the first start after a startup-scan refresh skips the
    // scan.
    if (isRestartingAfterRefreshOnStart())
      return;
    Collection<Plugin> plugins = myPluginAccessor.getEnabledPlugins();
    for (Plugin plugin : plugins)
      verifyPluginDependencies(plugin, false, STARTUP_CHECK);
  }

  private boolean isRestartingAfterRefreshOnStart() {
    // getDefaultBackedString may return null; comparing from the literal side means that case
    // simply counts as not set.
    if (!"true".equals(myApplicationProperties.getDefaultBackedString(REFRESHED_ON_START)))
      return false;
    myApplicationProperties.setString(REFRESHED_ON_START, "false");
    return true;
  }

  private void verifyPluginDependencies(Plugin plugin, boolean uninstallEvent, Object cause) {
    if (isRewireNeeded(plugin, uninstallEvent))
      refresh(plugin, cause);
  }

  @Override
  protected void startComponent() {
    // Listeners are registered before the startup scan, so plugin events arriving while the scan
    // runs are also checked.
    myEventManager.register(this);
    checkDependencies();
  }

  @Override
  protected void stopComponent() {
    myEventManager.unregister(this);
  }

  private void refresh(Plugin plugin, Object cause) {
    // compareAndSet lets only the first caller proceed, even under concurrent events.
    if (!myRefreshInitiated.compareAndSet(false, true))
      return; // refresh already initiated
    // Only the startup scan marks the property; refreshes caused by events leave it untouched.
    if (cause == STARTUP_CHECK)
      recordRefreshOnStart();
    String causeString;
    // A string cause (the startup marker) is logged as is, while an event cause is logged by its
    // class's simple name.
    if (cause == null || cause instanceof String) {
      causeString = (String) cause;
    } else {
      causeString = cause.getClass().getSimpleName();
      causeString = causeString.substring(causeString.lastIndexOf('.') + 1);
    }
    logger.warn("=====> " + this + ": restarting and refreshing Structure plugin to accomodate installation, uninstallation or upgrade of plugin " + plugin.getName() + " (cause: " + causeString + ")");
    PluginRestarter.refresh();
  }

  private void recordRefreshOnStart() {
    myApplicationProperties.setString(REFRESHED_ON_START, "true");
  }

  /**
   * Refresh, upgrade and enable events pass uninstall=false and need the full wiring check.
   */
  @PluginEventListener
  public void onPluginRefreshedEvent(PluginRefreshedEvent event) {
    if (event != null)
      verifyPluginDependencies(event.getPlugin(), false, event);
  }

  @PluginEventListener
  public void onPluginUninstalledEvent(PluginUninstalledEvent event) {
    // Passes uninstall=true, so a watched plugin being removed triggers a refresh without
    // inspecting bundles.
    if (event != null)
      verifyPluginDependencies(event.getPlugin(), true, event);
  }

  @PluginEventListener
  public void onPluginUpgradedEvent(PluginUpgradedEvent event) {
    if (event != null)
      verifyPluginDependencies(event.getPlugin(), false, event);
  }

  @PluginEventListener
  public void onPluginEnabledEvent(PluginEnabledEvent event) {
    if (event != null)
      verifyPluginDependencies(event.getPlugin(), false, event);
  }

}
