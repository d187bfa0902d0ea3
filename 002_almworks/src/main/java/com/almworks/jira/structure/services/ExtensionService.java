/*
 * Keeps lazily built caches of plugin extensions, read from the enabled module descriptors of the
 * plugin accessor: issue data providers, export renderer providers indexed by column key and
 * export format, and the complete keys of web resources in the structure.widget context. Each
 * getter builds its cache on first use, or after the cache was emptied, and stores the result
 * unless the component has stopped meanwhile. Module enabled and disabled events reset to null
 * only the cache that matches the descriptor's type, so the next call rebuilds it. Once stopped,
 * the listeners are unregistered and the service's three getters return empty results. Cache
 * writes and the stop are ordered by the monitor on this.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.column.data.IssueDataProvider;
import com.almworks.jira.structure.api.column.export.ExportFormat;
import com.almworks.jira.structure.api.column.export.ExportRendererProvider;
import com.almworks.jira.structure.services.columns.export.ExportRendererProviderDescriptor;
import com.almworks.jira.structure.services.columns.issuedata.IssueDataProviderDescriptor;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionService extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(ExtensionService.class);

  /**
   * Turns enabled issue data provider descriptors into an unmodifiable list of their modules,
   * skipping and logging any module that is not an IssueDataProvider.
   */
  private static final La<List<IssueDataProviderDescriptor>, List<IssueDataProvider>> COLLECT_ISSUE_DATA_PROVIDERS =
    collectModules(IssueDataProviderDescriptor.class, IssueDataProvider.class);

  private static final La<List<ExportRendererProviderDescriptor>, ExportRendererProviders> COLLECT_EXPORT_RENDERER_PROVIDERS =
    new La<List<ExportRendererProviderDescriptor>, ExportRendererProviders>() {
      @Override
      public ExportRendererProviders la(List<ExportRendererProviderDescriptor> argument) {
        // A null descriptor list yields the shared frozen EMPTY instance rather than a new one.
        if (argument == null)
          return ExportRendererProviders.EMPTY;
        ExportRendererProviders result = new ExportRendererProviders();
        for (ExportRendererProviderDescriptor descriptor : argument) {
          result.addProvider(descriptor);
        }
        // Freezing after all descriptors are added replaces every nested list and map with an
        // unmodifiable view before the instance is cached and handed to readers.
        result.freeze();
        return result;
      }
    };

  /**
   * Set by stopComponent and never reset. Every cache store and clear checks it under the monitor
   * on this, so nothing is cached after the stop.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean();
  /**
   * These three references share one rule: null means not built yet or invalidated by a module
   * event, and the next getter call rebuilds the value.
   */
  private final AtomicReference<List<String>> myWidgetWebResources = new AtomicReference<List<String>>();
  private final AtomicReference<List<IssueDataProvider>> myIssueDataProviders = new AtomicReference<List<IssueDataProvider>>();
  private final AtomicReference<ExportRendererProviders> myExportRendererProviders = new AtomicReference<ExportRendererProviders>();

  public ExtensionService(PluginAccessor pluginAccessor, PluginEventManager eventManager) {
    super(pluginAccessor, eventManager, "extension-service");
  }

  @Override
  protected void startComponent() {
    // Registering this with the event manager routes module enable and disable events to the
    // listener methods below.
    myEventManager.register(this);
  }

  @Override
  protected void stopComponent() {
    synchronized (this) {
      // compareAndSet lets only the first call unregister and replace the caches with empty
      // values; any later call does nothing.
      if (myStopped.compareAndSet(false, true)) {
        myEventManager.unregister(this);
        myWidgetWebResources.set(Collections.<String>emptyList());
        myIssueDataProviders.set(Collections.<IssueDataProvider>emptyList());
        myExportRendererProviders.set(ExportRendererProviders.EMPTY);
      }
    }
  }

  /**
   * Builds a converter that keeps each descriptor's module when it is an instance of eClass and
   * logs a warning for any other module, so one unsuitable module does not drop the rest. A null
   * input gives an empty unmodifiable list.
   */
  private static <D extends ModuleDescriptor<?>, E> La<List<D>, List<E>> collectModules(final Class<D> dClass,
    final Class<E> eClass) {
    return new La<List<D>, List<E>>() {
      @Override
      public List<E> la(List<D> argument) {
        List<E> result = new ArrayList<E>();
        if (argument != null) {
          for (ModuleDescriptor<?> md : argument) {
            Object module = md.getModule();
            if (eClass.isInstance(module)) {
              result.add(eClass.cast(module));
            } else {
              logger.warn("Cannot use module " + md.getCompleteKey() + ": expected instance of " + eClass.getName() + ", but got " + module);
            }
          }
        }
        return Collections.unmodifiableList(result);
      }
    };
  }

  public List<IssueDataProvider> getIssueDataProviders() {
    return getExtensions(myIssueDataProviders, Collections.<IssueDataProvider>emptyList(), IssueDataProviderDescriptor.class, COLLECT_ISSUE_DATA_PROVIDERS);
  }

  public ExportRendererProviders getExportRendererProviders() {
    return getExtensions(myExportRendererProviders, ExportRendererProviders.EMPTY, ExportRendererProviderDescriptor.class, COLLECT_EXPORT_RENDERER_PROVIDERS);
  }

  /**
   * Cache read with a locked store. When the reference is null, the converter runs outside the
   * lock on the currently enabled descriptors, and the result is stored under the monitor only if
   * the service has not stopped in the meantime. Otherwise ifStopped is returned, so a stopped
   * service never hands out freshly built extensions.
   */
  private <D extends ModuleDescriptor<?>, R> R getExtensions(AtomicReference<R> ref, R ifStopped, Class<D> descriptorClass, La<List<D>, R> converter) {
    if (myStopped.get())
      return ifStopped;
    R cached = ref.get();
    if (cached == null) {
      cached = converter.la(ComponentAccessor.getPluginAccessor().<D>getEnabledModuleDescriptorsByClass(descriptorClass));
      synchronized (this) {
        if (!myStopped.get()) {
          ref.set(cached);
        } else {
          return ifStopped;
        }
      }
    }
    return cached;
  }

  /**
   * @return <i>complete module keys</i> (plugin:module)
   */
  public List<String> getWidgetWebResources() {
    // Same build-then-store pattern as getExtensions, with the scan of web resources in the widget
    // context as the builder.
    if (myStopped.get())
      return Collections.emptyList();
    List<String> cached = myWidgetWebResources.get();
    if (cached == null) {
      cached = getWebResourcesFromPluginAccessor("structure.widget");
      synchronized (this) {
        if (!myStopped.get()) {
          myWidgetWebResources.set(cached);
        } else {
          return Collections.emptyList();
        }
      }
    }
    return cached;
  }

  private List<String> getWebResourcesFromPluginAccessor(String context) {
    List<String> result = new ArrayList<String>();
    PluginAccessor pa = ComponentAccessor.getPluginAccessor();
    // Keeps only enabled web resource modules whose contexts include the given context, and
    // collects their complete keys in the order the accessor returns them.
    for (WebResourceModuleDescriptor descriptor : pa.getEnabledModuleDescriptorsByClass(WebResourceModuleDescriptor.class)) {
      if (descriptor.getContexts().contains(context))
        result.add(descriptor.getCompleteKey());
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Enabling and disabling both change the set of available modules, so both events lead to the
   * same invalidation.
   */
  @PluginEventListener
  public void onModuleEnabled(PluginModuleEnabledEvent event) {
    checkModule(event.getModule());
  }

  @PluginEventListener
  public void onModuleDisabled(PluginModuleDisabledEvent event) {
    checkModule(event.getModule());
  }

  private void checkModule(ModuleDescriptor descriptor) {
    if (!myStopped.get()) {
      // Only the cache of the matching type is invalidated, and web resources only when the widget
      // context is involved. Other descriptor types are ignored.
      if (descriptor instanceof WebResourceModuleDescriptor) {
        checkWebResource((WebResourceModuleDescriptor) descriptor);
      } else if (descriptor instanceof IssueDataProviderDescriptor) {
        clear(myIssueDataProviders);
      } else if (descriptor instanceof ExportRendererProviderDescriptor) {
        clear(myExportRendererProviders);
      }
    }
  }

  private void checkWebResource(WebResourceModuleDescriptor descriptor) {
    if (descriptor.getContexts().contains("structure.widget"))
      clear(myWidgetWebResources);
  }

  /**
   * Shares the monitor on this with stopComponent and with the stores in the getters, so a clear
   * cannot overwrite with null the empty values set at stop.
   */
  private synchronized void clear(AtomicReference<?>... refs) {
    if (!myStopped.get()) {
      for (AtomicReference<?> ref : refs) ref.set(null);
    }
  }

  /**
   * Two-level index: column key first, then export format name, leading to the providers
   * registered for both. A null key at either level stands for descriptors that listed no column
   * keys or no formats. It is filled by addProvider and then made read-only by freeze. myMap stays
   * null until one of those two runs, so freeze must come before any lookup.
   */
  public static class ExportRendererProviders {
    public static final ExportRendererProviders EMPTY;
    private static final List<String> ALL;
    static {
      ExportRendererProviders empty = new ExportRendererProviders();
      empty.freeze();
      EMPTY = empty;

      // A one-element list holding null, used as the wildcard key when a descriptor lists no
      // column keys or no formats; HashMap accepts a null key.
      ALL = Collections.unmodifiableList(Arrays.asList((String)null));
    }

    /**
     * Volatile so that the map installed by freeze is visible to threads reading the shared
     * instance.
     */
    private volatile Map<String, Map<String, List<ExportRendererProvider<?, ?>>>> myMap;

    @NotNull
    public List<ExportRendererProvider<?, ?>> getExportRendererProviders(@Nullable String columnKey, @Nullable String format) {
      // Lookup is exact at both levels. A provider registered under the null wildcard is returned
      // only when null is passed, never as a fallback for a named column or format. Missing
      // entries give an empty list.
      Map<String, List<ExportRendererProvider<?, ?>>> columnMap = myMap.get(columnKey);
      if (columnMap != null) {
        List<ExportRendererProvider<?, ?>> providers = columnMap.get(format);
        if (providers != null)
          return providers;
      }
      return Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    synchronized void addProvider(ExportRendererProviderDescriptor descriptor) {
      List<String> columnKeys = descriptor.getColumnKeys();
      // For example, a descriptor with column keys [a, b] and no formats is added under (a, null)
      // and (b, null).
      if (columnKeys.isEmpty())
        columnKeys = ALL;
      List<String> formats = descriptor.getExportFormats();
      if (formats.isEmpty())
        formats = ALL;
      Map<String, Map<String, List<ExportRendererProvider<?, ?>>>> map = myMap;
      if (map == null) {
        myMap = map = new HashMap<String, Map<String, List<ExportRendererProvider<?, ?>>>>();
      }
      // The raw cast lets the provider go into the wildcard-typed lists; the unchecked warning is
      // suppressed for this.
      final ExportRendererProvider provider = (ExportRendererProvider) descriptor.getModule();
      for (String columnKey : columnKeys) {
        for (String format : formats) {
          // A null format is the wildcard and is always accepted. A named format is kept only if
          // ExportFormat recognises its external name; otherwise that pair is skipped with a
          // warning, while the descriptor's other pairs still register.
          if (format == null || ExportFormat.forExternalName(format) != null) {
            Map<String, List<ExportRendererProvider<?, ?>>> columnMap = map.get(columnKey);
            if (columnMap == null) {
              columnMap = new HashMap<String, List<ExportRendererProvider<?, ?>>>();
              map.put(columnKey, columnMap);
            }
            List<ExportRendererProvider<?, ?>> providers = columnMap.get(format);
            if (providers == null) {
              providers = new ArrayList<ExportRendererProvider<?, ?>>();
              columnMap.put(format, providers);
            }
            providers.add(provider);
          } else {
            logger.warn(String.format("Unknown exportFormat %s for module %s", format, descriptor.getCompleteKey()));
          }
        }
      }
    }

    /**
     * Replaces every inner list and then every column map in place with unmodifiable views, and
     * finally wraps the outer map. setValue on HashMap entries is allowed during iteration because
     * no keys change. If no provider was ever added, an empty map is installed instead.
     */
    synchronized void freeze() {
      Map<String, Map<String, List<ExportRendererProvider<?, ?>>>> map = myMap;
      if (map == null) {
        myMap = Collections.<String, Map<String, List<ExportRendererProvider<?, ?>>>>emptyMap();
        return;
      }
      for (Map.Entry<String, Map<String, List<ExportRendererProvider<?, ?>>>> columnEntry : map.entrySet()) {
        for (Map.Entry<String, List<ExportRendererProvider<?, ?>>> formatEntry : columnEntry.getValue().entrySet()) {
          formatEntry.setValue(Collections.unmodifiableList(formatEntry.getValue()));
        }
        columnEntry.setValue(Collections.unmodifiableMap(columnEntry.getValue()));
      }
      myMap = Collections.unmodifiableMap(map);
    }
  }
}
