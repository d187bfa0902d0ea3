/*
 * Collects Structure extension modules declared by installed plugins and hands them out as typed
 * snapshots: plain lists, maps, or holder objects that index the modules by key, name, column,
 * format or plugin. Each kind is read through a supplier that wraps a tracker for one descriptor
 * class, and each supplier adds its tracker to a shared list when it is created. Module enable and
 * disable events go to every tracker whose descriptor class matches, followed by a throttled cache
 * flush. Start and stop both clear all trackers, and while the component is stopped every getter
 * returns its tracker's empty value.
 */
package com.almworks.jira.structure.lifecycle;

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.backup.StructureBackupProvider;
import com.almworks.jira.structure.api.calendar.CalendarProvider;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.export.ExportFormat;
import com.almworks.jira.structure.api.export.ExportRendererProvider;
import com.almworks.jira.structure.api.extension.StructureCoreExtension;
import com.almworks.jira.structure.api.extension.StructureIntegrationDetails;
import com.almworks.jira.structure.api.forest.SQuerySkeletonFactory;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.expr.DescriptorBasedExprAggregationInfo;
import com.almworks.jira.structure.expr.DescriptorBasedExprFunctionInfo;
import com.almworks.jira.structure.expr.ExprAggregation;
import com.almworks.jira.structure.expr.ExprAggregationInfo;
import com.almworks.jira.structure.expr.ExprAggregationProvider;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionInfo;
import com.almworks.jira.structure.expr.ExprFunctionProvider;
import com.almworks.jira.structure.extension.AttributeLoaderProviderDescriptor;
import com.almworks.jira.structure.extension.BackupProviderDescriptor;
import com.almworks.jira.structure.extension.CalendarProviderDescriptor;
import com.almworks.jira.structure.extension.EffectProviderDescriptor;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.extension.ExportRendererProviderDescriptor;
import com.almworks.jira.structure.extension.ExprAggregationDescriptor;
import com.almworks.jira.structure.extension.ExprFunctionDescriptor;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.almworks.jira.structure.extension.PerformanceLogProviderDescriptor;
import com.almworks.jira.structure.extension.SQuerySkeletonFactoryDescriptor;
import com.almworks.jira.structure.extension.StructureCoreExtensionDescriptor;
import com.almworks.jira.structure.extension.StructureIntegrationDetailsDecorator;
import com.almworks.jira.structure.extension.StructureIntegrationDetailsDescriptor;
import com.almworks.jira.structure.extension.StructureQueryConstraintDescriptor;
import com.almworks.jira.structure.extension.StructureSynchronizerModuleDescriptor;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This component provides access to Structure extensions located in other modules.
 * After the component is stopped, it returns empty extension sets.</p>
 */
public class ExtensionService extends LifecycleAwareComponent {
  /**
   * Shared by the static nested holders below, which log descriptors they skip or that clash by
   * name while they are built.
   */
  private static final Logger logger = LoggerFactory.getLogger(ExtensionService.class);

  /**
   * Handed to a tracker whenever a supplier loads extensions; the service itself uses it for
   * nothing else.
   */
  private final PluginAccessor myPluginAccessor;
  /**
   * Used to subscribe this component to the plugin module events handled by onModuleEnabled and
   * onModuleDisabled, from start until stop.
   */
  private final PluginEventManager myEventManager;

  /**
   * One supplier per extension kind, all created in the constructor; each get goes through
   * ExtensionsSupplier, so callers see an empty value whenever the component is stopped.
   */
  private final Supplier<List<AttributeLoaderProvider>> myItemAttributeProviders;
  private final Supplier<ExportRendererProviders> myExportRendererProviders;
  private final Supplier<StructureItemTypes> myStructureItemTypes;
  private final Supplier<StructureGenerators> myStructureGenerators;
  private final Supplier<StructureSynchronizers> myStructureSynchronizers;
  private final Supplier<StructureEffectors> myStructureEffectors;
  private final Supplier<StructureEffectProviders> myStructureEffectProviders;
  private final Supplier<Map<String,StructureCoreExtension>> myStructureCoreExtensions;
  private final Supplier<StructureQueryConstraints> myStructureQueryConstraints;
  private final Supplier<StructureExprFunctions> myExprFunctions;
  private final Supplier<StructureExprAggregations> myExprAggregations;
  private final Supplier<List<PerformanceLogProvider>> myPerformanceLogProviders;
  private final Supplier<Map<String,SQuerySkeletonFactory>> mySQuerySkeletonFactories;
  private final Supplier<StructureBackupProviders> myStructureBackupProviders;
  private final Supplier<Map<String, CalendarProvider>> myCalendarProviders;
  private final Supplier<StructureIntegrationDetailsProvider> myIntegrationDetailsProvider;

  /**
   * Filled only by ExtensionsSupplier's constructor, so once construction ends it holds exactly
   * one tracker per supplier field above; start, stop and module events iterate it, and nothing
   * modifies it afterwards.
   */
  private final List<ExtensionTracker<?, ?>> myTrackers = new ArrayList<ExtensionTracker<?, ?>>();

