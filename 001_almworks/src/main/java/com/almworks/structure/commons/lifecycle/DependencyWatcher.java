package com.almworks.structure.commons.lifecycle;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is needed to watch changes in the versions of libraries (OSGi bundles)
 * needed by some plugin, and to refresh (restart) the plugin in case of a change.
 */

public abstract class DependencyWatcher implements LifecycleAware {

  private static final Logger logger = LoggerFactory.getLogger(DependencyWatcher.class);
  private final PluginAccessor myPluginAccessor;
  private final PluginEventManager myEventManager;
  private final ApplicationProperties myApplicationProperties;
  /**
   * Set once a refresh starts so only one refresh is ever triggered per instance; later checks
   * return false at once.
   */
  private final AtomicBoolean myRefreshInitiated = new AtomicBoolean(false);

  private final String myName;
  private final String myPluginKey;
  private final String myRefreshApplicationProperty;
  /**
   * Self-plugin
   */
  private final Plugin mySelf;
  private static final String STARTUP_CHECK = "startup check";
  private static final String REFRESHED_ON_START_SUFFIX = ".system.refreshedOnStart";

  /**
   * @param pluginAccessor used to enumerate plugins to perform dependency checking
   * @param eventManager used to get plugin events to react on
   * @param applicationProperties used to record if the plugin was refreshed on start
   */
  public DependencyWatcher(PluginAccessor pluginAccessor, PluginEventManager eventManager,
    ApplicationProperties applicationProperties, String pluginKey)
  {
    myRefreshApplicationProperty = pluginKey + REFRESHED_ON_START_SUFFIX;
    myPluginKey = pluginKey;
    myPluginAccessor = pluginAccessor;
    myEventManager = eventManager;
    myApplicationProperties = applicationProperties;

    Plugin self = pluginAccessor.getPlugin(pluginKey);
    // Only an OSGi plugin has a bundle to check wiring on; if self is not one, mySelf stays null
    // and isRewireNeeded always returns false.
    mySelf = self instanceof OsgiPlugin ? self : null;

    myName = (mySelf == null ? "" : mySelf.getName()) +
            "DependencyWatcher#" + Long.toHexString(Long.valueOf(System.currentTimeMillis()).hashCode() & 0xFFFF);
  }

  @Override
  public String toString() {
    return myName;
  }

  /**
   * @return map from the key of a watched plugin to the description of the package it exports,
   *   in the form <code>packageName:version</code>
   */
  protected abstract Map<String, String> getWatchedPlugins();

