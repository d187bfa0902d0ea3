/*
 * Collects the plugin modules that extend Structure, grouped by descriptor class, and hands out
 * registries built from them. The constructor wraps one ExtensionTracker per kind of extension in
 * an ExtensionsSupplier, which also records the tracker in myTrackers. Each public getter asks its
 * supplier, which asks the tracker for the current value through the PluginAccessor. Plugin module
 * enable and disable events reach checkModule, which notifies every tracker whose descriptor class
 * matches and requests a throttled clear of the Structure caches. Starting and stopping register
 * or unregister the listener and clear all trackers, and while stopped every getter returns the
 * tracker's empty value.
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
import com.almworks.jira.structure.extension.AttributeLoaderProviderDescriptor;
import com.almworks.jira.structure.extension.BackupProviderDescriptor;
import com.almworks.jira.structure.extension.CalendarProviderDescriptor;
import com.almworks.jira.structure.extension.EffectProviderDescriptor;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.extension.ExportRendererProviderDescriptor;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.almworks.jira.structure.extension.ItemTypeDescriptor;
import com.almworks.jira.structure.extension.PerformanceLogProviderDescriptor;
import com.almworks.jira.structure.extension.SQuerySkeletonFactoryDescriptor;
import com.almworks.jira.structure.extension.StructureCoreExtensionDescriptor;
import com.almworks.jira.structure.extension.StructureIntegrationDetailsDecorator;
import com.almworks.jira.structure.extension.StructureIntegrationDetailsDescriptor;
import com.almworks.jira.structure.extension.StructureQueryConstraintDescriptor;
import com.almworks.jira.structure.extension.SynchronizerDescriptorBridge;
import com.almworks.jira.structure.generator.ResolvedGenerator;
import com.almworks.jira.structure.query.SjqlBasicToken;
import com.almworks.jira.structure.expr.DescriptorBasedExprAggregationInfo;
import com.almworks.jira.structure.expr.DescriptorBasedExprFunctionInfo;
import com.almworks.jira.structure.expr.ExprAggregation;
import com.almworks.jira.structure.expr.ExprAggregationInfo;
import com.almworks.jira.structure.expr.ExprAggregationProvider;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionInfo;
import com.almworks.jira.structure.expr.ExprFunctionProvider;
import com.almworks.jira.structure.extension.ExprAggregationDescriptor;
import com.almworks.jira.structure.extension.ExprFunctionDescriptor;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends LifecycleAwareComponent, whose isStopped() gates both event handling and supplier reads;
 * startComponent and stopComponent override its hooks.
 */