  /**
   * ModuleList and ModuleMap trackers are given the module interface to obtain from each
   * descriptor, while FactoryBased trackers are given a function that builds a holder from the
   * descriptor list plus the holder to return when nothing is available. Each register call also
   * appends the tracker to myTrackers, so the order of these statements is the order in which
   * trackers receive module events.
   */
  public ExtensionService(PluginAccessor pluginAccessor, PluginEventManager eventManager) {
    myPluginAccessor = pluginAccessor;
    myEventManager = eventManager;
    myItemAttributeProviders = register(new ExtensionTracker.ModuleList<>(AttributeLoaderProviderDescriptor.class, 
      AttributeLoaderProvider.class));
    myExportRendererProviders = register(new ExtensionTracker.FactoryBased<> (ExportRendererProviderDescriptor.class,
      ExportRendererProviders.FACTORY, ExportRendererProviders.EMPTY));
    myStructureItemTypes = register(new ExtensionTracker.FactoryBased<> (ItemTypeDescriptor.class,
      StructureItemTypes::new, StructureItemTypes.EMPTY));
    // A class literal cannot carry a type argument, so the raw GeneratorDescriptor class is cast
    // through Class<?> to the wildcard-parameterized type the tracker's generic signature
    // requires; the cast is unchecked.
    Class<GeneratorDescriptor<?>> cls = (Class<GeneratorDescriptor<?>>) (Class<?>) GeneratorDescriptor.class;
    myStructureGenerators = register(new ExtensionTracker.FactoryBased<> (cls, StructureGenerators::new,
      StructureGenerators.EMPTY));
    myStructureSynchronizers = register(new ExtensionTracker.FactoryBased<> (StructureSynchronizerModuleDescriptor.class,
      StructureSynchronizers::new, StructureSynchronizers.EMPTY));
    myStructureEffectors = register(new ExtensionTracker.FactoryBased<> (EffectorDescriptor.class,
      StructureEffectors::new, StructureEffectors.EMPTY));
    myStructureEffectProviders = register(new ExtensionTracker.FactoryBased<> (EffectProviderDescriptor.class,
      StructureEffectProviders::new, StructureEffectProviders.EMPTY));
    myStructureCoreExtensions = register(new ExtensionTracker.ModuleMap<>(StructureCoreExtensionDescriptor.class,
      StructureCoreExtension.class));
    myStructureQueryConstraints = register(new ExtensionTracker.FactoryBased<>(StructureQueryConstraintDescriptor.class,
      StructureQueryConstraints::new, StructureQueryConstraints.EMPTY));
    myExprFunctions =  register(new ExtensionTracker.FactoryBased<> (ExprFunctionDescriptor.class,
      StructureExprFunctions::new, StructureExprFunctions.EMPTY));
    myExprAggregations = register(new ExtensionTracker.FactoryBased<> (ExprAggregationDescriptor.class,
      StructureExprAggregations::new, StructureExprAggregations.EMPTY));
    myPerformanceLogProviders = register(new ExtensionTracker.ModuleList<> (PerformanceLogProviderDescriptor.class,
            PerformanceLogProvider.class));
    mySQuerySkeletonFactories = register(new ExtensionTracker.ModuleMap<> (SQuerySkeletonFactoryDescriptor.class,
            SQuerySkeletonFactory.class));
    myStructureBackupProviders = register(new ExtensionTracker.FactoryBased<>(BackupProviderDescriptor.class,
            StructureBackupProviders::new, StructureBackupProviders.EMPTY));
    myCalendarProviders = register(new ExtensionTracker.ModuleMap<> (CalendarProviderDescriptor.class,
            CalendarProvider.class));
    myIntegrationDetailsProvider = register(new ExtensionTracker.FactoryBased<>(StructureIntegrationDetailsDescriptor.class, StructureIntegrationDetailsProvider::new,
            StructureIntegrationDetailsProvider.EMPTY));
  }

  /**
   * Wrapping the tracker is also what records it in myTrackers, because ExtensionsSupplier's
   * constructor adds it there; a tracker created without going through this method would never be
   * cleared or told about module changes.
   */
  private <R> Supplier<R> register(ExtensionTracker<?, R> tracker) {
    return new ExtensionsSupplier<>(tracker);
  }

  /**
   * Subscribes to module events first, then discards whatever the trackers held before this start
   * and flushes all Structure caches, so extensions are loaded afresh after a restart.
   */
  @Override
  protected void startComponent() {
    myEventManager.register(this);
    clearExtensionTrackers();
    CacheUtil.clearAllStructureCaches();
  }

  /**
   * Unsubscribes before clearing, so no module event reaches the trackers once stopping begins;
   * after this, get calls return empty values because ExtensionsSupplier checks isStopped.
   */
  @Override
  protected void stopComponent() {
    myEventManager.unregister(this);
    clearExtensionTrackers();
  }

