/*
 * Disables a plugin on a separate daemon thread and then refreshes its OSGi bundle or enables it
 * again. The static `restart`, `shutdown` and `refresh` methods each build an instance and start
 * its thread. The constructor picks the mode, names the worker, creates the waiters and, in
 * refresh mode only, looks up the OSGi handles. The thread runs `go`, which pauses one second
 * before each step and blocks on a `PluginWaiter` or `RefreshListener`: latches opened by plugin
 * or framework events, bounded by a 30-second timeout. `go` catches any `Throwable` a step lets
 * escape and logs it, and never passes it back to the caller.
 */
package com.almworks.structure.commons.lifecycle;

import com.almworks.jira.structure.api.util.JiraComponents;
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
   * Shared by all instances; each new restarter takes the next number, so concurrent workers get
   * distinct thread names.
   */
  private static final AtomicInteger mySequence = new AtomicInteger(0);
  /**
   * `PAUSE_TIME` is the delay before each step, `WAIT_TIMEOUT` bounds each wait, and
   * `WAIT_GRANULARITY` is how long `PluginWaiter.await` blocks on its latch before polling plugin
   * state again.
   */
  private static final long PAUSE_TIME = 1000L;
  private static final long WAIT_TIMEOUT = 30000L;
  private static final long WAIT_GRANULARITY = 3000L;

  /**
   * These are fetched once, when the instance is created on the caller's thread, and the worker
   * thread then uses them.
   */
  private final PluginController myController = ComponentAccessor.getPluginController();
  private final PluginAccessor myAccessor = ComponentAccessor.getPluginAccessor();
  private final PluginEventManager myPluginEventManager = ComponentAccessor.getPluginEventManager();

  private final String myPluginKey;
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

  private PluginRestarter(String pluginKey, boolean disableOnly, boolean refresh, String reason) throws Throwable {
    myPluginKey = pluginKey;
    myDisableOnly = disableOnly;
    myRefresh = refresh;
    myReason = reason;
    // Computed up front so `go` knows whether to re-enable; a plugin that cannot be found counts
    // as not restartable.
    myRestartPossible = isRestartPossible(pluginKey);
    int sequence = mySequence.incrementAndGet();
    ClassLoader classLoader = PluginRestarter.class.getClassLoader();
    // Refresh takes precedence over disable-only. For example, the first `restart("x")` with a
    // loader hash of 1a2b yields "x-restarter-1-1a2b", and a null loader gives suffix "0".
    String actorName = refresh ? "refresher" : disableOnly ? "disabler" : "restarter";
    String classLoaderSuffix = classLoader == null ? "0" : Integer.toHexString(classLoader.hashCode());
    myName = pluginKey + "-" + actorName + "-" + sequence + "-" + classLoaderSuffix;
    // Each waiter wraps a single-use latch, so the initial enabling wait and the final enable wait
    // need separate instances. `myEnableWaiter` is null in disable-only mode, where `go` never
    // calls `enablePlugin`.
    myInitialEnablingWaiter = new PluginWaiter(myAccessor, pluginKey, true);
    myDisableWaiter = new PluginWaiter(myAccessor, pluginKey, false);
    myEnableWaiter = disableOnly ? null : new PluginWaiter(myAccessor, pluginKey, true);

    // The OSGi lookups happen only in refresh mode; if one throws, the constructor fails and
    // `refresh` handles the error before any thread exists.
    if (refresh) {
      myBundle = OsgiUtil.getBundle(myAccessor, myPluginKey);
      mySystemBundleContext = OsgiUtil.getSystemBundleContext(myBundle);
      myPackageAdmin = OsgiUtil.getPackageAdmin(mySystemBundleContext);
      myRefreshListener = new RefreshListener();
    } else {
      myBundle = null;
      mySystemBundleContext = null;
      myPackageAdmin = null;
      myRefreshListener = null;
    }

    // Touching the class literals loads these event classes during construction on the caller's
    // thread, not later in the worker while it is disabling the plugin.
    preloadClasses();
    myThread = new Thread(new Runnable() {
      public void run() {
        go();
      }
    }, myName);
    // The worker runs with the plugin controller's class loader as its context loader rather than
    // the caller's.
    myThread.setContextClassLoader(myController.getClass().getClassLoader());
    // As a daemon thread the worker does not keep the JVM alive.
    myThread.setDaemon(true);
  }

  private void preloadClasses() {
    FrameworkEvent.class.hashCode(); // preload class
    PluginDisabledEvent.class.hashCode(); // preload class
    PluginEnabledEvent.class.hashCode(); // preload class
  }

  public String toString() {
    return myName;
  }

  private void startThread() {
    myThread.start();
  }

  private void go() {
    try {
      logger.warn(this + (myRefresh ? " refreshing " : (myDisableOnly ? " disabling " : " restarting ")) + "plugin " + myPluginKey);
      pause();
      disablePlugin();
      if (myRefresh) {
        pause();
        refreshPlugin();
      }
      // Re-enabling happens only for restart and refresh. When the plugin requires a restart, the
      // worker stops after the disable and logs a request to restart JIRA instead.
      if (!myDisableOnly) {
        if (myRestartPossible) {
          pause();
          enablePlugin();
        } else {
          logger.warn( this + ": ------------> plugin " + myPluginKey + " disabled -- please restart JIRA ".concat(" <------------"));
        }
      }
      // Only `shutdown` supplies a reason, and it is logged at error level after the steps
      // complete.
      if (myReason != null) {
        logger.error(myReason);
      }
    } catch (Throwable e) {
      logger.error(this + " failed", e);
    } finally {
      logger.warn(this + " finished");
    }
  }

  private void refreshPlugin() {
    // Only a bundle in `RESOLVED` state is refreshed; any other state is logged and the step is
    // skipped.
    int state = myBundle.getState();
    if (state != Bundle.RESOLVED) {
      logger.warn(this + ": ------------> NOT refreshing " + myPluginKey + ", bundle state " + state + " <-------------");
      return;
    }

    logger.warn(this + ": ------------> refreshing " + myPluginKey + " <------------");
    // The listener is added before `refreshPackages`, because that call returns before the refresh
    // finishes and reports completion through a `PACKAGES_REFRESHED` framework event.
    mySystemBundleContext.addFrameworkListener(myRefreshListener);
    try {
      myPackageAdmin.refreshPackages(new Bundle[]{myBundle});
      boolean refreshed = myRefreshListener.waitRefreshed();
      if (!refreshed) {
        logger.warn(this + ": timeout waiting for REFRESH event");
      }
    } catch (Exception | LinkageError e) {
      logger.warn(this + " got problems refreshing " + myPluginKey, e);
    } finally {
      try {
        // Removal runs even when the refresh throws, and errors during removal are swallowed so
        // they cannot replace the original outcome.
        mySystemBundleContext.removeFrameworkListener(myRefreshListener);
      } catch (Exception | LinkageError e) {
        // ignore
      }
    }
    logger.warn(this + ": ------------> done: refreshing " + myPluginKey + " <------------");
  }

  private void disablePlugin() {
    // we need to listen to plugin disabled event from disablePluginWithoutPersisting() call

    Plugin plugin = myAccessor.getPlugin(myPluginKey);
    // The method returns with nothing done when the plugin is missing or not enabled, and then no
    // waiter is registered.
    if (plugin == null) {
      logger.warn(this + ": cannot disable " + myPluginKey + ", no such plugin");
      return;
    }
    PluginState pluginState = plugin.getPluginState();
    // A plugin still enabling is first waited on (up to 30 s), and its state is read again
    // afterwards.
    if (pluginState == PluginState.ENABLING) {
      myInitialEnablingWaiter.listenAndAwait(myPluginEventManager);
    }
    pluginState = plugin.getPluginState();
    if (pluginState != PluginState.ENABLED) {
      logger.info(this + ": plugin " + myPluginKey + " is not enabled, not disabling");
      return;
    }
    final String name = plugin.getName();
    // The waiter is registered before the disable call, so the disabled event cannot slip past it.
    myPluginEventManager.register(myDisableWaiter);
    try {
      logger.warn(this + ": ------------> disabling " + name + " <------------");
      try {
        // A failing disable call is only logged, and the waiter still runs. Its result is ignored,
        // so a 30-second timeout just moves on to the next step.
        myController.disablePluginWithoutPersisting(myPluginKey);
      } catch (Exception | LinkageError e) {
        logger.warn(this + " got problems disabling " + name, e);
      }
      myDisableWaiter.await();
      logger.warn(this + ": ------------> done: disabling " + name + " <------------");
    } finally {
      try {
        myPluginEventManager.unregister(myDisableWaiter);
      } catch (Exception | LinkageError e) {
        // ignore
      }
    }
  }

  private void enablePlugin() {
    logger.warn(this + ": ------------> enabling " + myPluginKey + " <------------");
    try {
      // Here the listener is registered only after `enablePlugins` returns. `await` checks the
      // plugin state before waiting on the latch, so a plugin already enabled by then is still
      // detected.
      myController.enablePlugins(myPluginKey);
      // we need to listen to plugin enabled event from enablePlugins() call
      myEnableWaiter.listenAndAwait(myPluginEventManager);
    } catch (Exception | LinkageError e) {
      logger.warn(this + " got problems enabling " + myPluginKey, e);
    }
    logger.warn(this + ": ------------> done: enabling " + myPluginKey + " <------------");
  }

  /**
   * An interrupt cuts the pause short and is otherwise ignored.
   */
  private void pause() {
    try {
      Thread.sleep(PAUSE_TIME);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Disable and enable again the plugin with the specified key.<br>
   * A daemon thread will be spawned that tries to disable and enable again the plugin.<br>
   * There should be no restrictions on the thread you call that method from.
   */
  public static void restart(String pluginKey) {
    // `ThreadDeath` and any `Error` other than `LinkageError` are rethrown to the caller.
    // Exceptions and `LinkageError` thrown while building or starting the worker are only logged.
    // The same handling appears in `shutdown` and `refresh`.
    try {
      new PluginRestarter(pluginKey, false, false, null).startThread();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.warn("failed to restart " + pluginKey, e);
      if (e instanceof Error && !(e instanceof LinkageError)) {
        throw (Error)e;
      }
    }
  }

  /**
   * Disable the plugin with the specified key and doesn't enable it again.<br>
   * A daemon thread will be spawned that tries to disable the plugin.<br>
   * There should be no restrictions on the thread you call that method from.
   */
  public static void shutdown(String pluginKey, final String reason) {
    try {
      new PluginRestarter(pluginKey, true, false, reason).startThread();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.warn("failed to shut down " + pluginKey, e);
      if (e instanceof Error && !(e instanceof LinkageError)) {
        throw (Error)e;
      }
    }
  }

  /**
   * Make JIRA forget about the bundle from the plugin.<br>
   * A daemon thread will be spawned that tries to disable the plugin, make JIRA forget about the bundle for
   * that plugin and enable the plugin again.<br>
   * There should be no restrictions on the thread you call that method from.
   */
  public static void refresh(String pluginKey) {
    try {
      new PluginRestarter(pluginKey, false, true, null).startThread();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      logger.warn("failed to refresh " + pluginKey, e);
      if (e instanceof Error && !(e instanceof LinkageError)) {
        throw (Error)e;
      }
    }
  }

  /**
   * Returns false when the plugin is unknown; otherwise returns true unless `PluginUtils` reports
   * that the plugin needs a restart to be enabled.
   */
  public static boolean isRestartPossible(String pluginKey) {
    PluginAccessor accessor = JiraComponents.getPluginAccessor();
    Plugin plugin = accessor.getPlugin(pluginKey);
    if (plugin == null) {
      logger.warn("can't find plugin " + pluginKey);
      return false;
    }
    return !PluginUtils.doesPluginRequireRestart(plugin);
  }

  /**
   * One-shot waiter for a single plugin key to become enabled, or to become disabled. Its
   * annotated methods receive events once it is registered with a `PluginEventManager`.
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
    public void onPluginDisabled(PluginDisabledEvent event) {
      // Events of the other direction, null events and events for other keys leave the latch
      // untouched.
      if (myWaitingForEnabled || event == null)
        return;
      Plugin plugin = event.getPlugin();
      if (plugin != null && myKey.equals(plugin.getKey()))
        myLatch.countDown();
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
      if (!myWaitingForEnabled || event == null)
        return;
      Plugin plugin = event.getPlugin();
      if (plugin != null && myKey.equals(plugin.getKey()))
        myLatch.countDown();
    }

    /**
     * Alternates between polling the plugin state and waiting up to 3 s on the latch, until 30 s
     * have passed. For example, if a disable happens but its event is missed, the next poll
     * notices it within about 3 s. Returns false on timeout or interrupt, and restores the
     * interrupt flag in that case. Once the latch has opened, later calls return immediately.
     */
    public boolean await() {
      long now = System.currentTimeMillis();
      long finish = now + WAIT_TIMEOUT;
      PluginState desiredState = myWaitingForEnabled ? PluginState.ENABLED : PluginState.DISABLED;
      try {
        while (now < finish) {
          Plugin plugin = myAccessor.getPlugin(myKey);
          // When waiting for a disable, a plugin that is no longer present counts as disabled.
          if (plugin == null && !myWaitingForEnabled)
            return true;
          else if (plugin != null && plugin.getPluginState() == desiredState)
            return true;
          if (myLatch.await(PluginRestarter.WAIT_GRANULARITY, TimeUnit.MILLISECONDS))
            return true;
          now = System.currentTimeMillis();
        }
        logger.warn("timeout waiting for plugin " + myKey + " to become " + desiredState);
        return false;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
    }

    /**
     * Registration lasts only for the wait, and unregistering always happens; errors from
     * unregistering are swallowed.
     */
    public boolean listenAndAwait(PluginEventManager eventManager) {
      eventManager.register(this);
      try {
        return await();
      } finally {
        try {
          eventManager.unregister(this);
        } catch (Exception | LinkageError e) {
          // ignore
        }
      }
    }
  }

  /**
   * Opens its latch on any `PACKAGES_REFRESHED` event, without checking which bundle the refresh
   * concerned.
   */
  public static class RefreshListener implements FrameworkListener {
    private final CountDownLatch myLatch = new CountDownLatch(1);

    public void frameworkEvent(FrameworkEvent event) {
      if (event.getType() == FrameworkEvent.PACKAGES_REFRESHED)
        myLatch.countDown();
    }

    /**
     * A single bounded wait of up to 30 s; returns false on timeout or interrupt.
     */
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