public class ExtensionService extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(ExtensionService.class);

  private final PluginAccessor myPluginAccessor;
  private final PluginEventManager myEventManager;
  /**
   * Each supplier is set once in the constructor by register. FactoryBased trackers turn a
   * descriptor list into one of the registry classes below. ModuleList and ModuleMap trackers
   * yield a plain list or map of module objects.
   */
  private final Supplier<List<AttributeLoaderProvider>> myItemAttributeProviders;
  private final Supplier<ExportRendererProviders> myExportRendererProviders;
  private final Supplier<StructureItemTypes> myStructureItemTypes;
  private final Supplier<StructureGenerators> myStructureGenerators;
  private final Supplier<StructureExprFunctions> myExprFunctions;
  private final Supplier<StructureExprAggregations> myExprAggregations;
  private final Supplier<StructureSynchronizers> myStructureSynchronizers;
  private final Supplier<StructureEffectors> myStructureEffectors;
  private final Supplier<StructureEffectProviders> myStructureEffectProviders;
  private final Supplier<Map<String, StructureCoreExtension>> myStructureCoreExtensions;
  private final Supplier<StructureQueryConstraints> myStructureQueryConstraints;
  private final Supplier<List<PerformanceLogProvider>> myPerformanceLogProviders;
  private final Supplier<Map<String, SQuerySkeletonFactory>> mySQuerySkeletonFactories;
  private final Supplier<StructureBackupProviders> myStructureBackupProviders;
  private final Supplier<Map<String, CalendarProvider>> myCalendarProviders;
  private final Supplier<StructureIntegrationDetailsProvider> myIntegrationDetailsProvider;

  /**
   * Filled only by the ExtensionsSupplier constructor, so it holds every tracker created through
   * register. The field initializer runs before the constructor body, so the list exists when the
   * first register call adds to it.
   */
  private final List<ExtensionTracker<?, ?>> myTrackers = new ArrayList<>();

  public ExtensionService(PluginAccessor pluginAccessor, PluginEventManager eventManager) {
    myPluginAccessor = pluginAccessor;
    myEventManager = eventManager;
    // Each tracker pairs two things. One is the descriptor class that checkModule matches events
    // against. The other is how to build its value, here a factory plus the EMPTY value.
    myExportRendererProviders = register(new ExtensionTracker.FactoryBased<>(ExportRendererProviderDescriptor.class,
        ExportRendererProviders.FACTORY, ExportRendererProviders.EMPTY));
    myStructureItemTypes = register(new ExtensionTracker.FactoryBased<>(ItemTypeDescriptor.class,
        StructureItemTypes::new, StructureItemTypes.EMPTY));
    myItemAttributeProviders = register(new ExtensionTracker.ModuleList<>(AttributeLoaderProviderDescriptor.class,
        AttributeLoaderProvider.class));
    // A class literal cannot carry the wildcard type argument, so the raw cast produces the
    // Class<GeneratorDescriptor<?>> that the tracker's generic signature needs.
    Class<GeneratorDescriptor<?>> cls = (Class) GeneratorDescriptor.class;
    myStructureGenerators = register(new ExtensionTracker.FactoryBased<>(cls, StructureGenerators::new, StructureGenerators.EMPTY));
    myExprFunctions = register(new ExtensionTracker.FactoryBased<>(ExprFunctionDescriptor.class,
        StructureExprFunctions::new, StructureExprFunctions.EMPTY));
    myExprAggregations = register(new ExtensionTracker.FactoryBased<>(ExprAggregationDescriptor.class,
        StructureExprAggregations::new, StructureExprAggregations.EMPTY));
    myStructureSynchronizers = register(new ExtensionTracker.FactoryBased<>(SynchronizerDescriptorBridge.class,
      StructureSynchronizers::new, StructureSynchronizers.EMPTY));
    myStructureEffectors = register(new ExtensionTracker.FactoryBased<>(EffectorDescriptor.class,
       StructureEffectors::new, StructureEffectors.EMPTY));
    myStructureEffectProviders = register(new ExtensionTracker.FactoryBased<>(EffectProviderDescriptor.class,
       StructureEffectProviders::new, StructureEffectProviders.EMPTY));
    myStructureCoreExtensions = register(new ExtensionTracker.ModuleMap<>(StructureCoreExtensionDescriptor.class,
        StructureCoreExtension.class));
    myStructureQueryConstraints = register(new ExtensionTracker.FactoryBased<>(StructureQueryConstraintDescriptor.class,
        StructureQueryConstraints::new, StructureQueryConstraints.EMPTY));
    myPerformanceLogProviders = register(new ExtensionTracker.ModuleList<>(PerformanceLogProviderDescriptor.class, PerformanceLogProvider.class));
    mySQuerySkeletonFactories = register(new ExtensionTracker.ModuleMap<>(SQuerySkeletonFactoryDescriptor.class, SQuerySkeletonFactory.class));
    myStructureBackupProviders = register(new ExtensionTracker.FactoryBased<>(BackupProviderDescriptor.class,
        StructureBackupProviders::new, StructureBackupProviders.EMPTY));
    myCalendarProviders = register(new ExtensionTracker.ModuleMap<>(CalendarProviderDescriptor.class, CalendarProvider.class));
    myIntegrationDetailsProvider = register(new ExtensionTracker.FactoryBased<>(StructureIntegrationDetailsDescriptor.class,
        StructureIntegrationDetailsProvider::new, StructureIntegrationDetailsProvider.EMPTY));
  }

  /**
   * Wrapping is what enrolls the tracker, because the ExtensionsSupplier constructor adds it to
   * myTrackers. A tracker created without register would not be cleared on start and stop and
   * would get no change notice from checkModule.
   */
  private <R> Supplier<R> register(ExtensionTracker<?, R> tracker) {
      return new ExtensionsSupplier<>(tracker);
  }

  @Override
  protected void startComponent() {
    // Registering first lets onModuleEnabled and onModuleDisabled receive events. The trackers are
    // then cleared, so nothing built before start is kept, and all Structure caches are dropped.
    myEventManager.register(this);
    clearExtensionTrackers();
    CacheUtil.clearAllStructureCaches();
  }

  @Override
  protected void stopComponent() {
    // After unregistering, no more module events arrive here. Clearing the trackers drops what
    // they had built, and reads made while isStopped() reports true return empty values.
    myEventManager.unregister(this);
    clearExtensionTrackers();
  }

  private void clearExtensionTrackers() {
    for (ExtensionTracker<?, ?> tracker: myTrackers) {
      tracker.clear();
    }
  }

  /**
   * Every getter below only reads its supplier. It returns the tracker's current value, or the
   * tracker's empty value while the component is stopped.
   */
  public List<AttributeLoaderProvider> getItemAttributeProviders() {
    return myItemAttributeProviders.get();
  }

  public ExportRendererProviders getExportRendererProviders() {
    return myExportRendererProviders.get();
  }

  public StructureExprFunctions getExprFunctions() {
    return myExprFunctions.get();
  }

  public StructureExprAggregations getExprAggregations() {
    return myExprAggregations.get();
  }

  public StructureGenerators getStructureGenerators() {
    return myStructureGenerators.get();
  }

  public StructureItemTypes getStructureItemTypes() {
    return myStructureItemTypes.get();
  }

  public Map<String, StructureCoreExtension> getCoreExtensions() {
    return myStructureCoreExtensions.get();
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

  public StructureQueryConstraints getStructureQueryConstraints() {
    return myStructureQueryConstraints.get();
  }

  public List<PerformanceLogProvider> getPerformanceLogProviders() {
    return myPerformanceLogProviders.get();
  }

  public Map<String, SQuerySkeletonFactory> getSQuerySkeletonFactories() {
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
   * Enabling and disabling are handled alike: either event just passes its module descriptor to
   * checkModule.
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
    // Events may carry no descriptor; those change nothing.
    if (descriptor == null) {
      return;
    }
    // Events that arrive while the component is stopped change nothing.
    if (isStopped()) {
      return;
    }
    for (ExtensionTracker<?, ?> tracker: myTrackers) {
      // Matching uses isInstance against each tracker's descriptor class, so a descriptor that
      // fits several trackers notifies each of them. The throttled cache clear is then requested
      // once per match. A descriptor that matches no tracker causes no cache clear.
      if (tracker.getDescriptorClass().isInstance(descriptor)) {
        tracker.onDescriptorChange();

        CacheUtil.clearAllStructureCachesThrottled();
      }
    }
  }


  /**
   * Non-static inner class, so it can reach myTrackers, myPluginAccessor and isStopped() of the
   * enclosing service.
   */
  private class ExtensionsSupplier<R> implements Supplier<R> {
        private final ExtensionTracker<?, R> myTracker;

        public ExtensionsSupplier(ExtensionTracker<?, R> tracker) {
            myTracker = tracker;
            myTrackers.add(tracker);
        }

        @Override
        public R get() {
            // While stopped, the plugin system is not consulted at all and the tracker's empty
            // value is handed back.
            if (isStopped()) {
                return myTracker.emptyValue();
            }
            R result = myTracker.getExtensions(myPluginAccessor);
            // Checked again after the lookup because the component may have stopped while
            // getExtensions ran. In that case the tracker is cleared again so a value built during
            // shutdown is not kept, and the empty value replaces the result.
            if (isStopped()) {
                myTracker.clear();
                return myTracker.emptyValue();
            }
            return result;
        }
    }

    /**
     * Index of export renderer providers by column key and then by export format; a null key at
     * either level stands for all columns or all formats. Instances are created only inside this
     * class: FACTORY adds every descriptor and then freezes, and EMPTY is frozen with nothing
     * added.
     */
    public static final class ExportRendererProviders {
        public static final ExportRendererProviders EMPTY = new ExportRendererProviders().freeze();
        /**
         * Example: D1 has column keys [a, b] and no formats; D2 has no column keys and formats
         * [F]. D1's provider is filed under a/null and b/null, and D2's under null/F.
         */
        public static final Function<List<ExportRendererProviderDescriptor>, ExportRendererProviders> FACTORY =
            descriptors -> {
                ExportRendererProviders result = new ExportRendererProviders();
                descriptors.forEach(result::addProvider);
                return result.freeze();
            };

        /**
         * A one-element list holding null. It replaces an empty key list so the nested loops in
         * addProvider still run once with a null key; HashMap accepts null keys, which is why the
         * index uses HashMaps.
         */
        private static final List<String> ALL = Collections.singletonList(null);

        /**
         * Stays null until the first addProvider call. freeze replaces it with an unmodifiable
         * map, or an empty one if nothing was added, so reads must come after freeze.
         */
        private Map<String, Map<String, List<ExportRendererProvider<?, ?>>>> myMap;

        private ExportRendererProviders() {
        }

        @NotNull
        public synchronized List<ExportRendererProvider<?, ?>> getExportRendererProviders(@Nullable String columnKey, @Nullable String format) {
            Map<String, List<ExportRendererProvider<?, ?>>> m = myMap.get(columnKey);
            if (m != null) {
                List<ExportRendererProvider<?, ?>> l = m.get(format);
                if (l != null) {
                    return l;
                }
            }
            return Collections.emptyList();
        }

        void addProvider(ExportRendererProviderDescriptor descriptor) {
            List<String> columnKeys = descriptor.getColumnKeys();
            if (columnKeys.isEmpty()) {
                columnKeys = ALL;
            }
            List<String> formats = descriptor.getExportFormats();
            if (formats.isEmpty()) {
                formats = ALL;
            }
            // The map is created before the module is resolved, so even a descriptor whose module
            // fails to load leaves a non-null map behind.
            Map<String, Map<String, List<ExportRendererProvider<?, ?>>>> map = myMap;
            if (map == null) {
                myMap = map = new HashMap<>();
            }
            // A descriptor whose module cannot be obtained adds nothing to the index.
            ExportRendererProvider<?, ?> provider = ExtensionUtils.getDescriptorBridgeModuleSafe(ExportRendererProvider.class, (ModuleDescriptorBridge) descriptor);
            if (provider == null) {
                return;
            }
            for (String columnKey : columnKeys) {
                for (String format : formats) {
                    // A null format means all formats and is not checked. A named format that
                    // ExportFormat does not know is skipped with a warning once per column key.
                    // Example: columns [a, b] and formats [F, X] with X unknown file the provider
                    // under a/F and b/F and warn about X twice.
                    if (format != null && ExportFormat.forExternalName(format) == null) {
                        logger.warn(String.format("Unknown exportFormat %s for module %s", format, descriptor.getCompleteKey()));
                        continue;
                    }
                    // computeIfAbsent builds each level on first use. A key repeated in the
                    // descriptor's lists adds the same provider to one list more than once.
                    Map<String, List<ExportRendererProvider<?, ?>>> m = map.computeIfAbsent(columnKey, k -> new HashMap<>());
                    List<ExportRendererProvider<?, ?>> l = m.computeIfAbsent(format, k -> new ArrayList<>());
                    l.add(provider);
                }
            }
        }

        /**
         * Seals the index in place: each provider list and each per-column map is replaced through
         * setValue with an unmodifiable view, then the outer map is wrapped. Returning this lets
         * FACTORY and EMPTY get a frozen instance in one expression.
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
     * Registry of generator descriptors keyed by complete key; the module behind a descriptor is
     * checked only when resolve is called.
     */
    public static final class StructureGenerators {
        /**
         * The raw List cast selects the list constructor, and null there gives an empty map.
         */
        public static final StructureGenerators EMPTY = new StructureGenerators((List) null);
        private final Map<String, GeneratorDescriptor> myDescriptors;

        public StructureGenerators(Map<String, GeneratorDescriptor> descriptors) {
            // Wraps the given map without copying it, so later changes to that map show through
            // this registry.
            myDescriptors = Collections.unmodifiableMap(descriptors);
        }

        @SuppressWarnings("unchecked")
        public StructureGenerators(List<GeneratorDescriptor<?>> descriptors) {
            if (descriptors == null || descriptors.isEmpty()) {
                myDescriptors = ImmutableMap.of();
            } else {
                // ImmutableMap.Builder rejects duplicate keys when build() runs, so two
                // descriptors with the same complete key make construction fail.
                ImmutableMap.Builder<String, GeneratorDescriptor> builder = ImmutableMap.builder();
                for (GeneratorDescriptor descriptor : descriptors) {
                  builder.put(descriptor.getCompleteKey(), descriptor);
                }
                myDescriptors = builder.build();
            }
        }

        @NotNull
        public ResolvedGenerator resolve(String moduleKey, Map<String, Object> parameters, Long owningStructure)
            throws StructureException
        {
            // Two failures raise the same error code with different messages: the key is unknown,
            // or the descriptor exists but its module cannot be obtained. The module is only
            // probed here; ResolvedGenerator receives the descriptor, parameters and owning
            // structure.
            GeneratorDescriptor<?> d = myDescriptors.get(moduleKey);
            if (d == null) {
                throw StructureErrors.UNAVAILABLE_MODULE.withMessage("Generator module " + moduleKey + " is not found");
            }
            if (ExtensionUtils.getDescriptorBridgeModuleSafe(StructureGenerator.class, d) == null) {
                throw StructureErrors.UNAVAILABLE_MODULE.withMessage("Generator module " + moduleKey + " failed to resolve");
            }
            return new ResolvedGenerator(d, parameters, owningStructure);
        }

        /**
         * Returns the internal unmodifiable map itself, while getDescriptors returns a fresh
         * immutable copy of the values.
         */
        public Map<String, GeneratorDescriptor> getDescriptorsMap() {
          return myDescriptors;
        }

        public Collection<GeneratorDescriptor> getDescriptors() {
            return ImmutableList.copyOf(myDescriptors.values());
        }

        /**
         * Presence means only that a descriptor is registered; resolve can still fail on its
         * module.
         */
        public boolean isPresent(String moduleKey) {
          return myDescriptors.containsKey(moduleKey);
        }
    }

    /**
     * Item types keyed by item type string, with the descriptors kept alongside. As a
     * VersionedExtensionSource, each built instance carries its own version number.
     */
    public static class StructureItemTypes extends VersionedExtensionSource {
        public static final StructureItemTypes EMPTY = new StructureItemTypes(Collections.emptyList());

        private final ImmutableMap<String, StructureItemType<?>> myTypes;
        private final ImmutableMap<String, ItemTypeDescriptor> myItemTypeDescriptors;

        public StructureItemTypes(List<ItemTypeDescriptor> descriptors) {
            if (descriptors == null || descriptors.isEmpty()) {
                myTypes = ImmutableMap.of();
                myItemTypeDescriptors = ImmutableMap.of();
            } else {
                final ImmutableMap.Builder<String, StructureItemType<?>> itemTypesBuilder = ImmutableMap.builder();
                final ImmutableMap.Builder<String, ItemTypeDescriptor> descriptorsBuilder = ImmutableMap.builder();
                for (ItemTypeDescriptor descriptor: descriptors) {
                    // A descriptor whose module cannot be obtained is left out of both maps, so
                    // the two maps hold the same keys. Duplicate complete keys make build() fail.
                    final StructureItemType<?> itemType = ExtensionUtils.getDescriptorBridgeModuleSafe(StructureItemType.class, (ModuleDescriptorBridge) descriptor);
                    if (itemType == null) continue;
                    itemTypesBuilder.put(descriptor.getCompleteKey(), itemType);
                    descriptorsBuilder.put(descriptor.getCompleteKey(), descriptor);
                }
                myTypes = itemTypesBuilder.build();
                myItemTypeDescriptors = descriptorsBuilder.build();
            }
        }

      /**
       * Returns null for an unknown type key.
       */
      public StructureItemType<?> getItemType(String itemType) {
            return myTypes.get(itemType);
        }

        /**
         * Null-tolerant form that looks up by the identity's item type string.
         */
        public StructureItemType<?> getItemType(ItemIdentity itemId) {
            if (itemId != null) {
              return getItemType(itemId.getItemType());
            } else {
              return null;
            }
        }

        @Nullable
        public ItemTypeDescriptor getItemTypeDescriptor(@Nullable String itemType) {
            // ImmutableMap.get returns null for a null key, so a null itemType yields null rather
            // than an exception.
            return myItemTypeDescriptors.get(itemType);
        }

        @Nullable
        public ItemTypeDescriptor getItemTypeDescriptor(@Nullable ItemIdentity itemId) {
            if (itemId == null) {
                return null;
            }
            return myItemTypeDescriptors.get(itemId.getItemType());
        }

        public ImmutableMap<String, StructureItemType<?>> asMap() {
        return myTypes;
      }
    }

    /**
     * Synchronizer modules keyed by complete key, resolved once at construction. Descriptors whose
     * module cannot be obtained are left out, so getSynchronizer returns null for them just as for
     * unknown keys.
     */
    public final static class StructureSynchronizers {
      public final static StructureSynchronizers EMPTY = new StructureSynchronizers(((List<SynchronizerDescriptorBridge>)null));

      private final Map<String, StructureSynchronizer> mySynchronizers;

      public StructureSynchronizers(List<SynchronizerDescriptorBridge> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
          mySynchronizers = ImmutableMap.of();
        } else {
          ImmutableMap.Builder<String, StructureSynchronizer> builder = ImmutableMap.builder();
          for (SynchronizerDescriptorBridge descriptor: descriptors) {
            StructureSynchronizer synchronizer = ExtensionUtils.getDescriptorBridgeModuleSafe(StructureSynchronizer.class, (ModuleDescriptorBridge) descriptor);
            if (synchronizer == null) continue;
            builder.put(descriptor.getCompleteKey(), synchronizer);
          }
          mySynchronizers = builder.build();
        }
      }

      @Nullable
      public StructureSynchronizer getSynchronizer(String moduleKey) {
        return mySynchronizers.get(moduleKey);
      }
    }

    /**
     * Like StructureGenerators, keeps descriptors and obtains the Effector module only on each
     * getEffector call. getCount and getDescriptors therefore include descriptors whose module may
     * not load.
     */
    public final static class StructureEffectors {
      public final static StructureEffectors EMPTY = new StructureEffectors(((List<EffectorDescriptor>)null));

      private final Map<String, EffectorDescriptor> myDescriptors;

      public StructureEffectors(List<EffectorDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
          myDescriptors = ImmutableMap.of();
        } else {
        ImmutableMap.Builder<String, EffectorDescriptor> effectorDescriptors = ImmutableMap.builder();
          for (EffectorDescriptor descriptor: descriptors) {
            effectorDescriptors.put(descriptor.getCompleteKey(), descriptor);
          }
          myDescriptors = effectorDescriptors.build();
        }
      }

      @Nullable
      public Effector getEffector(String moduleKey) {
        // Looks up the descriptor by complete key and asks the bridge helper for its Effector on
        // every call.
        return ExtensionUtils.getDescriptorBridgeModuleSafe(Effector.class, myDescriptors.get(moduleKey));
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
     * Effect providers are resolved once here through Util.getModuleSafe, and only those that
     * resolve are kept, so getCount counts only providers that loaded.
     */
    public final static class StructureEffectProviders {
      public final static StructureEffectProviders EMPTY = new StructureEffectProviders(((List<EffectProviderDescriptor>)null));

      private final Map<String, EffectProvider> myEffectProviders;

      public StructureEffectProviders(List<EffectProviderDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
          myEffectProviders = ImmutableMap.of();
        } else {
          ImmutableMap.Builder<String, EffectProvider> builder = ImmutableMap.builder();
          for (EffectProviderDescriptor descriptor: descriptors) {
            EffectProvider effectProvider = Util.getModuleSafe(EffectProvider.class, descriptor);
            if (effectProvider == null) continue;
            builder.put(descriptor.getCompleteKey(), effectProvider);
          }
          myEffectProviders = builder.build();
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
     * Query constraints keyed by their declared name rather than module key. Each name maps to at
     * most one constraint, chosen by order when several descriptors claim it.
     */
    public final static class StructureQueryConstraints extends VersionedExtensionSource {
      public final static StructureQueryConstraints EMPTY = new StructureQueryConstraints((List<StructureQueryConstraintDescriptor>)null);
      /**
       * Whole-string match of one or more ASCII letters, digits or underscores: 'myConstraint_2'
       * passes, while 'my-constraint' and 'my constraint' fail.
       */
      private static final Pattern VALID_DESCRIPTOR_NAME = Pattern.compile("^[a-zA-Z0-9_]+$");

      private final Map<String, StructureQueryConstraint> myConstraintsByName;

      public StructureQueryConstraints(List<StructureQueryConstraintDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
          myConstraintsByName = Collections.emptyMap();
        } else {
          // first we resolve the "winning" descriptor for each name, 1 descriptor per name
          HashMap<String, StructureQueryConstraintDescriptor> descriptorsByName = Util.createHashMapForAdd(descriptors.size());
          // A descriptor is dropped for a bad name or an unloadable module before conflicts are
          // settled, so a broken descriptor never displaces a working one of the same name.
          for (StructureQueryConstraintDescriptor descriptor: descriptors) {
            String name = descriptor.getName();
            String nameProblem = validateDescriptorName(name);
            if (nameProblem != null) {
              logger.warn("Invalid Structure query constraint descriptor {}: {}", descriptor.getCompleteKey(), nameProblem);
              continue;
            }

            StructureQueryConstraint constraint = ExtensionUtils.getDescriptorBridgeModuleSafe(StructureQueryConstraint.class, (ModuleDescriptorBridge) descriptor);
            if (constraint == null) continue;
            putDescriptorMaybeOverride(descriptorsByName, name, descriptor);
          }

          // then we create a StructureQueryConstraint for each name
          ImmutableMap.Builder<String, StructureQueryConstraint> builder = ImmutableMap.builder();
          // Each winner's module is obtained again for the final map. Names are already unique
          // here, so the builder sees no duplicate keys.
          for (Map.Entry<String, StructureQueryConstraintDescriptor> nameDescriptor: descriptorsByName.entrySet()) {
            StructureQueryConstraintDescriptor descriptor = nameDescriptor.getValue();
            StructureQueryConstraint constraint = ExtensionUtils.getDescriptorBridgeModuleSafe(StructureQueryConstraint.class, (ModuleDescriptorBridge) descriptor);
            if (constraint == null) continue;
            builder.put(nameDescriptor.getKey(), constraint);
          }
          myConstraintsByName = builder.build();
        }
      }

      @Nullable
      private String validateDescriptorName(String name) {
        if (StringUtils.isEmpty(name)) {
          return "no name";
        }

        Matcher matcher = VALID_DESCRIPTOR_NAME.matcher(name);
        if (!matcher.matches()) {
          return "name '" + name + "' contains invalid characters; expected: Latin letters (small and caps), numbers or underscore (_).";
        }
        if (SjqlBasicToken.isSjqlKeyword(name)) {
          return "'" + name + "' is an existing S-JQL keyword";
        }

        return null;
      }

      /**
       * If there is a StructureQueryConstraintDescriptor which already maps to 'name' in 'descriptors', then this method decides which
       * descriptor will win (map to name).
       *
       * @param descriptors: the name-descriptor mapping which is being constructed
       * @param name: the name of the constraint
       * @param descriptor: the StructureQueryConstraintDescriptor which is being added to 'descriptors'
       */
      private static void putDescriptorMaybeOverride(
          HashMap<String, StructureQueryConstraintDescriptor> descriptors, String name, StructureQueryConstraintDescriptor descriptor) {

        StructureQueryConstraintDescriptor conflictingDescriptor = descriptors.get(name);
        if (conflictingDescriptor != null) {
          // Descriptor with lower order wins.
          boolean currentWins = descriptor.getOrder() < conflictingDescriptor.getOrder();
          // The comparison is strict, so on a tie the descriptor already mapped stays; among equal
          // orders the one earlier in the list wins. Example: A (order 100), then B (order 50),
          // for one name lets B replace A. Had B order 100, A would stay.
          if (currentWins) {
            // name already maps to a descriptor, so the current one overrides it
            descriptors.put(name, descriptor);
          }
          StructureQueryConstraintDescriptor winner = currentWins ? descriptor : conflictingDescriptor;
          StructureQueryConstraintDescriptor loser = currentWins ? conflictingDescriptor : descriptor;

          // Logged on every conflict, whichever side wins.
          logger.warn("Structure query constraint descriptor {} (order {}) overrides descriptor {} (order {})",
              winner.getCompleteKey(), winner.getOrder(), loser.getCompleteKey(), loser.getOrder());

        } else {
          // nothing is mapped to name yet
          descriptors.put(name, descriptor);
        }
      }

      public Map<String, StructureQueryConstraint> getConstraintsByName() {
        return myConstraintsByName;
      }
    }

    /**
     * Integration details keyed by the descriptor's getKey(), not its complete key. Each is
     * wrapped in a decorator together with the name of the plugin that declares it.
     */
    public static class StructureIntegrationDetailsProvider {
      public static final StructureIntegrationDetailsProvider EMPTY = new StructureIntegrationDetailsProvider(Collections.emptyList());

      private final Map<String, StructureIntegrationDetailsDecorator> myIntegrationDetails;

      public StructureIntegrationDetailsProvider(List<StructureIntegrationDetailsDescriptor> descriptors) {
        // CollectionUtils.isEmpty treats a null list like an empty one.
        if (CollectionUtils.isEmpty(descriptors)) {
          myIntegrationDetails = Collections.emptyMap();
          return;
        }

        // Descriptors whose module cannot be obtained are filtered out. Collectors.toMap throws
        // IllegalStateException if two remaining descriptors share a key.
        myIntegrationDetails = descriptors.stream()
            .map(descriptor -> Pair.of(descriptor, Util.getModuleSafe(StructureIntegrationDetails.class, descriptor)))
            .filter(p -> p.getRight() != null)
            .collect(Collectors.toMap(
                p -> p.getLeft().getKey(),
                p -> new StructureIntegrationDetailsDecorator(p.getRight(), p.getLeft().getPlugin().getName())
            ));
      }

      /**
       * Wraps the stored map in a new unmodifiable view on each call.
       */
      public Map<String, StructureIntegrationDetailsDecorator> get() {
        return Collections.unmodifiableMap(myIntegrationDetails);
      }
    }

    /**
     * Backup providers keyed by the declaring plugin's key, so there is one entry per plugin. If a
     * plugin declares several, HashMap.put lets the later one in the list replace the earlier.
     */
    public static class StructureBackupProviders {
      public static final StructureBackupProviders EMPTY = new StructureBackupProviders(Collections.emptyList());

      private final Map<String, StructureBackupProvider> myProvidersByApp;

      public StructureBackupProviders(List<BackupProviderDescriptor> descriptors) {
        Map<String, StructureBackupProvider> providersByApp = new HashMap<>();
        for (BackupProviderDescriptor descriptor : descriptors) {
          StructureBackupProvider provider = Util.getModuleSafe(StructureBackupProvider.class, descriptor);
          if (provider == null) continue;
          providersByApp.put(descriptor.getPluginKey(), provider);
        }
        myProvidersByApp = Collections.unmodifiableMap(providersByApp);
      }

      @NotNull
      public Map<String, StructureBackupProvider> getProvidersByApp() {
        return myProvidersByApp;
      }
    }

    /**
     * Base for extension values; each instance gets a unique, increasing version number.
     */
    private static class VersionedExtensionSource {
        /**
         * Shared by all subclasses, so StructureItemTypes and StructureQueryConstraints draw from
         * one sequence. getAndIncrement hands out 0, 1, 2 and so on, and each EMPTY instance takes
         * a number at class initialization.
         */
        private static final AtomicLong VERSION = new AtomicLong(0L);
        private final long myVersion;

        public VersionedExtensionSource() {
            myVersion = VERSION.getAndIncrement();
        }

        public long getVersion() {
            return myVersion;
        }
    }

  /**
   * Expression functions keyed by function name, with descriptor-based info kept under the same
   * names for lookup and listing.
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
        // A descriptor whose module cannot be obtained adds neither a function nor an info entry,
        // keeping both maps on the same names.
        if (function != null) {
          // On a duplicate name the later descriptor replaces the earlier in both maps, and a
          // warning names both classes. Example: if two descriptors declare name F, getFunction
          // and getFunctionInfo return the second one's entries.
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

    @NotNull
    @Override
    public List<ExprFunctionInfo> getAvailableFunctions() {
      // Returns a new list each call, so callers may change it. Its order follows the HashMap and
      // is not defined.
      return new ArrayList<>(myFunctionInfos.values());
    }
  }

  /**
   * Aggregations built the same way as StructureExprFunctions: keyed by name, the last duplicate
   * wins with a warning, and modules that fail to load are skipped.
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

    @NotNull
    @Override
    public List<ExprAggregationInfo> getAvailableAggregations() {
      // A fresh copy on each call, in unspecified HashMap order.
      return new ArrayList<>(myExprAggregationInfos.values());
    }
  }
}
