/*
 * Starts and stops a plugin's ControlledLifecycleComponent modules in step with the SAL lifecycle
 * callbacks. onStart creates a fresh ComponentState whose daemon starter thread waits for the
 * plugin's enabled-by-default modules to become enabled, sorts their components and calls
 * onPluginStart on each in turn. onStop hands that state to stop(), which interrupts and briefly
 * joins the starter thread, then calls onPluginStop in reverse order on whichever components were
 * started. An AtomicBoolean makes onStart and onStop alternate, and subclasses can hook in before
 * and after each phase, set the start order and configure the starter thread.
 */
package com.almworks.structure.commons.lifecycle;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLifecycleController implements LifecycleAware {
  private static final Logger logger = LoggerFactory.getLogger(PluginLifecycleController.class);

  /**
   * Shared by all instances, so each controller gets a distinct number in its name; the third
   * controller created for key "k" is named "PluginLifecycleController:k#3", or the subclass's
   * simple name in its place.
   */
  private static final AtomicInteger instanceCounter = new AtomicInteger(0);
  private final PluginAccessor myPluginAccessor;
  private final String myPluginKey;
  private final String myInstanceName;

  /**
   * True between an accepted onStart and the next accepted onStop; a second onStart, or an onStop
   * without a start, only logs a warning.
   */
  private final AtomicBoolean myPluginStarted = new AtomicBoolean(false);
  private final Object myLock = new Object();
  /**
   * Guarded by myLock; null before the first start and after each stop, replaced by a new state on
   * every start.
   */
  private ComponentState myComponentState;
  /**
   * Numbers the ComponentState objects of this controller, so their log names end in ":1", ":2"
   * and so on, one per start cycle.
   */
  private final AtomicInteger myStateCounter = new AtomicInteger(0);

  public PluginLifecycleController(PluginAccessor pluginAccessor, String pluginKey) {
    myPluginAccessor = pluginAccessor;
    myPluginKey = pluginKey;
    myInstanceName = getClass().getSimpleName() + ":" + pluginKey + "#" + instanceCounter.incrementAndGet();
  }

  @Override
  public void onStart() {
    if (myPluginStarted.compareAndSet(false, true))
      start();
    else
      logger.warn(this + ": out-of-order call to onStart()");
  }

  @Override
  public void onStop() {
    if (myPluginStarted.compareAndSet(true, false))
      stop();
    else
      logger.warn(this + ": out-of-order call to onStop()");
  }

  protected boolean isPluginStarted() {
    return myPluginStarted.get();
  }

  protected void beforeComponentsStart() {}

  protected void afterComponentsStart() {}

  protected void beforeComponentsStop() {}

  protected void afterComponentsStop() {}

  private void start() {
    logger.debug(this + ": starting");
    ComponentState state;
    synchronized (myLock) {
      if (myComponentState != null)
        logger.warn(this + ": overriding existing component state: " + myComponentState);
      // The state is published under myLock but started outside it, so launching the starter
      // thread never happens while myLock is held.
      myComponentState = state = createComponentState();
    }
    state.start();
  }


  private void stop() {
    logger.debug(this + ": stopping");
    ComponentState state;
    // Take and clear the state under the lock, but stop it outside, because stopping can block for
    // up to THREAD_SHUTDOWN_WAIT_MS while joining the starter thread.
    synchronized (myLock) {
      state = myComponentState;
      myComponentState = null;
    }
    if (state != null)
      state.stop();
    logger.debug(this + ": stopped");
  }

  private ComponentState createComponentState() {
    return new ComponentState();
  }

  /**
   * Retrieve modules of plugins controlled by this object
   *
   * Only modules enabled by default are returned. When started, the controller will need to wait until all those
   * modules are enabled before attempting to locate the components and start them.
   */
  protected List<ModuleDescriptor<?>> getControlledLifecycleComponentModules() {
    Plugin plugin = myPluginAccessor.getEnabledPlugin(myPluginKey);
    // If the plugin is not enabled there is nothing to wait for, and the starter starts zero
    // components.
    if (plugin == null)
      return Collections.emptyList();
    return plugin.getModuleDescriptors().stream()
      .filter(Objects::nonNull)
      .filter(ModuleDescriptor::isEnabledByDefault)
      .filter(d -> {
        // Only the module class is inspected, not the module instance, so disabled modules can be
        // matched without creating them.
        Class<?> moduleClass = getModuleClass(d);
        return moduleClass != null && ControlledLifecycleComponent.class.isAssignableFrom(moduleClass);
      })
      .collect(Collectors.toList());
  }

  /**
   * Module descriptor for a disabled module is not guaranteed to retrieve module class
   * (see AbstractModuleDescriptor.getModuleClass()).
   * So for disabled modules we avoid calling getModuleClass() and retrieve the module class name
   * using reflection.
   */
  @Nullable
  protected Class<?> getModuleClass(ModuleDescriptor<?> descriptor) {
    try {
      // Enabled descriptors are asked directly; disabled ones are read by reflection only when the
      // descriptor class extends a class with that simple name. Any exception is logged and yields
      // null, which leaves the module out of the controlled set.
      if (descriptor.isEnabled()) return descriptor.getModuleClass();
      if (!hasParentClassNamed(descriptor.getClass(), "AbstractModuleDescriptor"))
        return null;
      String moduleClassName = (String) CommonHacks.getField(descriptor, "moduleClassName");
      if (moduleClassName == null) return null;
      // The class is loaded through this controller's own class loader.
      return getClass().getClassLoader().loadClass(moduleClassName);
    } catch(Exception e) {
      logger.warn(this + ": problem getting module class for " + descriptor.getCompleteKey(), e);
      return null;
    }
  }

  private static boolean hasParentClassNamed(Class<?> classObj, String simpleName) {
    // Walks up the superclass chain comparing simple names only, so a class of that name in any
    // package matches; passing Object ends the walk with false.
    while (classObj != null && !classObj.getSimpleName().equals(simpleName))
      classObj = classObj.getSuperclass();
    return classObj != null;
  }

  /**
   * Defines the order in which components will be started
   */
  protected Comparator<ControlledLifecycleComponent> getComponentsStartOrder() {
    // With an empty priority map no class is given a priority, so the order falls to the
    // class-name comparison.
    return new ComponentsStartOrder(Collections.emptyMap());
  }

  @Override
  public String toString() {
    return myInstanceName;
  }

  /**
   * Should be called if plugin must be disabled due to inability to proceed with lifecycle
   */
  public void fatalProblem(String error, Throwable e) {
    // Called from the starter thread when starting throws, unless the flag allowing a start
    // despite uncaught exceptions is set.
    logger.error(this + ": fatal lifecycle error: " + error + ", disabling plugin", e);
    PluginRestarter.shutdown(myPluginKey, error);
  }

  private class ComponentState {
    /**
     * These settings are read once when the state is built; the defaults are 5000 ms, 60000 ms and
     * 1000 ms.
     */
    private final long THREAD_SHUTDOWN_WAIT_MS =
      DarkFeatures.getLong("structure.lifecycle.threadShutdownWaitMs", 5000);
    private final long MODULES_ENABLEMENT_TOTAL_WAIT_MS =
      DarkFeatures.getLong("structure.lifecycle.modulesEnablementTotalWaitMs", 60000);
    private final int MODULES_ENABLEMENT_MIN_WAIT_MS =
      DarkFeatures.getInteger("structure.lifecycle.modulesEnablementMinWaitMs", 1000);
    private final boolean START_ANYWAY_WITH_DISABLED_MODULES =
      DarkFeatures.getBoolean("structure.lifecycle.startAnywayWithDisabledModules");
    private final boolean START_ANYWAY_WITH_UNCAUGHT_EXCEPTIONS =
      DarkFeatures.getBoolean("structure.lifecycle.startAnywayWithUncaughtExceptions");

    private final String myInstanceName;
    private final Object myStateLock = new Object();

    /**
     * Cleared by stop() under myStateLock; the starter checks it under the same lock after each
     * wait and before adding each component, so once stop() has cleared it no further component is
     * recorded or started.
     */
    private volatile boolean myEnabled = true;
    /**
     * Kept in start order, which stopComponents walks backwards.
     */
    @GuardedBy("myStateLock") private final List<ControlledLifecycleComponent> myStartedComponents = new ArrayList<>();
    @GuardedBy("myStateLock") private Thread myStarterThread;

    {
      myInstanceName = PluginLifecycleController.this.toString() + ":" + myStateCounter.incrementAndGet();
    }

    public void start() {
      synchronized (myStateLock) {
        // Creating and starting the thread under myStateLock means a stop() that takes the lock
        // afterwards sees it in myStarterThread; the thread clears that field itself when it
        // finishes.
        myStarterThread = new Thread(this::starterThread);
        myStarterThread.setContextClassLoader(getClass().getClassLoader());
        myStarterThread.setName("starter:" + myPluginKey);
        myStarterThread.setDaemon(true);
        setupStarterThread(myStarterThread);
        myStarterThread.start();
      }
    }

    private void starterThread() {
      try {
        Collection<ControlledLifecycleComponent> components = getEnabledComponents();
        startComponents(components);
        logger.debug(this + ": started");
      } catch (ThreadDeath e) {
        // Rethrown so the Throwable branch below does not swallow it.
        throw e;
      } catch (InterruptedException e) {
        // stop() clears myEnabled before it interrupts, so an interrupt while still enabled came
        // from elsewhere and is logged as an error.
        if (myEnabled)
          logger.error(this + ": problem starting components, thread was interrupted");
        else
          logger.warn(this + ": start interrupted");
      } catch (Throwable e) {
        // Also covers ModulesFailedToEnableException thrown when required modules never enabled.
        if (START_ANYWAY_WITH_UNCAUGHT_EXCEPTIONS) {
          logger.error(this + ": problem starting components, but attempting to proceed anyway", e);
        } else {
          fatalProblem("problem starting components", e);
        }
      } finally {
        synchronized (myStateLock) {
          myStarterThread = null;
        }
      }
    }

    private Collection<ControlledLifecycleComponent> getEnabledComponents() throws InterruptedException,
      ModulesFailedToEnableException {
      List<ModuleDescriptor<?>> moduleDescriptors = getControlledLifecycleComponentModules();
      // Deadline in nanoseconds; 60000 ms becomes 60,000,000,000 ns.
      long waitFinish = System.nanoTime() + MODULES_ENABLEMENT_TOTAL_WAIT_MS * 1000000;
      while (!moduleDescriptors.stream().allMatch(ModuleDescriptor::isEnabled)) {
        long remainingWait = waitFinish - System.nanoTime();
        if (remainingWait > 0) {
          synchronized (myStateLock) {
            // Sleeps for the remaining time plus 1 ms, capped at the minimum-wait setting, and
            // stop()'s notifyAll cuts it short. With 250 ms left it waits 251 ms; with 30 s left
            // it waits 1000 ms. The +1 keeps the argument above zero, since wait(0) would never
            // time out.
            myStateLock.wait(Math.min(remainingWait / 1000000 + 1, MODULES_ENABLEMENT_MIN_WAIT_MS));
            // check if stopping was requested while waiting
            if (!myEnabled)
              return Collections.emptyList();
          }
        } else {
          // One complete key per line, listing every module still disabled at the deadline.
          String disabledModulesDesc = moduleDescriptors.stream()
            .filter(d -> !d.isEnabled())
            .map(ModuleDescriptor::getCompleteKey)
            .collect(Collectors.joining("\n"));
          if (START_ANYWAY_WITH_DISABLED_MODULES) {
            logger.error(this + ": some modules failed to enable, attempting to start anyway. These modules are:\n" + disabledModulesDesc);
            // proceed with the enabled modules only
            moduleDescriptors = moduleDescriptors.stream().filter(ModuleDescriptor::isEnabled).collect(Collectors.toList());
            break;
          } else {
            throw new ModulesFailedToEnableException("These required modules failed to enable:\n" + disabledModulesDesc);
          }
        }
      }
      // A component whose getModule fails is logged and dropped; the rest are sorted by
      // getComponentsStartOrder.
      return moduleDescriptors.stream()
        .map(descriptor -> {
          try {
            return (ControlledLifecycleComponent) descriptor.getModule();
          } catch (Exception | LinkageError e) {
            logger.warn(this + ": problem retrieving component " + descriptor.getCompleteKey(), e);
            return null;
          }
        })
        .filter(Objects::nonNull)
        .sorted(getComponentsStartOrder())
        .collect(Collectors.toList());
    }

    private void startComponents(Collection<ControlledLifecycleComponent> components) throws InterruptedException {
      // The component list itself appears only when debug logging is enabled.
      logger.warn(this + ": starting {} components {}", components.size(), logger.isDebugEnabled() ? components : "");
      callSafely(PluginLifecycleController.this::beforeComponentsStart, e -> reportStartProblem(PluginLifecycleController.this, e));
      for (ControlledLifecycleComponent component : components) {
        // Checked before each component, so disabling the plugin midway stops further starts while
        // afterComponentsStart still runs.
        if (!myPluginAccessor.isPluginEnabled(myPluginKey)) {
          logger.warn(this + ": start aborted - plugin is not enabled");
          break;
        }
        synchronized (myStateLock) {
          if (!myEnabled) {
            logger.warn(this + ": start aborted");
            break;
          }
          // Recorded before onPluginStart runs, so a component whose start throws or is still in
          // progress still gets onPluginStop.
          myStartedComponents.add(component);
        }
        logger.debug(this + ": starting " + component.getClass().getName());
        callSafely(component::onPluginStart, e -> reportStartProblem(component, e));
      }
      callSafely(PluginLifecycleController.this::afterComponentsStart, e -> reportStartProblem(PluginLifecycleController.this, e));
    }

    private void reportStartProblem(Object component, Throwable e) {
      logger.error(this + ": problem starting component " + component.getClass().getName() +
        ", please contact support@plugin-vendor.example", e);
    }

    /**
     * Must run after start(); it blocks at most THREAD_SHUTDOWN_WAIT_MS for the starter thread and
     * then stops components even if that thread is still running.
     */
    public void stop() {
      Thread thread;
      synchronized (myStateLock) {
        myEnabled = false;
        // Wakes a starter blocked in getEnabledComponents so it sees the cleared flag at once
        // instead of after its next timeout.
        myStateLock.notifyAll();
        thread = myStarterThread;
      }
      if (thread != null) {
        // The interrupt also reaches a component whose onPluginStart responds to interruption, and
        // it ends callSafely's start loop there.
        thread.interrupt();
        try {
          thread.join(THREAD_SHUTDOWN_WAIT_MS);
        } catch (InterruptedException e) {
          // When the stopping thread is itself interrupted, the flag is restored and no components
          // are stopped.
          Thread.currentThread().interrupt();
          return;
        }
      }
      try {
        stopComponents();
      } catch (InterruptedException e) {
        logger.warn(this + ": stopping interrupted");
      } catch (Exception | LinkageError e) {
        logger.error(this + ": problem stopping components", e);
      } catch (Error e) {
        logger.error(this + ": critical problem stopping components", e);
        throw e;
      } finally {
        // Non-empty only when stopComponents exits before it clears the list, for example when
        // beforeComponentsStop is interrupted.
        List<String> leftHanging;
        synchronized (myStateLock) {
          leftHanging = myStartedComponents.stream()
            .map(c -> c.getClass().getName())
            .collect(Collectors.toList());
        }
        if (!leftHanging.isEmpty())
          logger.warn(this + ": did not correctly stop the following components: " + leftHanging);
      }
    }

    private void stopComponents() throws InterruptedException {
      callSafely(PluginLifecycleController.this::beforeComponentsStop, e -> reportStopProblem(PluginLifecycleController.this, e));
      ArrayList<ControlledLifecycleComponent> startedComponents;
      synchronized (myStateLock) {
        // Snapshot and clear under the lock, then call components outside it, as callSafely
        // asserts.
        startedComponents = new ArrayList<>(myStartedComponents);
        myStartedComponents.clear();
      }
      // Starts from the end so the last component started is the first stopped.
      ListIterator<ControlledLifecycleComponent> it = startedComponents.listIterator(startedComponents.size());
      while (it.hasPrevious()) {
        ControlledLifecycleComponent component = it.previous();
        logger.debug(this + ": stopping " + component.getClass().getName());
        callSafely(component::onPluginStop, e -> reportStopProblem(component, e));
      }
      callSafely(PluginLifecycleController.this::afterComponentsStop, e -> reportStopProblem(PluginLifecycleController.this, e));
    }

    private void reportStopProblem(Object component, Throwable e) {
      // The full stack trace is logged only in debug mode; otherwise just the exception text.
      if (logger.isDebugEnabled())
        logger.warn(this + ": problem stopping component " + component.getClass().getName(), e);
      else
        logger.warn(this + ": problem stopping component " + component.getClass().getName() + ": " + e);
    }

    private void callSafely(RunnableE<Exception> runnable, Consumer<Throwable> exceptionHandler)
      throws InterruptedException
    {
      // Components and hooks must never run while myStateLock is held.
      assert !Thread.holdsLock(myStateLock) : this;
      try {
        runnable.run();
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the exception rethrown, which aborts the rest of a
        // start or stop sequence; other exceptions and LinkageErrors go to the handler and the
        // sequence continues, while other Errors propagate.
        Thread.currentThread().interrupt();
        throw e;
      } catch (Exception | LinkageError e) {
        exceptionHandler.accept(e);
      }
    }

    @Override
    public String toString() {
      return myInstanceName;
    }
  }

  /**
   * Called on the starter thread after name, daemon flag and context class loader are set, just
   * before it starts; does nothing by default.
   */
  protected void setupStarterThread(Thread starterThread) {
  }

  /**
   * Sorts by ascending priority from the map, null components last, then by class name. With A
   * mapped to 2 and B to 1, B comes first; two instances of the same class compare as equal.
   */
  protected static class ComponentsStartOrder implements Comparator<ControlledLifecycleComponent> {
    private final Map<Class, Integer> myClassPriorityMap;

    public ComponentsStartOrder(Map<Class, Integer> classPriorityMap) {
      // A null map is treated as empty.
      myClassPriorityMap = classPriorityMap == null ? Collections.emptyMap() : classPriorityMap;
    }

    @Override
    public int compare(ControlledLifecycleComponent c1, ControlledLifecycleComponent c2) {
      Class<?> cls1 = c1 == null ? null : c1.getClass();
      Class<?> cls2 = c2 == null ? null : c2.getClass();
      // check identity
      if (cls1 == cls2)
        return 0;
      // check one is null
      if (cls1 == null)
        return 1;
      if (cls2 == null)
        return -1;
      // check priority
      int p1 = StructureUtil.nni(myClassPriorityMap.get(cls1));
      int p2 = StructureUtil.nni(myClassPriorityMap.get(cls2));
      if (p1 != p2)
        return p1 < p2 ? -1 : 1;
      // final: compare alphabetically by name
      String name1 = cls1.getName();
      String name2 = cls2.getName();
      return name1.compareTo(name2);
    }
  }

  /**
   * Thrown when modules stay disabled past the total wait and the start-anyway flag is off.
   */
  private static class ModulesFailedToEnableException extends Exception {
    public ModulesFailedToEnableException(String message) {
      super(message);
    }
  }
}