  private void clearExtensionTrackers() {
    for (ExtensionTracker<?, ?> tracker : myTrackers) {
      tracker.clear();
    }
  }

  /**
   * Each getter here delegates to its supplier: while running it returns what the tracker loads,
   * and while stopped it returns the tracker's empty value.
   */
  public List<AttributeLoaderProvider> getItemAttributeProviders() {
    return myItemAttributeProviders.get();
  }

  public ExportRendererProviders getExportRendererProviders() {
    return myExportRendererProviders.get();
  }

  public StructureGenerators getStructureGenerators() {
    return myStructureGenerators.get();
  }

  public StructureItemTypes getStructureItemTypes() {
    return myStructureItemTypes.get();
  }

  public Map<String,StructureCoreExtension> getCoreExtensions() {
    return myStructureCoreExtensions.get();
  }

  public StructureExprFunctions getExprFunctions() {
    return myExprFunctions.get();
  }

  public StructureExprAggregations getExprAggregations() {
    return myExprAggregations.get();
  }

  public StructureSynchronizers getStructureSynchronizers() { 
    return myStructureSynchronizers.get();
  }

  public StructureEffectors getStructureEffectors() {
    return myStructureEffectors.get();
  }

  public StructureEffectProviders getStructureEffectProviders() {
    return myStructureEffectProviders.get();
  }

  public StructureQueryConstraints getStructureQueryConstraints() { return myStructureQueryConstraints.get(); }

  public List<PerformanceLogProvider> getPerformanceLogProviders() {
    return myPerformanceLogProviders.get();
  }

  public Map<String,SQuerySkeletonFactory> getSQuerySkeletonFactories() {
    return mySQuerySkeletonFactories.get();
  }

  public StructureBackupProviders getStructureBackupProviders() {
    return myStructureBackupProviders.get();
  }

  public Map<String, CalendarProvider> getCalendarProviders() {
    return myCalendarProviders.get();
  }

  public StructureIntegrationDetailsProvider getIntegrationDetailsProviders() {
    return myIntegrationDetailsProvider.get();
  }

  /**
   * Enabling and disabling take the same path; the tracker, not this listener, decides what the
   * change means for the set it has loaded.
   */
  @PluginEventListener
  public void onModuleEnabled(PluginModuleEnabledEvent event) {
    checkModule(event.getModule());
  }

  @PluginEventListener
  public void onModuleDisabled(PluginModuleDisabledEvent event) {
    checkModule(event.getModule());
  }

  /**
   * A descriptor is offered to every tracker whose descriptor class it is an instance of, so one
   * descriptor can reach several trackers if their classes are related. The raw cast is needed
   * because each tracker's descriptor type is a wildcard. Every match also requests a throttled
   * flush of all Structure caches; null descriptors, descriptors of no tracked class and events
   * that arrive while stopped cause no work.
   */
  private void checkModule(ModuleDescriptor descriptor) {
    if (descriptor == null)
      return;
    if (isStopped())
      return;
    for (ExtensionTracker<?, ?> tracker : myTrackers) {
      if (tracker.getDescriptorClass().isInstance(descriptor)) {
        ((ExtensionTracker) tracker).onDescriptorChange(descriptor);
        CacheUtil.clearAllStructureCachesThrottled();
      }
    }
  }

  /**
   * Adds the lifecycle check to a tracker: while the service is stopped it never asks the tracker
   * to load, and on construction it registers the tracker with the enclosing service.
   */
  private class ExtensionsSupplier<R> implements Supplier<R> {
    private final ExtensionTracker<?, R> myTracker;

    public ExtensionsSupplier(ExtensionTracker<?, R> tracker) {
      myTracker = tracker;
      myTrackers.add(myTracker);
    }

    @Override
    public R get() {
      // Checked before loading so that a stopped service does not load extensions through the
      // plugin accessor at all.
      if (isStopped())
        return myTracker.emptyValue();
      R result = myTracker.getExtensions(myPluginAccessor);
      // The second check covers a stop that happens during getExtensions: without it, a set loaded
      // after stopComponent cleared the trackers would be returned to the caller and kept by the
      // tracker.
      if (isStopped()) {
        // stopped while loading: drop what was loaded
        myTracker.clear();
        return myTracker.emptyValue();
      }
      return result;
    }
  }

  /**
   * Indexes export renderer providers by column key and then by export format. A null key at
   * either level holds providers whose descriptor listed no column keys or no formats. Instances
   * are filled once by FACTORY and then frozen, so the nested maps and lists cannot change after
   * they are handed out.
   */
  public static final class ExportRendererProviders {
    public static final ExportRendererProviders EMPTY = new ExportRendererProviders().freeze();

