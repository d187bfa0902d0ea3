package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.util.Util;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks all enabled plug-in modules of one descriptor type and what the plug-in builds from them. The value is
 * built on first use and kept until the set of modules changes ({@link #onDescriptorChange}) or {@link #clear}.
 * The value is shared by all threads, so it must be immutable.
 *
 * @param <D> descriptor type: a host module descriptor, or a descriptor interface that the host-version twins
 *           implement ({@link ModuleDescriptorBridge})
 * @param <R> the value built from the descriptors
 */
abstract class ExtensionTracker<D, R> {
  private final Class<D> myDescriptorClass;
  private final AtomicReference<R> myRef = new AtomicReference<>();
  /**
   * Bumped under the lock on every clear, so a build that started earlier can tell that its value
   * is stale.
   */
  private volatile long myGeneration;

  protected ExtensionTracker(Class<D> descriptorClass) {
    myDescriptorClass = descriptorClass;
  }

  public final Class<D> getDescriptorClass() {
    return myDescriptorClass;
  }

  /** Drops the value, so that the next {@link #getExtensions} builds it again. */
  public final void clear() {
    // Under the same lock as the store in getExtensions, so a stale value cannot be set between
    // these two steps.
    synchronized (this) {
      myGeneration++;
      myRef.set(null);
    }
  }

  /**
   * A subclass that overrides this should still call clear, or the old value is kept.
   */
  public void onDescriptorChange() {
    clear();
  }

  @NotNull
  public final R getExtensions(PluginAccessor pluginAccessor) {
    // two threads may build at once; each gets a complete value and the last one is kept
    R result = myRef.get();
    if (result == null) {
      // Read before the descriptors are fetched, so a clear during the build is noticed.
      long generation = myGeneration;
      List<D> descriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(myDescriptorClass);
      // A null or empty descriptor list gives emptyValue without calling createCollection.
      result = descriptors == null || descriptors.isEmpty() ? emptyValue() : createCollection(descriptors);
      // a value built before a clear() is not kept
      synchronized (this) {
        if (generation == myGeneration) myRef.set(result);
      }
    }
    // The value just built is returned even when a clear kept it from being stored.
    return result;
  }

  @NotNull
  protected abstract R createCollection(@NotNull List<D> descriptors);

  @NotNull
  public abstract R emptyValue();

  /** The descriptor's module if it loads and is of the class, else null (logged). */
  @Nullable
  static <E> E getModule(@NotNull Class<E> elementClass, Object descriptor) {
    // Bridges are checked first; an object that is neither kind gives null.
    if (descriptor instanceof ModuleDescriptorBridge) {
      return ExtensionUtils.getDescriptorBridgeModuleSafe(elementClass, (ModuleDescriptorBridge<?>) descriptor);
    }
    return descriptor instanceof ModuleDescriptor ? Util.getModuleSafe(elementClass, (ModuleDescriptor<?>) descriptor) : null;
  }

  static String getCompleteKey(Object descriptor) {
    // An object that is neither kind fails the cast with ClassCastException.
    return descriptor instanceof ModuleDescriptorBridge ? ((ModuleDescriptorBridge<?>) descriptor).getCompleteKey()
      : ((ModuleDescriptor<?>) descriptor).getCompleteKey();
  }

  /** The modules of the descriptors, in the descriptors' order; modules that do not load are left out. */
  static class ModuleList<D, E> extends ExtensionTracker<D, List<E>> {
    private final Class<E> myElementClass;

    ModuleList(Class<D> descriptorClass, Class<E> elementClass) {
      super(descriptorClass);
      myElementClass = elementClass;
    }

    @NotNull
    @Override
    public List<E> emptyValue() {
      return Collections.emptyList();
    }

    @NotNull
    @Override
    protected List<E> createCollection(@NotNull List<D> descriptors) {
      List<E> result = new ArrayList<>(descriptors.size());
      for (D descriptor : descriptors) {
        E element = getModule(myElementClass, descriptor);
        if (element != null) result.add(element);
      }
      // Unmodifiable, because the value is shared between threads.
      return Collections.unmodifiableList(result);
    }
  }

  /** The modules of the descriptors by the descriptors' complete keys; modules that do not load are left out. */
  static class ModuleMap<D, E> extends ExtensionTracker<D, Map<String, E>> {
    private final Class<E> myElementClass;

    ModuleMap(Class<D> descriptorClass, Class<E> elementClass) {
      super(descriptorClass);
      myElementClass = elementClass;
    }

    @NotNull
    @Override
    public Map<String, E> emptyValue() {
      return Collections.emptyMap();
    }

    @NotNull
    @Override
    protected Map<String, E> createCollection(@NotNull List<D> descriptors) {
      Map<String, E> result = new LinkedHashMap<>(descriptors.size());
      for (D descriptor : descriptors) {
        E element = getModule(myElementClass, descriptor);
        // A repeated complete key keeps its first position and the last loaded module.
        if (element != null) result.put(getCompleteKey(descriptor), element);
      }
      return Collections.unmodifiableMap(result);
    }
  }

  /** A value that a factory builds from the descriptors. */
  static class FactoryBased<D, R> extends ExtensionTracker<D, R> {
    private final Function<List<D>, R> myFactory;
    private final R myEmptyValue;

    /**
     * The factory's result is shared between threads, so it must be immutable. The empty value is
     * used when there are no descriptors.
     */
    FactoryBased(Class<D> descriptorClass, @NotNull Function<List<D>, R> factory, @NotNull R emptyValue) {
      super(descriptorClass);
      myFactory = factory;
      myEmptyValue = emptyValue;
    }

    @NotNull
    @Override
    protected R createCollection(@NotNull List<D> descriptors) {
      return myFactory.apply(descriptors);
    }

    @NotNull
    @Override
    public R emptyValue() {
      return myEmptyValue;
    }
  }
}
