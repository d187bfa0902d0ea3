/*
 * Ties a Spring bean's start and stop to the plugin lifecycle. afterPropertiesSet registers the
 * inner Listener with the plugin event manager and starts the component at once if the plugin is
 * enabled; otherwise the plugin-enabled event starts it later. destroy, framework shutdown or warm
 * restart, and disabling, uninstalling or refreshing the plugin (or disabling the configured
 * module) all lead to doStop, which unregisters the listener and runs stopComponent. Atomic flags
 * let start and stop each run at most once, and a stop blocks any later start. Subclasses override
 * startComponent and stopComponent and call check() to refuse work once stopped.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.StructureStoppedException;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginFrameworkShutdownEvent;
import com.atlassian.plugin.event.events.PluginFrameworkWarmRestartingEvent;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.plugin.event.events.PluginRefreshedEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Base class for components with lifecycle awareness.
 * The component is started once the plugin is enabled and stopped when the plugin
 * (or its module) is disabled, uninstalled, refreshed or the framework shuts down.
 */
public abstract class LifecycleAwareComponent implements DisposableBean, InitializingBean {
  private static final Logger logger = LoggerFactory.getLogger(LifecycleAwareComponent.class);
  private static final String PLUGIN_KEY = "com.almworks.jira.structure";

  protected final PluginEventManager myEventManager;
  protected final PluginAccessor myPluginAccessor;
  protected final String myModuleKey;
  protected final String myComponentName;

  private final AtomicBoolean myStopped = new AtomicBoolean();
  private final AtomicBoolean myStartComponentCalled = new AtomicBoolean(false);
  private final AtomicBoolean myStopComponentCalled = new AtomicBoolean(false);
  private final AtomicBoolean mySubscribed = new AtomicBoolean(false);
  private final Listener myListener = new Listener();

  protected LifecycleAwareComponent(StructurePluginHelper pluginHelper, @Nullable String moduleKey) {
    this(pluginHelper.getPluginAccessor(), pluginHelper.getEventManager(), moduleKey);
  }

  protected LifecycleAwareComponent(PluginAccessor pluginAccessor, PluginEventManager eventManager, @Nullable String moduleKey) {
    myModuleKey = moduleKey;
    myPluginAccessor = pluginAccessor;
    myEventManager = eventManager;
    String className = getClass().getName();
    // Keeps only the simple class name, so "a.b.Foo" with module key "m" gives the name "Foo[m]",
    // and without a key just "Foo".
    int last = className.lastIndexOf('.');
    if (last >= 0) {
      className = className.substring(last + 1);
    }
    myComponentName = moduleKey == null ? className : className + "[" + moduleKey + "]";
  }

  /**
   * Leaves the plugin services null, so a component built this way must not go through
   * afterPropertiesSet or isPluginEnabled; the assert only fires when assertions are enabled.
   */
  protected LifecycleAwareComponent(boolean forTests) {
    assert forTests : this;
    myEventManager = null;
    myPluginAccessor = null;
    myModuleKey = null;
    myComponentName = getClass().getName()+"[test]";
  }

  protected void startComponent() throws Exception {}

  protected void stopComponent() {}

  public String toString() {
    return myComponentName;
  }

  @Override
  public final void afterPropertiesSet() throws Exception {
    doStart();
  }

  public final void destroy() throws Exception {
    doStop();
  }

  private void doStart() {
    // The compare-and-set keeps the listener from being registered twice if start runs again.
    if(mySubscribed.compareAndSet(false, true)) {
      myEventManager.register(myListener);
    }
    // When the plugin is not yet enabled, starting waits for onPluginEnabled.
    if(isPluginEnabled()) {
      callStartComponent();
    }
  }

  private void doStop() {
    // Unregisters only if registered; any failure is swallowed so that callStopComponent below
    // still runs.
    if(mySubscribed.compareAndSet(true, false)) {
      try {
        myEventManager.unregister(myListener);
      } catch (Exception e) {
        // ignored
      }
    }
    callStopComponent();
  }

  protected final boolean isPluginEnabled() {
    return myPluginAccessor.getEnabledPlugin(PLUGIN_KEY) != null;
  }

  /**
   * Guard for subclass methods: after stop it throws instead of letting work run on a stopped
   * component.
   */
  protected void check() {
    if(isStopped()) {
      throw new StructureStoppedException(this);
    }
  }

  protected boolean isStopped() {
    return myStopped.get();
  }

  private void callStartComponent() {
    // a component that has been stopped is never started again
    if(myStopComponentCalled.get()) {
      return;
    }
    // Starts at most once; a failure in startComponent is logged, not rethrown, and the flag stays
    // set, so no retry happens.
    if(myStartComponentCalled.compareAndSet(false, true)) {
      try {
        startComponent();
      } catch (Exception e) {
        logger.error(this + " cannot start", e);
      }
    }
  }

  private void callStopComponent() {
    // Only the first stop request gets through; myStopped is set before stopComponent runs, so
    // check() already fails while stopping is under way.
    if(myStopComponentCalled.compareAndSet(false, true)) {
      try {
        if(myStopped.compareAndSet(false, true)) {
          stopComponent();
          logger.info(this + " has stopped");
        } else {
          logger.warn("Cannot stop " + this + ". Probably it\'s been already stopped");
        }
      } catch (Exception e) {
        logger.error(this + " had problem stopping", e);
      }
    }
  }

  public class Listener {

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent e) {
      assert isPluginEnabled() : LifecycleAwareComponent.this;
      // Enabled events for other plugins are ignored; only this plugin's key triggers the start.
      if(e != null && e.getPlugin() != null && PLUGIN_KEY.equals(e.getPlugin().getKey())) {
        callStartComponent();
      }
    }

    @PluginEventListener
    public void onShutdown(PluginFrameworkShutdownEvent e) {
      doStop();
    }

    @PluginEventListener
    public void onPluginDisabled(PluginDisabledEvent e) {
      if(e == null) return;
      stopIfMe(e.getPlugin());
    }

    @PluginEventListener
    public void onFrameworkRestarting(PluginFrameworkWarmRestartingEvent e) {
      doStop();
    }

    @PluginEventListener
    public void onModuleDisabled(PluginModuleDisabledEvent e) {
      // Module events matter only for components built with a module key; both the plugin key and
      // the module key must match before stopping.
      if(myModuleKey == null || e == null) return;
      final ModuleDescriptor<?> md = e.getModule();
      if(md == null) return;
      final Plugin plugin = md.getPlugin();
      if(plugin == null) return;
      if(PLUGIN_KEY.equals(plugin.getKey()) && myModuleKey.equals(md.getKey())) {
        doStop();
      }
    }

    @PluginEventListener
    public void onPluginUninstalledEvent(PluginUninstalledEvent e) {
      if(e == null) return;
      stopIfMe(e.getPlugin());
    }

    @PluginEventListener
    public void onPluginRefreshedEvent(PluginRefreshedEvent e) {
      if(e == null) return;
      stopIfMe(e.getPlugin());
    }


    /**
     * Shared by the disabled, uninstalled and refreshed handlers: stops only when the event
     * concerns this plugin's key, and ignores a null plugin.
     */
    protected void stopIfMe(Plugin plugin) {
      if(plugin == null) return;
      if (PLUGIN_KEY.equals(plugin.getKey())) {
        doStop();
      }
    }
  }
}