    /**
     * Descriptors are added in list order, so inside one column and format bucket providers keep
     * the order of the descriptor list; freeze runs even for an empty list, which yields an empty
     * map instead of null.
     */
    public static final Function<List<ExportRendererProviderDescriptor>, ExportRendererProviders> FACTORY =
      descriptors -> {
        ExportRendererProviders result = new ExportRendererProviders();
        descriptors.forEach(result::addProvider);
        return result.freeze();
      };

    /**
     * Used in place of an empty column-key or format list; its single null element files the
     * provider under the null key, the bucket for descriptors that declared none.
     */
    private static final List<String> ALL = Collections.singletonList(null);

    // column key, format key
    private Map<String, Map<String, List<ExportRendererProvider<?, ?>>>> myMap;

    /**
     * Private so that instances come only from FACTORY and EMPTY; myMap stays null until the first
     * addProvider or freeze.
     */
    private ExportRendererProviders() {
    }

    /**
     * Exact lookup with no fallback: providers filed under a null column or null format are
     * returned only when null is passed for that argument. Example: a descriptor with column keys
     * [c] and no formats is stored at (c, null), so a call with (c, f) for a non-null f returns an
     * empty list. After freeze the returned list is unmodifiable.
     */
    @NotNull
    public synchronized List<ExportRendererProvider<?, ?>> getExportRendererProviders(@Nullable String columnKey, @Nullable String format) {
      Map<String, List<ExportRendererProvider<?, ?>>> columnMap = myMap.get(columnKey);
      if (columnMap != null) {
        List<ExportRendererProvider<?, ?>> providers = columnMap.get(format);
        if (providers != null)
          return providers;
      }
      return Collections.emptyList();
    }

    /**
     * Expands one descriptor into an entry per column key and format pair; with two column keys
     * and three formats the same provider instance is added six times. The map is created before
     * the module is obtained, so a descriptor whose module cannot be loaded still leaves an empty
     * map and adds nothing. Called only before freeze, while myMap is still a mutable HashMap.
     */
    void addProvider(ExportRendererProviderDescriptor descriptor) {
      List<String> columnKeys = descriptor.getColumnKeys();
      if (columnKeys.isEmpty())
        columnKeys = ALL;
      List<String> formats = descriptor.getExportFormats();
      if (formats.isEmpty())
        formats = ALL;
      Map<String, Map<String, List<ExportRendererProvider<?,?>>>> map = myMap;
      if (map == null)
        myMap = map = new HashMap<>();
      // A null result means the module could not be obtained; the descriptor then contributes
      // nothing.
      ExportRendererProvider provider = Util.getModuleSafe(ExportRendererProvider.class, descriptor);
      if (provider == null)
        return;
      for (String columnKey : columnKeys) {
        for (String format : formats) {
          // A non-null format must name a known ExportFormat; an unknown one is logged and skipped
          // for this column only, while the descriptor's other formats are still filed. A null
          // format comes from ALL and is not checked.
          if (format != null && ExportFormat.forExternalName(format) == null) {
            logger.warn(String.format("Unknown exportFormat %s for module %s", format, descriptor.getCompleteKey()));
            continue;
          }
          Map<String, List<ExportRendererProvider<?, ?>>> columnMap = map.get(columnKey);
          if (columnMap == null) {
            columnMap = new HashMap<>();
            map.put(columnKey, columnMap);
          }
          List<ExportRendererProvider<?, ?>> providers = columnMap.get(format);
          if (providers == null) {
            providers = new ArrayList<>();
            columnMap.put(format, providers);
          }
          providers.add(provider);
        }
      }
    }

    /**
     * Replaces each list and each inner map with an unmodifiable view, then wraps the outer map.
     * Calling setValue on HashMap entries during iteration is permitted because no keys are added
     * or removed. An instance to which nothing was added gets an empty map, so lookups never meet
     * a null myMap.
     */
    ExportRendererProviders freeze() {
      Map<String, Map<String, List<ExportRendererProvider<?, ?>>>> map = myMap;
      if (map == null) {
        myMap = Collections.emptyMap();
        return this;
      }
      for (Map.Entry<String, Map<String, List<ExportRendererProvider<?, ?>>>> e1 : map.entrySet()) {
        for (Map.Entry<String, List<ExportRendererProvider<?, ?>>> e2 : e1.getValue().entrySet()) {
          e2.setValue(Collections.unmodifiableList(e2.getValue()));
        }
        e1.setValue(Collections.unmodifiableMap(e1.getValue()));
      }
      myMap = Collections.unmodifiableMap(map);
      return this;
    }
  }

  /**
   * Holds generator descriptors keyed by complete module key. It keeps descriptors rather than
   * loaded modules and checks that the module can be obtained only when resolve is called.
   */
  public static final class StructureGenerators {
    /**
     * The cast to raw List selects the list constructor, whose null branch gives an empty
     * immutable map; a bare null would be ambiguous between the two constructors.
     */
    public static final StructureGenerators EMPTY = new StructureGenerators((List)null);
    private final Map<String, GeneratorDescriptor> myDescriptors;

