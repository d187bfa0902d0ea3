/*
 * Disables, restarts or refreshes the plugin keyed "com.almworks.jira.structure" on its own daemon
 * thread, started by one of three static entry points. The constructor captures the host's plugin
 * controller, accessor and event manager and builds the waiters; for a refresh it also looks up
 * the OSGi bundle, the system bundle context and PackageAdmin. go() then runs fixed steps in
 * order: disable and wait for the disabled state, optionally refresh packages and wait for
 * PACKAGES_REFRESHED, then enable and wait for the enabled state if a restart is possible. Each
 * wait combines event listeners that count down a one-shot latch with polling of the plugin state,
 * and is limited by a 30-second timeout.
 */
package com.almworks.jira.structure.util;

import com.almworks.structure.commons.lifecycle.OsgiUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.util.PluginUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.packageadmin.PackageAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginRestarter {
  private static final Logger logger = LoggerFactory.getLogger(PluginRestarter.class);
  /**
   * Static counter that gives each restarter created by this loaded class a distinct number in its
   * thread name.
   */
  private static final AtomicInteger mySequence = new AtomicInteger(0);
  private static final long PAUSE_TIME = 1000L;
  private static final long WAIT_TIMEOUT = 30 * 1000L;
  /**
   * Longest single latch wait inside PluginWaiter.await before it polls the plugin state again.
   * With the 30-second WAIT_TIMEOUT, that gives about ten polls.
   */
  private static final long WAIT_GRANULARITY = 3000L;

  private final PluginController myController;
  private final PluginAccessor myAccessor;
  private final PluginEventManager myPluginEventManager;
  private final String myKey;
  private final String myName;
  private final Thread myThread;
  private final boolean myDisableOnly;
  private final boolean myRefresh;
  private final String myReason;
  private final boolean myRestartPossible;
  private final Bundle myBundle;
  private final BundleContext mySystemBundleContext;
  private final PackageAdmin myPackageAdmin;
  private final RefreshListener myRefreshListener;
  private final PluginWaiter myDisableWaiter;
  private final PluginWaiter myInitialEnablingWaiter;
  private final PluginWaiter myEnableWaiter;

  /**
   * Throws whatever the component lookups or the OsgiUtil calls throw. The static entry points
   * catch and log it, so no thread is started in that case.
   */
  private PluginRestarter(String key, boolean disableOnly, boolean refresh, String reason) throws Throwable {
    myController = ComponentAccessor.getPluginController();
    myAccessor = ComponentAccessor.getPluginAccessor();
    myPluginEventManager = ComponentAccessor.getPluginEventManager();
    myKey = key;
    myDisableOnly = disableOnly;
    myRefresh = refresh;
    myReason = reason;
    // Evaluated once here, before anything is disabled. go() later uses it to choose between
    // enabling the plugin and only logging a request to restart JIRA.
    myRestartPossible = isRestartPossible();
    int seq = mySequence.incrementAndGet();
    ClassLoader cl = PluginRestarter.class.getClassLoader();
    String actorName = refresh ? "refresher" : disableOnly ? "disabler" : "restarter";
    String clSuffix = cl == null ? "0" : Integer.toHexString(cl.hashCode());
    // For example, the third restarter whose class loader hash is 0x1a2b3c is named
    // "structure-restarter-3-1a2b3c". The hash suffix tells apart threads created under different
    // class loaders.
    myName = "structure-" + actorName + "-" + seq + "-" + clSuffix;
    // Separate waiters are needed because each one holds a CountDownLatch of count 1, which cannot
    // be reset once it has been counted down.
    myInitialEnablingWaiter = new PluginWaiter(myAccessor, key, true);
    myDisableWaiter = new PluginWaiter(myAccessor, key, false);
    // Left null in disable-only mode, because go() never calls enablePlugin then.
    myEnableWaiter = disableOnly ? null : new PluginWaiter(myAccessor, key, true);
    // The OSGi objects are only needed by refreshPlugin, which go() calls only when myRefresh is
    // set. Otherwise they stay null.
    if (refresh) {
      myBundle = OsgiUtil.getBundle(myAccessor, myKey);
      mySystemBundleContext = OsgiUtil.getSystemBundleContext(myBundle);
      myPackageAdmin = OsgiUtil.getPackageAdmin(mySystemBundleContext);
      myRefreshListener = new RefreshListener();
    } else {
      myBundle = null;
      mySystemBundleContext = null;
      myPackageAdmin = null;
      myRefreshListener = null;
    }
    // Called before the thread starts, so the event classes are loaded while the plugin is still
    // in its current state rather than during the disable or refresh.
    preloadClasses();
    myThread = new Thread(new Runnable() {
      public void run() {
        go();
      }
    }, myName);
    // The worker runs with the plugin controller's class loader as its context loader instead of
    // the caller's.
    myThread.setContextClassLoader(myController.getClass().getClassLoader());
    // A daemon thread does not keep the JVM from exiting.
    myThread.setDaemon(true);
  }

  // forces loading of classes needed later by the listeners
  private void preloadClasses() {
    FrameworkEvent.class.hashCode();
    PluginDisabledEvent.class.hashCode();
    PluginEnabledEvent.class.hashCode();
  }

  public String toString() {
    return myName;
  }

  private void startThread() {
    myThread.start();
  }

  private void go() {
    try {
      logger.warn(this + (myRefresh ? " refreshing " : myDisableOnly ? " disabling " : " restarting ") + "Structure plugin");
      // A one-second sleep comes before each step. Disabling always happens first, in every mode.
      pause();
      disablePlugin();
      if (myRefresh) {
        pause();
        refreshPlugin();
      }
      if (!myDisableOnly) {
        // If the plugin needs a host restart to be enabled again, it is left disabled and only a
        // warning is logged.
        if (myRestartPossible) {
          pause();
          enablePlugin();
        } else {
          logger.warn(this + ": ------------> Structure disabled -- please restart JIRA  <------------");
        }
      }
      // Only shutdown passes a reason. It is logged at error level after the steps have run.
      if (myReason != null)
        logger.error(myReason);
    } catch (Throwable e) {
      logger.error(this + " failed", e);
    } finally {
      logger.warn(this + " finished");
    }
  }

  private void refreshPlugin() {
    int state = myBundle.getState();
    // Refreshing proceeds only in the OSGi RESOLVED state. Any other state, such as a bundle that
    // is still ACTIVE, is logged and the refresh is skipped.
    if (state != Bundle.RESOLVED) {
      logger.warn(this + ": ------------> NOT refreshing Structure, bundle state " + state + " <-------------");
      return;
    }
    logger.warn(this + ": ------------> refreshing Structure <------------");
    // The listener is added before refreshPackages because PackageAdmin refreshes asynchronously.
    // Adding it afterwards could miss a PACKAGES_REFRESHED event that fires before waiting starts.
    mySystemBundleContext.addFrameworkListener(myRefreshListener);
    try {
      try {
        // just need to refresh Structure bundle.
        myPackageAdmin.refreshPackages(new Bundle[]{myBundle});

        // now we wait for refresh to finish
        boolean refreshed = myRefreshListener.waitRefreshed();
        if (!refreshed)
          logger.warn(this + ": timeout waiting for REFRESH event");
      } catch (Throwable e) {
        logger.warn(this + " got problems refreshing Structure", e);
      }
    } finally {
      // The listener is removed in finally so it never stays attached to the system bundle.
      // Failures to remove it are ignored.
      try {
        mySystemBundleContext.removeFrameworkListener(myRefreshListener);
      } catch (Throwable ignored) {
      }
    }
    logger.warn(this + ": ------------> done: refreshing Structure <------------");
  }

  private void disablePlugin() {
    final Plugin plugin = myAccessor.getPlugin(myKey);
    if (plugin == null) {
      logger.warn(this + ": cannot disable " + myKey + ", no such plugin");
      return;
    }
    {
      PluginState pluginState = plugin.getPluginState();
      // A plugin that is still starting is first given up to the wait timeout to become enabled,
      // so the disable does not race with its startup.
      if (pluginState == PluginState.ENABLING) {
        // wait for plugin to enable before disabling
        myInitialEnablingWaiter.listenAndAwait(myPluginEventManager);
      }
    }
    PluginState pluginState = plugin.getPluginState();
    // The state is read again after the wait, and the disable is skipped unless the plugin is now
    // ENABLED.
    if (pluginState != PluginState.ENABLED) {
      logger.info(this + ": plugin " + myKey + " is not enabled, not disabling");
      return;
    }
    final String name = plugin.getName();
    // Registered before the disable call so that a PluginDisabledEvent fired during that call is
    // not missed.
    myPluginEventManager.register(myDisableWaiter);
    try {
      logger.warn(this + ": ------------> disabling " + name + " <------------");
      try {
        // The disabled state is not persisted in the plugin settings.
        myController.disablePluginWithoutPersisting(myKey);
      } catch (Throwable e) {
        logger.warn(this + " got problems disabling " + name, e);
      }
      // Runs even if the disable threw. It returns once the plugin is DISABLED or gone, or when
      // the timeout expires. The result is not used.
      myDisableWaiter.await();
      logger.warn(this + ": ------------> done: disabling " + name + " <------------");
    } finally {
      try {
        myPluginEventManager.unregister(myDisableWaiter);
      } catch (Throwable ignored) {
      }
    }
  }

  private void enablePlugin() {
    logger.warn(this + ": ------------> enabling Structure <------------");
    try {
      myController.enablePlugin(myKey);
      // The listener registers only after enablePlugin returns, but await first checks the plugin
      // state, so an enabled event fired earlier is still covered.
      myEnableWaiter.listenAndAwait(myPluginEventManager);
    } catch (Throwable e) {
      logger.warn(this + " got problems enabling structure", e);
    }
    logger.warn(this + ": ------------> done: enabling Structure <------------");
  }

  private void pause() {
    try {
      Thread.sleep(PAUSE_TIME);
    } catch (Throwable e) {
    }
  }

  /**
   * Full restart: disable, then enable again if possible. ThreadDeath is rethrown so the calling
   * thread can still stop; any other failure only logs.
   */
  public static void restart() {
    try {
      new PluginRestarter("com.almworks.jira.structure", false, false, null).startThread();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.warn("failed to restart Structure", e);
    }
  }

  /**
   * Disable only, with the reason logged at error level when the worker finishes.
   */
  public static void shutdown(String reason) {
    try {
      new PluginRestarter("com.almworks.jira.structure", true, false, reason).startThread();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.warn("failed to shut down Structure", e);
    }
  }

  /**
   * Disable, refresh the bundle's packages, then enable again if possible.
   */
  public static void refresh() {
    try {
      new PluginRestarter("com.almworks.jira.structure", false, true, null).startThread();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.warn("failed to refresh Structure", e);
    }
  }

  /**
   * Returns false if the plugin is not installed. Otherwise it returns true unless PluginUtils
   * reports that the plugin requires a host restart.
   */
  public static boolean isRestartPossible() {
    PluginAccessor accessor = ComponentAccessor.getPluginAccessor();
    Plugin plugin = accessor.getPlugin("com.almworks.jira.structure");
    if (plugin == null) {
      logger.warn("where's me? can't find plugin com.almworks.jira.structure");
      return false;
    }
    return !PluginUtils.doesPluginRequireRestart(plugin);
  }

  /**
   * One-shot waiter for the plugin with this key to reach ENABLED (waitingForEnabled true) or
   * DISABLED. A waiter can succeed only once, because its latch is never reset.
   */
  public static class PluginWaiter {
    private final CountDownLatch myLatch = new CountDownLatch(1);
    private final PluginAccessor myAccessor;
    private final String myKey;
    private final boolean myWaitingForEnabled;

    public PluginWaiter(PluginAccessor accessor, String key, boolean waitingForEnabled) {
      if (key == null)
        throw new NullPointerException();
      myAccessor = accessor;
      myKey = key;
      myWaitingForEnabled = waitingForEnabled;
    }

    @PluginEventListener
    public void onPluginDisabled(PluginDisabledEvent e) {
      // Only events for this key in the awaited direction count down the latch. Null events and
      // null plugins are ignored.
      if (!myWaitingForEnabled && e != null) {
        Plugin plugin = e.getPlugin();
        if (plugin != null && myKey.equals(plugin.getKey()))
          myLatch.countDown();
      }
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent e) {
      if (myWaitingForEnabled && e != null) {
        Plugin plugin = e.getPlugin();
        if (plugin != null && myKey.equals(plugin.getKey()))
          myLatch.countDown();
      }
    }

    /**
     * Each loop pass first polls the accessor, then blocks up to WAIT_GRANULARITY on the latch. A
     * missing plugin counts as disabled but never as enabled. It returns false on timeout, or on
     * interruption after restoring the interrupt flag.
     */
    public boolean await() {
      long t = System.currentTimeMillis();
      long finish = t + WAIT_TIMEOUT;
      PluginState desiredState = myWaitingForEnabled ? PluginState.ENABLED : PluginState.DISABLED;
      try {
        while (t < finish) {
          Plugin plugin = myAccessor.getPlugin(myKey);
          if (plugin == null && !myWaitingForEnabled) {
            // plugin does not exist
            return true;
          }
          if (plugin != null && plugin.getPluginState() == desiredState)
            return true;
          if (myLatch.await(WAIT_GRANULARITY, TimeUnit.MILLISECONDS))
            return true;
          t = System.currentTimeMillis();
        }
        logger.warn("timeout waiting for plugin " + myKey + " to become " + desiredState);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return false;
    }

    /**
     * The waiter is registered with the event manager only for the duration of await. Failures to
     * unregister are ignored.
     */
    public boolean listenAndAwait(PluginEventManager eventManager) {
      eventManager.register(this);
      try {
        return await();
      } finally {
        try {
          eventManager.unregister(this);
        } catch (Throwable ignore) {
        }
      }
    }
  }

  /**
   * One-shot listener: only PACKAGES_REFRESHED counts down its latch, and waitRefreshed returns
   * false after WAIT_TIMEOUT or on interruption.
   */
  public static class RefreshListener implements FrameworkListener {
    private final CountDownLatch myLatch = new CountDownLatch(1);

    public void frameworkEvent(FrameworkEvent event) {
      if (event.getType() == FrameworkEvent.PACKAGES_REFRESHED) {
        myLatch.countDown();
      }
    }

    public boolean waitRefreshed() {
      try {
        return myLatch.await(WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }
}
