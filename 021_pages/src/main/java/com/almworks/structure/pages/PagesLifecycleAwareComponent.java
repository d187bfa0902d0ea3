/*
 * Ties a Spring bean's work to the lifecycle of the plugin whose key is fixed below. When Spring
 * initialises the bean, it subscribes a listener to plugin events and starts the component at once
 * if the plugin is already enabled; otherwise it waits for the enable event. Disable, uninstall,
 * refresh, framework shutdown or warm restart, or disabling the bean's own module all lead to a
 * single stop. Atomic flags shared by the bean and its listener make start and stop each run at
 * most once. Start never follows a stop.
 */
package com.almworks.structure.pages;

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
 * Base class for services that need to be aware of the plugin being enabled or disabled.
 * It starts only when the plugin is enabled and stops when the plugin is disabled, uninstalled or refreshed.
 * Derived class should implement startComponent() and stopComponent().
 */
public abstract class PagesLifecycleAwareComponent implements DisposableBean, InitializingBean {
    private static final String PLUGIN_KEY = "com.almworks.structure.pages";
    private static final Logger logger = LoggerFactory.getLogger(PagesLifecycleAwareComponent.class);

    protected final PluginEventManager myEventManager;
    protected final PluginAccessor myPluginAccessor;

    private final String myModuleKey;
    private final String myComponentName;

    /**
     * Once the stop flag is set, callStartComponent returns early, so a stopped component is never
     * restarted by a later enable event.
     */
    private final AtomicBoolean myStartComponentCalled = new AtomicBoolean(false);
    private final AtomicBoolean myStopComponentCalled = new AtomicBoolean(false);
    /**
     * Pairs register with unregister so the listener is added at most once and removed only if it
     * was added.
     */
    private final AtomicBoolean mySubscribed = new AtomicBoolean(false);

    private final Listener myListener = new Listener();

    protected PagesLifecycleAwareComponent(PluginAccessor pluginAccessor, PluginEventManager eventManager,
        @Nullable String moduleKey)
    {
        myModuleKey = moduleKey;
        myPluginAccessor = pluginAccessor;
        myEventManager = eventManager;

        // Builds the name used by toString and log messages: for a class named a.b.Foo with module
        // key "m" it is "Foo[m]", and without a key it is just "Foo".
        String className = getClass().getName();
        int dotIndex = className.lastIndexOf('.');
        if (dotIndex >= 0)
            className = className.substring(dotIndex + 1);
        myComponentName = moduleKey == null ? className : className + '[' + moduleKey +']';
    }

    /**
     * With assertions on, passing false throws AssertionError. The event manager and plugin
     * accessor stay null, so the lifecycle methods that use them are not meant for instances built
     * this way.
     */
    protected PagesLifecycleAwareComponent(boolean onlyForTests) {
        assert onlyForTests : this;
        myEventManager = null;
        myPluginAccessor = null;
        myModuleKey = null;
        myComponentName = getClass().getName() + "[test]";
    }

    /**
     * Subclass can implement this method to do whatever it wants to start:
     * add handlers and other routine stuff.
     */
    protected void startComponent() throws Exception {}

    /**
     * Subclass can implement this method to do whatever it wants to stop:
     * clean up handlers, timers and other garbage etc.
     */
    protected void stopComponent() {}

    @Override
    public String toString() {
        return myComponentName;
    }

    @Override
    public final void afterPropertiesSet() throws Exception {
        doStart();
    }

    @Override
    public final void destroy() throws Exception {
        doStop();
    }

    /**
     * The listener is registered before the enabled check. An enable event that arrives between
     * the two still reaches callStartComponent, and the start flag stops that from running
     * startComponent a second time.
     */
    private void doStart() {
        if (mySubscribed.compareAndSet(false, true))
            myEventManager.register(myListener);
        if (isPluginEnabled())
            callStartComponent();
    }

    private void doStop() {
        // Errors from unregistering are swallowed so that stopComponent still runs.
        if (mySubscribed.compareAndSet(true, false)) {
            try {
                myEventManager.unregister(myListener);
            } catch (Exception e) {
            }
        }
        // Runs even if the component never started, because the stop flag is independent of the
        // start flag.
        callStopComponent();
    }

    protected final boolean isPluginEnabled() {
        return myPluginAccessor.getEnabledPlugin(PLUGIN_KEY) != null;
    }

    private void callStartComponent() {
        if (myStopComponentCalled.get())
            return;
        // If startComponent throws, the error is only logged and the start flag stays set, so no
        // later event retries the start.
        if (myStartComponentCalled.compareAndSet(false, true)) {
            try {
                startComponent();
            } catch (Exception e) {
                logger.error(this + " cannot start", e);
            }
        }
    }

    private void callStopComponent() {
        if (myStopComponentCalled.compareAndSet(false, true)) {
            try {
                stopComponent();
            } catch (Exception e) {
                logger.error(this + " had problem stopping", e);
            }
        }
    }

    /**
     * Listens for plugin events and forwards them to start/stop the component.
     * It is registered with myEventManager.register(myListener), so its methods are public.
     */
    public class Listener {
        @PluginEventListener
        public void onPluginEnabled(PluginEnabledEvent event) {
            // With assertions on, this checks that the plugin already counts as enabled when the
            // event is delivered.
            assert isPluginEnabled() : PagesLifecycleAwareComponent.this; // PluginEnabledEvent calls _after_ plugin is enabled.
            // Enable events for other plugins are ignored.
            if (event != null && event.getPlugin() != null && PLUGIN_KEY.equals(event.getPlugin().getKey()))
                callStartComponent();
        }

        @PluginEventListener
        public void onShutdown(PluginFrameworkShutdownEvent event) {
            // Stops on any framework shutdown, whichever plugin caused it.
            doStop();
        }

        @PluginEventListener
        public void onPluginDisabled(PluginDisabledEvent event) {
            if (event == null)
                return;
            stopIfMe(event.getPlugin());
        }

        @PluginEventListener
        public void onFrameworkRestarting(PluginFrameworkWarmRestartingEvent event) {
            doStop();
        }

        @PluginEventListener
        public void onModuleDisabled(PluginModuleDisabledEvent event) {
            // Only components built with a module key react to module events, and only when both
            // the plugin key and the module key match.
            if (myModuleKey == null || event == null)
                return;

            ModuleDescriptor module = event.getModule();
            if (module == null)
                return;

            Plugin plugin = module.getPlugin();
            if (plugin == null)
                return;

            if (PLUGIN_KEY.equals(plugin.getKey()) && myModuleKey.equals(module.getKey()))
                doStop();
        }

        @PluginEventListener
        public void onPluginUninstalledEvent(PluginUninstalledEvent event) {
            if (event == null)
                return;
            stopIfMe(event.getPlugin());
        }

        @PluginEventListener
        public void onPluginRefreshedEvent(PluginRefreshedEvent event) {
            if (event == null)
                return;
            stopIfMe(event.getPlugin());
        }

        /**
         * Stops only when the event concerns this plugin's key. Events with a null plugin are
         * ignored.
         */
        protected void stopIfMe(Plugin plugin) {
            if (plugin == null)
                return;
            if (PLUGIN_KEY.equals(plugin.getKey()))
                doStop();
        }
    }
}