    /**
     * Wraps the given map in an unmodifiable view without copying it, so later changes the caller
     * makes to that map show through this instance.
     */
    public StructureGenerators(Map<String, GeneratorDescriptor> descriptors) {
      myDescriptors = Collections.unmodifiableMap(descriptors);
    }

    public StructureGenerators(List<GeneratorDescriptor<?>> descriptors) {
      if (descriptors != null && !descriptors.isEmpty()) {
        ImmutableMap.Builder<String, GeneratorDescriptor> builder = ImmutableMap.builder();
        for (GeneratorDescriptor descriptor : descriptors) {
          builder.put(descriptor.getCompleteKey(), descriptor);
        }
        myDescriptors = builder.build();
      } else {
        myDescriptors = ImmutableMap.of();
      }
    }

    /**
     * Fails with UNAVAILABLE_MODULE in two distinct cases: no descriptor under moduleKey, or a
     * descriptor whose module cannot be obtained. The module instance is only checked here, not
     * kept; ResolvedGenerator receives the descriptor with the parameters and the owning structure
     * id.
     */
    @NotNull
    public ResolvedGenerator resolve(String moduleKey, Map<String, Object> parameters, Long owningStructure) throws StructureException {
      GeneratorDescriptor<?> d = myDescriptors.get(moduleKey);
      if (d == null)
        throw StructureErrors.UNAVAILABLE_MODULE.withMessage("Generator module " + moduleKey + " is not found");
      if (Util.getModuleSafe(StructureGenerator.class, d) == null)
        throw StructureErrors.UNAVAILABLE_MODULE.withMessage("Generator module " + moduleKey + " failed to resolve");
      return new ResolvedGenerator(d, parameters, owningStructure);
    }

    public Map<String, GeneratorDescriptor> getDescriptorsMap() {
      return myDescriptors;
    }

    /**
     * Returns a fresh immutable copy of the values, whereas getDescriptorsMap returns the stored
     * map itself.
     */
    public Collection<GeneratorDescriptor> getDescriptors() {
      return ImmutableList.copyOf(myDescriptors.values());
    }

    /**
     * True for any registered descriptor, including one that resolve would reject because its
     * module cannot be obtained.
     */
    public boolean isPresent(String moduleKey) {
      return myDescriptors.containsKey(moduleKey);
    }
  }

  /**
   * Maps complete module keys both to item type instances and to their descriptors. Only
   * descriptors whose module can be obtained are added, and each goes into both maps together, so
   * the two maps always have the same keys. Each instance gets its own version from
   * VersionedExtensionSource, so a rebuilt set never shares a version with the one it replaces.
   */
  public static class StructureItemTypes extends VersionedExtensionSource {
    public static final StructureItemTypes EMPTY = new StructureItemTypes(Collections.emptyList());
    private final ImmutableMap<String, StructureItemType<?>> myTypes;
    private final ImmutableMap<String, ItemTypeDescriptor> myItemTypeDescriptors;

    public StructureItemTypes(List<ItemTypeDescriptor> descriptors) {
      if (descriptors == null || descriptors.isEmpty()) {
        myTypes = ImmutableMap.of();
        myItemTypeDescriptors = ImmutableMap.of();
        return;
      }
      ImmutableMap.Builder<String, StructureItemType<?>> itemTypesBuilder = ImmutableMap.builder();
      ImmutableMap.Builder<String, ItemTypeDescriptor> descriptorsBuilder = ImmutableMap.builder();
      for (ItemTypeDescriptor descriptor : descriptors) {
        StructureItemType itemType = Util.getModuleSafe(StructureItemType.class, descriptor);
        if (itemType != null) {
          itemTypesBuilder.put(descriptor.getCompleteKey(), itemType);
          descriptorsBuilder.put(descriptor.getCompleteKey(), descriptor);
        }
      }
      myTypes = itemTypesBuilder.build();
      myItemTypeDescriptors = descriptorsBuilder.build();
    }

    /**
     * Looks up by item type key; the ItemIdentity overload below reads the key from the identity
     * and returns null for a null identity.
     */
    public StructureItemType<?> getItemType(String itemType) {
      return myTypes.get(itemType);
    }

    public StructureItemType<?> getItemType(ItemIdentity itemId) {
      if (itemId != null) {
        return getItemType(itemId.getItemType());
      }
      return null;
    }

    @Nullable
    public ItemTypeDescriptor getItemTypeDescriptor(@Nullable String itemType) {
      return myItemTypeDescriptors.get(itemType);
    }

    @Nullable
    public ItemTypeDescriptor getItemTypeDescriptor(@Nullable ItemIdentity itemId) {
      if (itemId == null) {
        return null;
      }
      return myItemTypeDescriptors.get(itemId.getItemType());
    }

    /**
     * Returns the stored immutable map itself, not a copy.
     */
    public ImmutableMap<String, StructureItemType<?>> asMap() {
      return myTypes;
    }
  }

