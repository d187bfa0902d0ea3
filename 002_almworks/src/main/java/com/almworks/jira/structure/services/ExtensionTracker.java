package com.almworks.jira.structure.services;

import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A one-stop class for tracking all enabled extensions of a particular type.
 * Subclass contract:
 * <ul>
 * <li><code>createCollection()</code> must return an <i>immutable</i> collection object. Failure to do so may cause
 * threading issues.
 * </ul>
 * @param <D> descriptor class
 * @param <R> the resulting collection type. It should be <b>immutable</b> because the exact same thing may be served
 * to different threads!
 */
abstract class ExtensionTracker<D extends ModuleDescriptor<?>, R> {
  private static final Logger logger = LoggerFactory.getLogger(ExtensionTracker.class);

  private final Class<D> myDescriptorClass;
  private final AtomicReference<R> myRef = new AtomicReference<R>();
  private volatile long myGeneration;

  protected ExtensionTracker(Class<D> descriptorClass) {
    myDescriptorClass = descriptorClass;
  }

  public final Class<D> getDescriptorClass() {
    return myDescriptorClass;
  }

  /**
   * Drops the previously cached extension collection so that the collection is recalculated the next time
   * {@link #getExtensions()} is called.
   */
  public final void clear() {
    synchronized (this) {
      myGeneration++;
      myRef.set(null);
    }
  }

  @NotNull
  public final R getExtensions() {
    // Reads and writes are not atomic together: two threads may both see null and both build a
    // collection; the last set wins, and each caller still gets a complete value.
    R result = myRef.get();
    // Null means "not computed", so an empty result must be a non-null value from emptyValue(), or
    // it would be rebuilt on every call.
    if (result == null) {
      long generation = myGeneration;
      List<D> broken = ComponentAccessor.getPluginAccessor().getEnabledModuleDescriptorsByClass(myDescriptorClass);
      // A null or empty descriptor list never reaches createCollection, so subclasses need not
      // handle it.
      if (broken == null || broken.isEmpty())
        result = emptyValue();
      else
        result = createCollection(broken);
      // The same instance goes to every later caller until clear(), which is why it must not be
      // mutable. A value built before a clear() is not stored.
      synchronized (this) {
        if (generation == myGeneration)
          myRef.set(result);
      }
    }
    return result;
  }

  /**
   * Called for a changed descriptor; subclasses may override to clear only when the change
   * concerns them.
   */
  public void onDescriptorChange(D descriptor) {
    // default implementation: clear the whole collection
    clear();
  }

  @NotNull
  protected abstract R createCollection(@NotNull List<D> plugins);

  @NotNull
  protected abstract R emptyValue();

  abstract static class ListBased<D extends ModuleDescriptor<?>, E> extends ExtensionTracker<D, List<E>> {
    public ListBased(Class<D> descriptorClass) {
      super(descriptorClass);
    }

    @NotNull
    @Override
    protected final List<E> emptyValue() {
      return Collections.emptyList();
    }

    @NotNull
    @Override
    protected final List<E> createCollection(@NotNull List<D> descriptors) {
      // Descriptors whose element is null are dropped, so the list may be shorter than the
      // descriptor list, possibly empty.
      List<E> result = new ArrayList<E>(descriptors.size());
      for (D descr : descriptors) {
        E element = createElement(descr);
        if (element != null)
          result.add(element);
      }
      return Collections.unmodifiableList(result);
    }

    protected abstract E createElement(D descriptor);
  }

  static class ModuleList<D extends ModuleDescriptor<?>, E> extends ListBased<D, E> {
    private final Class<E> myElementClass;

    public ModuleList(Class<D> descriptorClass, Class<E> elementClass) {
      super(descriptorClass);
      myElementClass = elementClass;
    }

    @Override
    protected E createElement(D descriptor) {
      return Util.getModuleSafe(myElementClass, descriptor);
    }
  }

  static class ContextWebResourceTracker extends ListBased<WebResourceModuleDescriptor, String> {
    private final String myTrackedContext;

    public ContextWebResourceTracker(@NotNull String trackedContext) {
      super(WebResourceModuleDescriptor.class);
      myTrackedContext = trackedContext;
    }

    @Override
    protected String createElement(WebResourceModuleDescriptor descriptor) {
      // Only resources tagged with the tracked context contribute their complete key; the rest
      // yield null and are skipped.
      return descriptor.getContexts().contains(myTrackedContext) ? descriptor.getCompleteKey() : null;
    }

    @Override
    public void onDescriptorChange(WebResourceModuleDescriptor descriptor) {
      if (descriptor.getContexts().contains(myTrackedContext)) {
        clear();
      }
    }
  }

  static class FactoryBased<D extends ModuleDescriptor<?>, R> extends ExtensionTracker<D, R> {
    private final La<List<D>, R> myFactory;
    private final R myEmptyValue;

    public FactoryBased(Class<D> descriptorClass, @NotNull La<List<D>, R> factory, @NotNull R emptyValue) {
      super(descriptorClass);
      myFactory = factory;
      myEmptyValue = emptyValue;
    }

    @NotNull
    @Override
    protected R createCollection(@NotNull List<D> plugins) {
      // The factory result is cached and shared across threads as is, so the factory should return
      // an immutable value.
      return myFactory.apply(plugins);
    }

    @NotNull
    @Override
    protected R emptyValue() {
      return myEmptyValue;
    }
  }

  /**
   * Tracks a set of modules of the same type
   */
  static class ModuleMap<D extends ModuleDescriptor<?>, E> extends ExtensionTracker<D, Map<String, E>> {
    private final Class<E> myElementClass;

    public ModuleMap(Class<D> descriptorClass, Class<E> elementClass) {
      super(descriptorClass);
      myElementClass = elementClass;
    }

    @NotNull
    @Override
    protected final Map<String, E> emptyValue() {
      return Collections.emptyMap();
    }

    @NotNull
    @Override
    protected final Map<String, E> createCollection(@NotNull List<D> descriptors) {
      // LinkedHashMap keeps the descriptor order; a repeated complete key keeps its first position
      // but takes the later element.
      Map<String, E> result = new LinkedHashMap<String, E>(descriptors.size());
      for (D descr : descriptors) {
        E element = createElement(descr);
        if (element != null)
          result.put(descr.getCompleteKey(), element);
      }
      return Collections.unmodifiableMap(result);
    }

    protected E createElement(D descriptor) {
      return Util.getModuleSafe(myElementClass, descriptor);
    }
  }
}