  /**
   * True when our plugin must be refreshed to wire to the package a watched plugin exports: the
   * package is exported by that plugin's bundle at least at the required version, and our bundle
   * is not among its importers. An uninstalled watched plugin always needs a refresh.
   */
  public boolean isRewireNeeded(Plugin plugin, @Nullable final PluginEvent event) {
    try {
      if (plugin == null || mySelf == null)
        return false;
      if (myRefreshInitiated.get())
        return false;

      String packageDesc = getWatchedPlugins().get(plugin.getKey());
      if (packageDesc == null)
        return false;

      // Checked before the bundle lookups, since getBundle returns null for an uninstalled plugin.
      if (event instanceof PluginUninstalledEvent)
        return true;

      Bundle selfBundle = getBundle(mySelf);
      Bundle pluginBundle = getBundle(plugin);
      if (selfBundle == null || pluginBundle == null)
        return false;

      // Maybe plugin is in the process of starting or shutting down.
      if ((pluginBundle.getState() & (Bundle.ACTIVE | Bundle.STARTING | Bundle.RESOLVED | Bundle.STOPPING)) == 0)
        return false;

      // Maybe our plugin has not yet started.
      if ((selfBundle.getState() & (Bundle.STARTING | Bundle.ACTIVE)) == 0)
        return false;

      PackageAdmin packageAdmin = OsgiUtil.getPackageAdmin(mySelf);

      // Entries must be "packageName:version"; a bad entry trips the assertion and is otherwise
      // ignored.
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
        assert false : packageDesc + ' ' + e;
        return false;
      }

      ExportedPackage exportedPackage = packageAdmin.getExportedPackage(packageName);

      if (exportedPackage == null) // probably it was dropped
        return false;

      Bundle exportingBundle = exportedPackage.getExportingBundle();
      // The package may now come from another bundle; only the watched plugin's own export counts.
      if (!isSameBundle(exportingBundle, pluginBundle))
        return false;

      Version exportedVersion = exportedPackage.getVersion();
      if (exportedVersion == null || exportedVersion.compareTo(requiredVersion) < 0)
        return false;

      Bundle[] importingBundles = exportedPackage.getImportingBundles();
      if (importingBundles == null) // no imports, no refresh
        return false;

      boolean importing = false;
      for (Bundle importingBundle : importingBundles) {
        // already wired to this package, unless the plugin is just being enabled
        if (isSameBundle(selfBundle, importingBundle) && !(event instanceof PluginEnabledEvent)) {
          importing = true;
          break;
        }
      }

      return !importing;

    } catch (ThreadDeath e) {
      throw e;
    }  catch (Throwable e) {
      logger.warn(this + ": problem checking if " + myPluginKey + " plugin has to be rewired", e);
      return false;
    }
  }

  private boolean isSameBundle(Bundle b1, Bundle b2) {
    // Bundle ids are compared too, since the same bundle can appear as different objects.
    return b1 != null && b2 != null && (b1 == b2 || b1.getBundleId() == b2.getBundleId());
  }

  private Bundle getBundle(Plugin plugin) {
    // Uninstalled plugins won't be found here
    return plugin instanceof OsgiPlugin && plugin.getPluginState() != PluginState.UNINSTALLED ? ((OsgiPlugin) plugin).getBundle() : null;
  }


  /**
   * will refresh this plugin if it has to be refreshed, but will not refresh again if it has already been refreshed
   */
  public void checkDependencies() {
    // The refresh done at startup restarts this plugin and calls onStart again; the stored flag
    // stops that second start from checking and refreshing once more.
    if (isRestartingAfterRefreshOnStart())
      /*
      We are restarting after refresh on start,
      no need to check.
      */
      return;

    Collection<Plugin> plugins = myPluginAccessor.getEnabledPlugins();
    for (Plugin plugin : plugins) {
      verifyPluginDependencies(plugin, null, true);
    }
  }

  /**
   * Checks if our plugin was refreshed on start (due to change of dependencies),
   * and resets the system field that keeps this flag
   * @return true if the flag was on (i.e. we are restarting after refresh on start)
   */
  private boolean isRestartingAfterRefreshOnStart() {
    // Reading the flag also clears it, so only the first start after a startup refresh is skipped.
    if (!"true".equals(myApplicationProperties.getDefaultBackedString(myRefreshApplicationProperty)))
      return false;
    // Reset the flag.
    myApplicationProperties.setString(myRefreshApplicationProperty, "false");
    return true;
  }

  private void verifyPluginDependencies(Plugin plugin, @Nullable PluginEvent event, boolean isStartupCheck) {
    if (isRewireNeeded(plugin, event))
      refresh(plugin, event, isStartupCheck);
  }


  private void refresh(Plugin plugin, @Nullable PluginEvent event, boolean isStartupCheck) {
    // compareAndSet lets only one caller, from any thread, start the refresh.
    if (!myRefreshInitiated.compareAndSet(false, true))
      return;
    // Recorded before the refresh so the restarted plugin sees the flag in
    // isRestartingAfterRefreshOnStart.
    if (isStartupCheck)
      recordRefreshOnStart();
    String causeString;
    if (event != null && !isStartupCheck) {
      causeString = event.getClass().getSimpleName();
      causeString = causeString.substring(causeString.lastIndexOf('.') + 1);
    } else
      causeString = STARTUP_CHECK;
    logger.warn("=====> " + this
            + ": restarting and refreshing " + myPluginKey + " plugin to accomodate installation, uninstallation or upgrade of plugin " + plugin.getName() + " (cause: " + causeString + ")");
    PluginRestarter.refresh(myPluginKey);
  }

  private void recordRefreshOnStart() {
    myApplicationProperties.setString(myRefreshApplicationProperty, "true");
  }

  @Override
  public void onStart() {
    // Registered before the startup check, so events that arrive during the check are also
    // handled.
    myEventManager.register(this);
    checkDependencies();
  }

  @Override
  public void onStop() {
    myEventManager.unregister(this);
  }

  @SuppressWarnings("unused")
  @PluginEventListener
  public void onPluginEvent(PluginEvent event) {
    if (event != null)
      verifyPluginDependencies(event.getPlugin(), event, false);
  }

}