  /**
   * Obtains every synchronizer module when built and keeps only those that load, keyed by complete
   * module key; getSynchronizer therefore returns null both for an unknown key and for a module
   * that failed to load.
   */
  public static final class StructureSynchronizers {
    public static final StructureSynchronizers EMPTY = new StructureSynchronizers(null);
    private final Map<String, StructureSynchronizer> mySynchronizers;

    public StructureSynchronizers(List<StructureSynchronizerModuleDescriptor> descriptors) {
      if (descriptors != null && !descriptors.isEmpty()) {
        ImmutableMap.Builder<String, StructureSynchronizer> builder = ImmutableMap.builder();
        for (StructureSynchronizerModuleDescriptor descriptor : descriptors) {
          StructureSynchronizer synchronizer = Util.getModuleSafe(StructureSynchronizer.class, descriptor);
          if (synchronizer != null) {
            builder.put(descriptor.getCompleteKey(), synchronizer);
          }
        }
        mySynchronizers = builder.build();
      } else {
        mySynchronizers = ImmutableMap.of();
      }
    }

    @Nullable
    public StructureSynchronizer getSynchronizer(String moduleKey) {
      return mySynchronizers.get(moduleKey);
    }
  }

  /**
   * Keeps effector descriptors and obtains the Effector from the descriptor on each getEffector
   * call, so getCount counts descriptors, including those whose module would not load, and
   * getDescriptor can return a descriptor for which getEffector returns null.
   */
  public static final class StructureEffectors {
    public static final StructureEffectors EMPTY = new StructureEffectors(null);

    private final Map<String, EffectorDescriptor> myDescriptors;

    public StructureEffectors(List<EffectorDescriptor> descriptors) {
      if (descriptors != null && !descriptors.isEmpty()) {
        ImmutableMap.Builder<String, EffectorDescriptor> effectorDescriptors = ImmutableMap.builder();
        for (EffectorDescriptor descriptor : descriptors) {
          effectorDescriptors.put(descriptor.getCompleteKey(), descriptor);
        }
        myDescriptors = effectorDescriptors.build();
      } else {
        myDescriptors = ImmutableMap.of();
      }
    }

    @Nullable
    public Effector getEffector(String moduleKey) {
      return Util.getModuleSafe(Effector.class, myDescriptors.get(moduleKey));
    }

    public Collection<EffectorDescriptor> getDescriptors() {
      return ImmutableList.copyOf(myDescriptors.values());
    }

    @Nullable
    public EffectorDescriptor getDescriptor(String moduleKey) {
      return myDescriptors.get(moduleKey);
    }

    public int getCount() {
      return myDescriptors.size();
    }
  }

  /**
   * Obtains effect provider modules up front, so getCount counts only providers that loaded,
   * unlike StructureEffectors.getCount.
   */
  public static final class StructureEffectProviders {
    public static final StructureEffectProviders EMPTY = new StructureEffectProviders(null);
    private final Map<String, EffectProvider> myEffectProviders;

    public StructureEffectProviders(List<EffectProviderDescriptor> descriptors) {
      if (descriptors != null && !descriptors.isEmpty()) {
        ImmutableMap.Builder<String, EffectProvider> builder = ImmutableMap.builder();
        for (EffectProviderDescriptor descriptor : descriptors) {
          EffectProvider effectProvider = Util.getModuleSafe(EffectProvider.class, descriptor);
          if (effectProvider != null) {
            builder.put(descriptor.getCompleteKey(), effectProvider);
          }
        }
        myEffectProviders = builder.build();
      } else {
        myEffectProviders = ImmutableMap.of();
      }
    }

    @Nullable
    public EffectProvider getEffectProvider(String moduleKey) {
      return myEffectProviders.get(moduleKey);
    }

    public int getCount() {
      return myEffectProviders.size();
    }
  }

  /**
   * Maps constraint names, not module keys, to constraint instances. Descriptors with an invalid
   * name or a module that cannot be obtained are skipped, and among descriptors sharing a name the
   * one with the lowest order is kept.
   */
  public static final class StructureQueryConstraints extends VersionedExtensionSource {
    public static final StructureQueryConstraints EMPTY = new StructureQueryConstraints(null);
    private final Map<String, StructureQueryConstraint> myConstraintsByName;

    public StructureQueryConstraints(List<StructureQueryConstraintDescriptor> descriptors) {
      if (descriptors != null && !descriptors.isEmpty()) {
        HashMap<String, StructureQueryConstraintDescriptor> descriptorsByName = Util.createHashMapForAdd(descriptors.size());
        for (StructureQueryConstraintDescriptor descriptor : descriptors) {
          String name = descriptor.getName();
          // A non-null result is the reason the name is rejected; it is logged and the descriptor
          // takes no part in conflict resolution.
          String nameProblem = descriptor.validateName();
          if (nameProblem != null) {
            logger.warn("Invalid Structure query constraint descriptor {}: {}", descriptor.getCompleteKey(), nameProblem);
            continue;
          }
          // Module availability is checked before conflict resolution, so a descriptor whose
          // module fails cannot displace a working one with a higher order.
          if (Util.getModuleSafe(StructureQueryConstraint.class, descriptor) != null)
            putDescriptorMaybeOverride(descriptorsByName, name, descriptor);
        }

        // Second pass builds the result from the one surviving descriptor per name; the module is
        // obtained again here, and a null result drops that name.
        ImmutableMap.Builder<String, StructureQueryConstraint> builder = ImmutableMap.builder();
        for (Map.Entry<String, StructureQueryConstraintDescriptor> nameDescriptor : descriptorsByName.entrySet()) {
          StructureQueryConstraintDescriptor descriptor = nameDescriptor.getValue();
          StructureQueryConstraint constraint = Util.getModuleSafe(StructureQueryConstraint.class, descriptor);
          if (constraint != null) {
            builder.put(nameDescriptor.getKey(), constraint);
          }
        }
        myConstraintsByName = builder.build();
      } else {
        myConstraintsByName = Collections.emptyMap();
      }
    }

    /**
     * Keeps the descriptor with the strictly lower order, and on a tie the one already stored
     * stays. Example: stored order 10 and new order 5, the new one replaces it; new order 10 or
     * 20, the stored one stays. Every conflict is logged with winner and loser.
     */
    private static void putDescriptorMaybeOverride(HashMap<String, StructureQueryConstraintDescriptor> descriptors, String name,
      StructureQueryConstraintDescriptor descriptor)
    {
      StructureQueryConstraintDescriptor conflictingDescriptor = descriptors.get(name);
      if (conflictingDescriptor != null) {
        boolean currentWins = descriptor.getOrder() < conflictingDescriptor.getOrder();
        if (currentWins)
          descriptors.put(name, descriptor);
        StructureQueryConstraintDescriptor winner = currentWins ? descriptor : conflictingDescriptor;
        StructureQueryConstraintDescriptor loser = currentWins ? conflictingDescriptor : descriptor;
        logger.warn("Structure query constraint descriptor {} (order {}) overrides descriptor {} (order {})",
          winner.getCompleteKey(), winner.getOrder(), loser.getCompleteKey(), loser.getOrder());
      } else {
        descriptors.put(name, descriptor);
      }
    }

    public Map<String, StructureQueryConstraint> getConstraintsByName() {
      return myConstraintsByName;
    }
  }

  /**
   * Indexes expression functions by function name together with info built from the same
   * descriptor; descriptors whose module cannot be obtained are skipped. When two descriptors
   * declare the same name, the later one in the list replaces both the function and its info, so
   * the two maps stay paired, and the clash is logged with both classes. The descriptor list must
   * not be null; EMPTY passes an empty list.
   */
  public static class StructureExprFunctions implements ExprFunctionProvider {
    public static final StructureExprFunctions EMPTY = new StructureExprFunctions(Collections.emptyList());
    
    private final Map<String, ExprFunction> myFunctions;
    private final Map<String, ExprFunctionInfo> myFunctionInfos;

    public StructureExprFunctions(List<ExprFunctionDescriptor> descriptors) {
      HashMap<String, ExprFunction> functionMap = Util.createHashMapForAdd(descriptors.size());
      HashMap<String, ExprFunctionInfo> infoMap = Util.createHashMapForAdd(descriptors.size());
      for (ExprFunctionDescriptor descriptor : descriptors) {
        String name = descriptor.getFunctionName();
        ExprFunction function = Util.getModuleSafe(ExprFunction.class, descriptor);
        if (function != null) {
          // put returns the function previously stored under this name, which is how a name
          // conflict is detected.
          ExprFunction expunged = functionMap.put(name, function);
          if (expunged != null)
            logger.warn("structure-expr-function conflict for name {} ({}, {})", name, function.getClass(), expunged.getClass());
          infoMap.put(name, new DescriptorBasedExprFunctionInfo(descriptor));
        }
      }
      myFunctions = Collections.unmodifiableMap(functionMap);
      myFunctionInfos = Collections.unmodifiableMap(infoMap);
    }

    @Nullable
    @Override
    public ExprFunction getFunction(String name) {
      return myFunctions.get(name);
    }

    @Nullable
    @Override
    public ExprFunctionInfo getFunctionInfo(String name) {
      return myFunctionInfos.get(name);
    }

    /**
     * Returns a new mutable list on each call, in the unspecified iteration order of the
     * underlying HashMap, so callers may change it without affecting this instance.
     */
    @NotNull
    @Override
    public List<ExprFunctionInfo> getAvailableFunctions() {
      return new ArrayList<>(myFunctionInfos.values());
    }
  }

  /**
   * Built the same way as StructureExprFunctions but keyed by aggregation name: a later descriptor
   * with a duplicate name replaces the earlier aggregation and its info, and the clash is logged
   * with both classes.
   */
  public static class StructureExprAggregations implements ExprAggregationProvider {
    public static final StructureExprAggregations EMPTY = new StructureExprAggregations(Collections.emptyList());

    private final Map<String, ExprAggregation> myExprAggregations;
    private final Map<String, ExprAggregationInfo> myExprAggregationInfos;

    public StructureExprAggregations(List<ExprAggregationDescriptor> descriptors) {
      HashMap<String, ExprAggregation> constructMap = Util.createHashMapForAdd(descriptors.size());
      HashMap<String, ExprAggregationInfo> infoMap = Util.createHashMapForAdd(descriptors.size());
      for (ExprAggregationDescriptor descriptor : descriptors) {
        String name = descriptor.getAggregationName();
        ExprAggregation aggregation = Util.getModuleSafe(ExprAggregation.class, descriptor);
        if (aggregation != null) {
          ExprAggregation expunged = constructMap.put(name, aggregation);
          if (expunged != null)
            logger.warn("structure-expr-aggregation conflict for name {} ({}, {})", name, aggregation.getClass(), expunged.getClass());
          infoMap.put(name, new DescriptorBasedExprAggregationInfo(descriptor));
        }
      }
      myExprAggregations = Collections.unmodifiableMap(constructMap);
      myExprAggregationInfos = Collections.unmodifiableMap(infoMap);
    }

    @Nullable
    @Override
    public ExprAggregation getAggregation(String name) {
      return myExprAggregations.get(name);
    }

    @Nullable
    @Override
    public ExprAggregationInfo getAggregationInfo(String name) {
      return myExprAggregationInfos.get(name);
    }

    /**
     * Like getAvailableFunctions, builds a fresh mutable list on every call.
     */
    @NotNull
    @Override
    public List<ExprAggregationInfo> getAvailableAggregations() {
      return new ArrayList<>(myExprAggregationInfos.values());
    }
  }

  /**
   * Maps each descriptor's key, not its complete key, to a decorator that pairs the loaded
   * integration details with the name of the declaring plugin; descriptors whose module cannot be
   * obtained are filtered out before the map is built. A null or empty list gives an empty map.
   */
  public static class StructureIntegrationDetailsProvider {

    public static final StructureIntegrationDetailsProvider EMPTY =
      new StructureIntegrationDetailsProvider(Collections.emptyList());

    private final Map<String, StructureIntegrationDetailsDecorator> myIntegrationDetails;

    public StructureIntegrationDetailsProvider(List<StructureIntegrationDetailsDescriptor> descriptors) {
      if (CollectionUtils.isEmpty(descriptors)) {
        myIntegrationDetails = Collections.emptyMap();
        return;
      }

      myIntegrationDetails = descriptors.stream()
              .map(descriptor -> Pair.of(descriptor, Util.getModuleSafe(StructureIntegrationDetails.class, descriptor)))
              .filter(p -> p.getRight() != null)
              .collect(Collectors.toMap(p -> p.getLeft().getKey(),
                      p -> new StructureIntegrationDetailsDecorator(p.getRight(), p.getLeft().getPlugin().getName())));
    }

    /**
     * Wraps the stored map in a new unmodifiable view on every call.
     */
    public Map<String, StructureIntegrationDetailsDecorator> get() {
      return Collections.unmodifiableMap(myIntegrationDetails);
    }
  }

  /**
   * Keys backup providers by the key of the declaring plugin, so each plugin contributes at most
   * one provider; if one plugin declares several whose modules load, the last in the list is kept
   * without a warning.
   */
  public static class StructureBackupProviders {
    public static final StructureBackupProviders EMPTY = 
      new StructureBackupProviders(Collections.emptyList());

    private final Map<String, StructureBackupProvider> myProvidersByApp;

    public StructureBackupProviders(List<BackupProviderDescriptor> descriptors) {
      Map<String, StructureBackupProvider> providersByApp = new HashMap<>();
      for (BackupProviderDescriptor descriptor : descriptors) {
        StructureBackupProvider provider = Util.getModuleSafe(StructureBackupProvider.class, descriptor);
        if (provider != null) {
          providersByApp.put(descriptor.getPluginKey(), provider);
        }
      }
      myProvidersByApp = Collections.unmodifiableMap(providersByApp);
    }

    @NotNull
    public Map<String, StructureBackupProvider> getProvidersByApp() {
      return myProvidersByApp;
    }
  }

  /**
   * Gives each instance of StructureItemTypes and StructureQueryConstraints a number from one
   * counter shared by both, starting at 0 and rising in construction order; the EMPTY constants
   * take numbers too when their classes are initialized. Two holders therefore have equal versions
   * only if they are the same instance.
   */
  private static class VersionedExtensionSource {
    private static final AtomicLong VERSION = new AtomicLong(0);
    private final long myVersion;
    public VersionedExtensionSource() {
      myVersion = VERSION.getAndIncrement();
    }
    public long getVersion() {
      return myVersion;
    }
  }

}
