/*
 * Gives attribute loaders everything they read while computing values for a set of requested rows:
 * the current row, item, forest position, children, parent, dependency values and user, locale,
 * time and structure data. A driver first attaches the loader assembly, the forest and the item
 * caches through the initialize methods. Before each loader call it resets the mutable
 * LoadingFrame with one of the prepare methods. Loader reads go through that frame and throw
 * IllegalStateException when the part they need was not set. Trail and expiration outputs collect
 * in the frame, and createItemCacheValue or createForestCacheValue turns them into CachedValue
 * objects. Resolved items are shared across calls in three bounded maps.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.attribute.AttributeErrorInfo;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.AttributeValuesReceiver;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.row.TransientRow;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.IndexedForest;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.jira.structure.forest.gfs.ForestGenerationMeta;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context for the attribute loading process, implementing all attribute loading context interfaces.
 * <p>
 * One context instance is used for loading many attributes. The state of the current loader call is kept in
 * a {@link LoadingFrame}, which the {@code prepare...} methods reset and fill before the loader is called.
 */
public class BulkLoaderContext extends AbstractContext implements
    AttributeLoaderContext, ItemAttributeContext, DerivedAttributeContext, SingleRowAttributeContext,
    AggregateAttributeContext, PropagateAttributeContext, PropagateAttributeContext.Parent,
    ScanningAttributeContext, SystemAttributeLoaderContext, AttributeProviderContext,
    AttributeKeyProvider, AttributeLoaderAssemblyContext,
    LoaderCacheAccessor
{
  private static final Logger logger = LoggerFactory.getLogger(BulkLoaderContext.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Stored in the item caches in place of a null item, so that an item resolved as absent can be
   * told apart from a cache miss, where get returns null; getItemFromCacheUnchecked turns it back
   * into null.
   */
  private static final Object ITEM_NULL_SENTINEL = new Object();
  /**
   * Per-thread set of attribute spec strings whose kind check is still running;
   * isItemAttributeByChecker uses it to detect a checker that asks about the same attribute again
   * while answering.
   */
  private static final ThreadLocal<Set<String>> REENTRANT_ATTRIBUTE_CHECKER_GUARD = ThreadLocal.withInitial(HashSet::new);
  /**
   * Expiration in milliseconds given to time-dependent values that set no expiry of their own; the
   * floor of 1000 turns a configured 200 into 1000.
   */
  private final int myTimeDependentValueRefresh = Math.max(1000, DarkFeatures.getInteger("structure.attribute.timedValueRefresh", 30_000));
  private final boolean myPrevalidationDisabled = DarkFeatures.getBoolean("structure.attribute.prevalidationDisabled");
  private final boolean myLimitedItemAccessDisabled = DarkFeatures.getBoolean("structure.attribute.limitedItemAccessDisabled");
  // dimension fields
  @Nullable
  private final ForestSpec myBaseForestSpec;
  @Nullable
  private final Long myBaseStructureId;

  @NotNull
  private final RowSource myRowSource;
  @NotNull
  private final ItemResolver myResolver;
  /**
   * @see #getRequestedRows
   */
  @NotNull
  private final LongList myRequestedRows;
  /**
   * @see #getReceiver
   */
  @NotNull
  private final AttributeValuesReceiver myReceiver;
  private final boolean myReceiveOutdatedValues;
  private final AttributeProcess myProcess;
  /**
   * @see #getValueCacheManager
   */
  @NotNull
  private final ValueCacheManager myValueCacheManager;
  @NotNull
  private final AttributePerformanceTracker myPerformanceTracker;
  /**
   * Consulted by isItemAttribute only until initializeAttributes has set the loader assembly.
   */
  @Nullable
  private final Predicate<AttributeSpec<?>> myItemAttributeChecker;
  /**
   * Built on first use, because the user, locale and time zone are only needed once an attribute
   * key with those dependencies is requested.
   */
  @NotNull
  private final StrongLazyReference<AttributeDimensionValues> myAttributeDimensionValues;
  /**
   * Stamped into every CachedValue created by createValue.
   */
  private final int myGeneration;
  /**
   * @see #getAttributeKey
   */
  @NotNull
  private final IdentityHashMap<AttributeLoaderInfo<?>, AttributeKey<?>> myInfoToAttributeKey = new IdentityHashMap<>();
  @Nullable
  private AttributeLoaderAssembly myLoaderAssembly;
  @Nullable
  private ItemCacheAccessor myItemCacheAccessor;
  /**
   * @see #getItemCalculation()
   */
  @Nullable
  private ItemBulkCalculation myItemCalculation;
  /**
   * @see #getForestCacheAccessor
   */
  @Nullable
  private ForestCacheAccessor myForestCacheAccessor;
  @Nullable
  private ForestGenerationMeta myForestGenerationMeta;
  /**
   * @see #getRowIndex
   */
  @Nullable
  private StrongLazyReference<LongListHashIndex> myRowIndex;
  /**
   * @see #getItemForest
   */
  @Nullable
  private ItemForest myItemForest;
  /**
   * @see #getChildrenRowIds
   */
  @Nullable
  private IndexedForest myIndexedForest;

  /**
   * Null until initializeForest runs; isForestTitled throws while it is null.
   */
  private Boolean myForestTitled;
  /**
   * @see #getMapping
   */
  @Nullable
  private RowMapper.Mapping myMapping;
  /**
   * Replaced for the duration of getItemValues and restored afterwards, so a nested item
   * calculation cannot overwrite the caller's frame.
   */
  @NotNull
  private LoadingFrame myFrame = new LoadingFrame();
  /**
   * Meaningful only between prepareForProvider and clearAfterProvider; any context dependency read
   * in that window sets it to false.
   */
  private boolean myLoaderCacheable;
  private boolean myCallingProvider;
  private final Set<AttributeContextDependency> myImpliedProviderDependencies = EnumSet.noneOf(AttributeContextDependency.class);
  /**
   * Keeps only the first error reported for each spec, in reporting order.
   */
  private final Map<AttributeSpec<?>, AttributeErrorInfo> myAttributeErrors = new LinkedHashMap<>();
  private final AttributeRowFilter myRowFilter;
  private final int myChunkSize = DarkFeatures.getInteger("structure.attribute.chunkSize", 1000);

  /**
   * Multiplier of {@link #myChunkSize} for the item cache sizes, at most 1000.
   */

  private final int myCacheSizeMultiplier = Math.min(DarkFeatures.getInteger("structure.attribute.cacheSizeMultiplier", 4), 1000);
  /**
   * Insertion-ordered, so once more than one chunk of items is preloaded, the earliest preloaded
   * entries are dropped whether or not they were read.
   */
  private final Map<ItemIdentity, Object> myPreloadedItemCache = createCache(myChunkSize, false);
  private final Map<ItemIdentity, Object> myItemCache;
  private final Map<ItemIdentity, Object> myOptimisticItemCache;

  /**
   * A LinkedHashMap that drops its eldest entry whenever a put takes it past the limit, so its
   * size never exceeds the limit; accessOrder true makes eviction least-recently-used, false makes
   * it first-in-first-out.
   */
  private static <T> Map<ItemIdentity, T> createCache(int limit, boolean accessOrder) {
    return new LinkedHashMap<ItemIdentity, T>(200, 0.7f, accessOrder) {
      @Override
      protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > limit;
      }
    };
  }

  /**
   * Derives the base structure id from the explicit argument, else from the forest spec, else
   * null, and hooks receiver cancellation into the process before the item caches are created.
   */
  BulkLoaderContext(
    @Nullable ForestSpec baseForestSpec,
    @Nullable Long baseStructureId,
    @NotNull RowSource rowSource,
    @NotNull ItemResolver resolver,
    @NotNull LongList requestedRows,
    @NotNull AttributeValuesReceiver receiver, boolean receiveOutdatedValues,
    @NotNull ValueCacheManager valueCacheManager,
    @NotNull AttributePerformanceTracker performanceTracker,
    @Nullable AttributeRowFilter rowFilter,
    int generation, AttributeProcess process,
    @Nullable Predicate<AttributeSpec<?>> itemAttributeChecker)
  {
    // Both ids may be given only if they agree.
    assert baseForestSpec == null || baseStructureId == null || Objects.equals(baseForestSpec.getStructureId(), baseStructureId);
    myBaseForestSpec = baseForestSpec;
    if (baseStructureId != null) {
      myBaseStructureId = baseStructureId;
    } else if (baseForestSpec != null) {
      myBaseStructureId = baseForestSpec.getStructureId();
    } else {
      myBaseStructureId = null;
    }
    myRowSource = rowSource;
    myResolver = resolver;
    myRequestedRows = requestedRows;
    myReceiver = receiver;
    myReceiveOutdatedValues = receiveOutdatedValues;
    myValueCacheManager = valueCacheManager;
    myPerformanceTracker = performanceTracker;
    myItemAttributeChecker = itemAttributeChecker;
    myAttributeDimensionValues = StrongLazyReference.create(this::createAttributeDimensionValues);
    myGeneration = generation;
    myProcess = process;
    myRowFilter = rowFilter;
    // Uses super.getUser because the overridden getUser would call checkContextDependency, and
    // that throws here since no loader info is set in the frame yet.
    assert process == AttributeProcess.DUMMY_PROCESS || process.getDimension().equals(AttributeProcessDimension.forUserAndForest(super.getUser(), getBaseForestSpec())) : process;
    // The check runs on every process cancellation check; a cancelled receiver raises
    // CancelledAttributeLoadingException, which rethrow passes out of the lambda unwrapped even
    // though it is checked.
    process.attachCancellationCheck(() -> {
      try {
        contextBasedCheckCancelled(receiver);
      } catch (Throwable t) {
        throw rethrow(t);
      }
    });
    myItemCache = createCache(myChunkSize * myCacheSizeMultiplier, true);
    myOptimisticItemCache = createCache(myChunkSize * myCacheSizeMultiplier, true);
  }

  /**
   * Passes no row filter, so checkNewRowsVisibility, filteredColumn and the sensitive-dependency
   * path must not be used with this constructor.
   */
  BulkLoaderContext(
    @Nullable ForestSpec baseForestSpec,
    @NotNull RowSource rowSource,
    @NotNull ItemResolver resolver,
    @NotNull LongList requestedRows,
    @NotNull AttributeValuesReceiver receiver,
    boolean receiveOutdatedValues,
    @NotNull ValueCacheManager valueCacheManager,
    @NotNull AttributePerformanceTracker performanceTracker,
    int generation, AttributeProcess process,
    Predicate<AttributeSpec<?>> itemAttributeChecker)
  {
    this(baseForestSpec, null, rowSource, resolver, requestedRows, receiver, receiveOutdatedValues, valueCacheManager, performanceTracker, null, generation, process, itemAttributeChecker);
  }

  /**
   * Also passes no row filter; the structure id comes only from the argument.
   */
  BulkLoaderContext(
    @Nullable Long baseStructureId,
    @NotNull RowSource rowSource,
    @NotNull ItemResolver resolver,
    @NotNull LongList requestedRows,
    @NotNull AttributeValuesReceiver receiver, boolean receiveOutdatedValues,
    @NotNull ValueCacheManager valueCacheManager,
    @NotNull AttributePerformanceTracker performanceTracker,
    int generation, AttributeProcess process,
    Predicate<AttributeSpec<?>> itemAttributeChecker)
  {
    this(null, baseStructureId, rowSource, resolver, requestedRows, receiver, receiveOutdatedValues, valueCacheManager, performanceTracker, null, generation, process, itemAttributeChecker);
  }

  @NotNull
  private AttributeDimensionValues createAttributeDimensionValues() {
    String userKey = null;
    Long structureId = null;
    ApplicationUser user = super.getUser();
    if (user != null) {
      userKey = user.getKey();
    }
    String localeId = super.getLocale().toLanguageTag();
    String timezoneId = super.getTimeZone().getID();
    if (myBaseForestSpec != null) {
      structureId = myBaseForestSpec.getStructureId();
    } else if (myBaseStructureId != null) {
      structureId = myBaseStructureId;
    }
    return new AttributeDimensionValues(userKey, localeId, timezoneId, structureId);
  }

  @NotNull
  public LongList getRequestedRows() {
    return myRequestedRows;
  }

  @NotNull
  public RowSource getRowSource() {
    return myRowSource;
  }

  @NotNull
  public AttributeValuesReceiver getReceiver() {
    return myReceiver;
  }

  @NotNull
  public ValueCacheManager getValueCacheManager() {
    return myValueCacheManager;
  }

  /**
   * Must run before getLoaderAssembly or getDependencyAttributeValue is used; before that,
   * isItemAttribute falls back to the checker.
   */
  void initializeAttributes(@NotNull AttributeLoaderAssembly loaderAssembly) {
    myLoaderAssembly = loaderAssembly;
  }

  @NotNull
  public AttributeLoaderAssembly getLoaderAssembly() {
    AttributeLoaderAssembly loaderAssembly = myLoaderAssembly;
    assert loaderAssembly != null : this;
    return loaderAssembly;
  }

  /**
   * A null attribute is never an item attribute.
   */
  public boolean isItemAttribute(@Nullable AttributeSpec<?> attribute) {
    if (attribute == null) return false;
    AttributeLoaderAssembly loaderAssembly = myLoaderAssembly;
    if (loaderAssembly != null) {
      return loaderAssembly.isAttributeStoredInItemCache(attribute);
    } else {
      return isItemAttributeByChecker(attribute);
    }
  }

  /**
   * Detects recursion by the spec's string form: a second check of the same attribute on the same
   * thread, while the first is still running, throws IllegalArgumentException; the finally block
   * removes the entry even when the checker throws and drops the thread's set once it is empty.
   */
  private boolean isItemAttributeByChecker(@NotNull AttributeSpec<?> attribute) {
    if (myItemAttributeChecker == null) return false;
    Set<String> attributesBeingChecked = REENTRANT_ATTRIBUTE_CHECKER_GUARD.get();
    String specString = attribute.toString();
    if (!attributesBeingChecked.add(specString)) {
      throw new IllegalArgumentException("recursive attribute kind check: " + attribute);
    }
    try {
      return myItemAttributeChecker.test(attribute);
    } finally {
      attributesBeingChecked.remove(specString);
      if (attributesBeingChecked.isEmpty()) {
        REENTRANT_ATTRIBUTE_CHECKER_GUARD.remove();
      }
    }
  }

  /**
   * Checks cancellation before attaching anything; a null accessor is accepted and leaves the
   * meta, row index content and indexed forest null, so getRowIndex and getIndexedForest then fail
   * their assertions.
   */
  void initializeForest(ForestCacheAccessor accessor, ItemForest itemForest, RowMapper.Mapping mapping) throws AttributeProcessException {
    checkCancelled();
    myForestCacheAccessor = accessor;
    myForestGenerationMeta = accessor == null ? null : accessor.getForestGenerationMeta();
    // The hash index over all forest rows is built only on the first getRowIndex call.
    myRowIndex = StrongLazyReference.create(() -> accessor == null ? null : new LongListHashIndex(accessor.getForest().getRows()));
    myItemForest = itemForest;
    myIndexedForest = accessor == null ? null : new SuperRootSupportingIndexedForest(accessor.getForest());
    myMapping = mapping;
    // Runs last because it reads myItemForest, which is assigned just above.
    initializeForestTitled();
  }

  /**
   * A titled base spec decides directly; otherwise the forest is titled only if it is non-empty
   * and its first row has semantics 1, and with no item forest at all it is untitled.
   */
  private void initializeForestTitled() {
    boolean hasTitle = false;
    if (myBaseForestSpec != null && myBaseForestSpec.hasTitle()) {
      hasTitle = true;
    } else {
      ItemForest itemForest = myItemForest;
      if (itemForest != null) {
        Forest forest = itemForest.getForest();
        // semantics 1 marks a title row
        hasTitle = !forest.isEmpty() && itemForest.getRow(forest.getRow(0)).getSemantics() == 1L;
      }
    }
    myForestTitled = hasTitle;
  }

  @NotNull
  public ForestCacheAccessor getForestCacheAccessor() {
    ForestCacheAccessor forestCacheAccessor = myForestCacheAccessor;
    assert forestCacheAccessor != null : this;
    return forestCacheAccessor;
  }

  @Nullable
  @Override
  public ForestGenerationMeta getForestGenerationMeta() {
    return myForestGenerationMeta;
  }

  @NotNull
  @Override
  public ForestValidationMeta getValidationMeta() {
    return getForestCacheAccessor().getValidationMeta();
  }

  @Nullable
  @Override
  public ForestSpec getBaseForestSpec() {
    return myBaseForestSpec;
  }

  @NotNull
  public AttributePerformanceTracker getPerformanceTracker() {
    return myPerformanceTracker;
  }

  @NotNull
  public <T> CachedValueColumn<Long, T> getForestValueCache(AttributeLoaderInfo<T> loaderInfo) throws AttributeProcessException {
    return getForestCacheAccessor().getAttributeValueCache(loaderInfo);
  }

  @NotNull
  public ItemForest getItemForest() {
    ItemForest itemForest = myItemForest;
    assert itemForest != null : this;
    return itemForest;
  }

  @NotNull
  public RowMapper.Mapping getMapping() {
    RowMapper.Mapping mapping = myMapping;
    assert mapping != null : this;
    return mapping;
  }

  public void initializeItemCalculation(ItemCacheAccessor itemAccessor, ItemBulkCalculation itemCalculation) {
    myItemCacheAccessor = itemAccessor;
    myItemCalculation = itemCalculation;
  }

  @NotNull
  public ItemCacheAccessor getItemCacheAccessor() {
    ItemCacheAccessor itemCacheAccessor = myItemCacheAccessor;
    assert itemCacheAccessor != null : this;
    return itemCacheAccessor;
  }

  @NotNull
  public <T> CachedValueColumn<ItemIdentity, T> getItemValueCache(AttributeLoaderInfo<T> loaderInfo) throws AttributeProcessException {
    return getItemCacheAccessor().getAttributeValueCache(loaderInfo);
  }

  @NotNull
  public ItemBulkCalculation getItemCalculation() {
    ItemBulkCalculation itemCalculation = myItemCalculation;
    assert itemCalculation != null : this;
    return itemCalculation;
  }

  public int getGeneration() {
    return myGeneration;
  }

  /**
   * Asserts both that the forest was initialized and that it had an accessor, since the lazy index
   * yields null without one.
   */
  @NotNull
  public LongListHashIndex getRowIndex() {
    StrongLazyReference<LongListHashIndex> rowIndex = myRowIndex;
    assert rowIndex != null : this;
    LongListHashIndex index = rowIndex.get();
    assert index != null : this;
    return index;
  }

  @NotNull
  IndexedForest getIndexedForest() {
    IndexedForest indexedForest = myIndexedForest;
    assert indexedForest != null : this;
    return indexedForest;
  }

  public boolean isReceiveOutdatedValues() {
    return myReceiveOutdatedValues;
  }

  /**
   * Serves row-based loaders, and derived loaders even when they are item-cached; the whole frame
   * is cleared before the row, its index and the row's item id are set.
   */
  public void prepareRow(@NotNull AttributeLoaderInfo<?> loaderInfo, @NotNull StructureRow row, int forestIndex) {
    if (loaderInfo.isStoredInItemCache() && !(loaderInfo.getLoader() instanceof DerivedAttributeLoader))
      throw new IllegalStateException("wrong call, calling wrong loader with prepareRow: " + loaderInfo);
    clear();
    setInfoRowItemIndexForCurrentFrame(loaderInfo, row, forestIndex);
  }

  /**
   * The frame's item id is always taken from the row here, so item reads match the row.
   */
  private void setInfoRowItemIndexForCurrentFrame(@NotNull AttributeLoaderInfo<?> loaderInfo, @NotNull StructureRow row, int forestIndex) {
    setRowAndIndex(row, forestIndex);
    myFrame.loaderInfo = loaderInfo;
    myFrame.itemId = row.getItemId();
  }

  /**
   * Wraps the parent in an Optional so that a null field means no propagate is in progress, while
   * an empty Optional means the parent is the top level; getParent and getChildrenRowIds rely on
   * that difference.
   */
  public void preparePropagateParent(@NotNull AttributeLoaderInfo<?> loaderInfo, @Nullable StructureRow parentRow) {
    if (!(loaderInfo.getLoader() instanceof PropagateAttributeLoader))
      throw new IllegalStateException("wrong call, calling wrong loader with preparePropagateParent: " + loaderInfo);
    clear();
    myFrame.loaderInfo = loaderInfo;
    myFrame.parentRow = Optional.ofNullable(parentRow);
  }

  /**
   * The parent setup must come first because it clears the frame; doing it after setting the row
   * would wipe the row. The parent's expiration seeds the timeout, so the child's value expires no
   * later than the parent's.
   */
  public void preparePropagateRow(@NotNull AttributeLoaderInfo<?> loaderInfo, @Nullable StructureRow parentRow, long parentExpiration,
    @NotNull StructureRow row, int forestIndex, int childIndex)
  {
    preparePropagateParent(loaderInfo, parentRow);
    setInfoRowItemIndexForCurrentFrame(loaderInfo, row, forestIndex);
    myFrame.childIndex = childIndex;
    updateCurrentValueTimeout(parentExpiration);
  }

  /**
   * Sets no row, so getRow throws and item dependencies are found through this item id alone.
   */
  public void prepareItemForItemCalculation(@NotNull AttributeLoaderInfo<?> loaderInfo, @NotNull ItemIdentity item) {
    if (!loaderInfo.isStoredInItemCache())
      throw new IllegalStateException("wrong call, calling non-item loader with prepareItem: " + loaderInfo);
    clear();
    myFrame.loaderInfo = loaderInfo;
    myFrame.itemId = item;
  }

  /**
   * The reverse of prepareItemForItemCalculation: item-cached loaders are rejected here.
   */
  public void prepareItemForForestCalculation(@NotNull AttributeLoaderInfo<?> loaderInfo, @NotNull StructureRow row, int forestIndex) {
    if (loaderInfo.isStoredInItemCache())
      throw new IllegalStateException("wrong call, calling item cache-based loader with prepareItemForForestCalculation: " + loaderInfo);
    clear();
    setInfoRowItemIndexForCurrentFrame(loaderInfo, row, forestIndex);
  }

  /**
   * A negative index is stored as null, so getForestIndex computes it from the row id when needed.
   */
  private void setRowAndIndex(@NotNull StructureRow row, int forestIndex) {
    myFrame.row = row;
    myFrame.forestIndex = forestIndex >= 0 ? forestIndex : null;
  }

  /**
   * Sets only the loader, for calls that need neither row nor item.
   */
  public void prepareLoaderInfo(@NotNull AttributeLoaderInfo<?> loaderInfo) {
    clear();
    myFrame.loaderInfo = loaderInfo;
  }

  /**
   * Resets every per-call field, including trail and timeout, but leaves the provider flags,
   * caches and recorded errors untouched.
   */
  public void clear() {
    clearRow();
    myFrame.parentRow = null;
    myFrame.itemId = null;
    myFrame.itemLoaded = false;
    myFrame.item = null;
    myFrame.loaderInfo = null;
    clearLoaderOutValues();
  }

  public void clearRow() {
    myFrame.row = null;
    myFrame.forestIndex = null;
    myFrame.childrenRowIds = null;
    myFrame.childIndex = null;
  }

  public void clearLoaderOutValues() {
    myFrame.currentValueTrail = null;
    clearCurrentValueTimeout();
  }

  public void clearCurrentValueTimeout() {
    myFrame.currentValueTimeout = 0;
  }

  @Override
  public String toString() {
    return "AttributeContext:" + myFrame;
  }

  @Override
  @Nullable
  public ApplicationUser getUser() {
    checkContextDependency(AttributeContextDependency.USER);
    return super.getUser();
  }

  @Override
  @NotNull
  public I18nHelper getI18nHelper() {
    checkContextDependency(AttributeContextDependency.USER_LOCALE);
    return super.getI18nHelper();
  }

  @Override
  @NotNull
  public Locale getLocale() {
    checkContextDependency(AttributeContextDependency.USER_LOCALE);
    return super.getLocale();
  }

  @Override
  @NotNull
  public TimeZone getTimeZone() {
    checkContextDependency(AttributeContextDependency.USER_TIMEZONE);
    return super.getTimeZone();
  }

  @Override
  public long getLoadTimeMillis() {
    checkContextDependency(AttributeContextDependency.CURRENT_TIME);
    return super.getLoadTimeMillis();
  }

  @Override
  public long getLoadTimeNanos() {
    checkContextDependency(AttributeContextDependency.CURRENT_TIME);
    return super.getLoadTimeNanos();
  }

  /**
   * In provider mode every context read makes the loader uncacheable and records the dependency
   * instead of rejecting it; otherwise the current loader's info checks the dependency, and a
   * frame without loader info throws IllegalStateException.
   */
  private void checkContextDependency(@NotNull AttributeContextDependency dependency) {
    if (myCallingProvider) {
      mustNotCacheLoader();
      myImpliedProviderDependencies.add(dependency);
    } else {
      requireLoaderInfo().checkContextDependency(dependency);
    }
  }

  /**
   * Computed once per info object; the dimension part is derived from the info's declared context
   * dependencies.
   */
  @SuppressWarnings("unchecked")
  @NotNull
  @Override
  public <T> AttributeKey<T> getAttributeKey(AttributeLoaderInfo<T> info) {
    AttributeKey<?> attributeKey = myInfoToAttributeKey.computeIfAbsent(info, key -> new AttributeKey<>(key.getSpec(), getDimension(key.getContextDependencies())));
    return (AttributeKey<T>) attributeKey;
  }

  /**
   * Returns null when there are no dependencies or when none of them yields a value. With USER,
   * only the user key is taken and locale and time zone are skipped. For example, dependencies
   * USER_LOCALE and STRUCTURE with locale "en-US" and structure 5 give a dimension of (null,
   * "en-US", null, 5), while USER alone with an anonymous user gives null.
   */
  @Nullable
  private AttributeDimension getDimension(Set<AttributeContextDependency> contextDependencies) {
    boolean anyDependency = contextDependencies.isEmpty();
    if (!anyDependency) {
      String userKey = null;
      String localeId = null;
      String timezoneId = null;
      Long structureId = null;
      AttributeDimensionValues dimValues = myAttributeDimensionValues.get();
      if (contextDependencies.contains(AttributeContextDependency.USER)) {
        userKey = dimValues.userKey;
      } else {
        if (contextDependencies.contains(AttributeContextDependency.USER_LOCALE)) {
          localeId = dimValues.localeId;
        }
        if (contextDependencies.contains(AttributeContextDependency.USER_TIMEZONE)) {
          timezoneId = dimValues.timezoneId;
        }
      }
      if (contextDependencies.contains(AttributeContextDependency.STRUCTURE)) {
        structureId = dimValues.structureId;
      }
      anyDependency = userKey != null || localeId != null || timezoneId != null || structureId != null;
      if (anyDependency) {
        return new AttributeDimension(userKey, localeId, timezoneId, structureId);
      }
    }
    return null;
  }

  @NotNull
  private AttributeLoaderInfo<?> requireLoaderInfo() {
    if (myFrame.loaderInfo == null)
      throw new IllegalStateException("current loader is not set");
    return myFrame.loaderInfo;
  }

  @Override
  @NotNull
  public StructureRow getRow() {
    if (myFrame.row == null)
      throw new IllegalStateException("row is not set");
    return myFrame.row;
  }

  /**
   * Computed on first use and cached in the frame; row id -1 maps to index -1, the virtual top
   * row, and only a lookup result below -1 is rejected.
   */
  private int getForestIndex() {
    if (myFrame.forestIndex == null) {
      long rowId = getRow().getRowId();
      int index;
      if (rowId == -1L) {
        index = -1;
      } else {
        index = getRowIndex().indexOf(rowId);
        if (index < -1)
          throw new IllegalStateException("row is not found in forest");
      }
      myFrame.forestIndex = index;
    }
    return myFrame.forestIndex;
  }

  @Override
  @NotNull
  public ItemIdentity getItemId() {
    if (myFrame.itemId == null)
      throw new IllegalStateException("item is not set");
    return myFrame.itemId;
  }

  /**
   * Resolves at most once per frame: the finally block marks the item as loaded even if resolution
   * throws, so a failed lookup is not repeated for the same call. A wrong class or an absent item
   * gives null.
   */
  @Nullable
  @Override
  public <I> I getItem(@NotNull Class<I> itemClass) {
    ItemIdentity itemId = getItemId();
    if (!myFrame.itemLoaded) {
      try {
        myFrame.item = getItemFromCacheUnchecked(itemId);
      } finally {
        myFrame.itemLoaded = true;
      }
    }
    return itemClass.isInstance(myFrame.item) ? itemClass.cast(myFrame.item) : null;
  }

  /**
   * Resolves in one batch only the ids that are suitable for caching and not cached yet; absent
   * items are stored as the null sentinel. The preloaded map holds one chunk, so preloading more
   * than a chunk evicts the earliest entries.
   */
  public void bulkPreloadItems(@NotNull Collection<ItemIdentity> itemIdentities) {
    if (itemIdentities.isEmpty()) return;
    Set<ItemIdentity> uncached = itemIdentities.stream().filter(id -> LoaderCacheAccessor.isSuitableForCaching(id) && !isCached0(id)).collect(Collectors.toSet());
    if (!uncached.isEmpty()) {
      myResolver.resolveItemsUnchecked(uncached, (itemId, item) -> {
        if (item == null)
          item = ITEM_NULL_SENTINEL;
        myPreloadedItemCache.put(itemId, item);
      });
    }
  }

  @Nullable
  @Override
  public <I> I getItemFromCache(@NotNull ItemIdentity itemId, @NotNull Class<I> itemClass) {
    Object item = getItemFromCacheUnchecked(itemId);
    return itemClass.isInstance(item) ? itemClass.cast(item) : null;
  }

  /**
   * Ids unsuitable for caching always go straight to the resolver. Others are looked up in the
   * preloaded, then optimistic, then regular cache; a miss resolves the item and stores it, or the
   * sentinel, in the regular LRU cache, so an absent item is not resolved again while it stays
   * cached.
   */
  @Nullable
  @Override
  public Object getItemFromCacheUnchecked(@NotNull ItemIdentity itemId) {
    if (!LoaderCacheAccessor.isSuitableForCaching(itemId)) {
      return myResolver.resolveUnchecked(itemId);
    }
    Object item = myPreloadedItemCache.get(itemId);
    if (item == null) {
      item = myOptimisticItemCache.get(itemId);
    }
    if (item == null) {
      item = myItemCache.get(itemId);
    }
    if (item == null) {
      item = myResolver.resolveUnchecked(itemId);
      if (item == null) {
        item = ITEM_NULL_SENTINEL;
      }
      myItemCache.put(itemId, item);
    }
    return item == ITEM_NULL_SENTINEL ? null : item;
  }

  /**
   * Never overwrites: the value is stored only when no cache holds the id yet.
   */
  @Override
  public void putItemToCacheUnchecked(@NotNull ItemIdentity itemId, @Nullable Object value) {
    if (LoaderCacheAccessor.isSuitableForCaching(itemId) && !isCached0(itemId)) {
      myOptimisticItemCache.put(itemId, value == null ? ITEM_NULL_SENTINEL : value);
    }
  }

  @Override
  public boolean isCachedItem(@NotNull ItemIdentity itemId) {
    return LoaderCacheAccessor.isSuitableForCaching(itemId) && isCached0(itemId);
  }

  private boolean isCached0(@NotNull ItemIdentity itemId) {
    return myPreloadedItemCache.containsKey(itemId)
      || myItemCache.containsKey(itemId)
      || myOptimisticItemCache.containsKey(itemId);
  }

  /**
   * The dependency must be declared as direct, or IllegalArgumentException is thrown. A sensitive
   * multi-row loader on an invisible row gets an inaccessible value. Item dependencies use the
   * frame's item or, failing that, the row's item, and the virtual row -1 gives undefined. Row
   * dependencies need a row. The dependency's expiration narrows this value's timeout.
   */
  @Override
  @NotNull
  public <V> AttributeValue<V> getDependencyAttributeValue(@NotNull AttributeSpec<V> dependency) {
    AttributeLoaderInfo<?> loaderInfo = requireLoaderInfo();
    if (!loaderInfo.hasDirectDependency(dependency))
      throw new IllegalArgumentException("dependency " + dependency + " was not declared by the loader of " + loaderInfo.getSpec());
    AttributeLoaderInfo<V> dependencyLoaderInfo = getLoaderAssembly().getLoaderInfo(dependency);
    if (isDependencyInaccessible(loaderInfo)) {
      return AttributeValue.inaccessible();
    }
    CachedValue<V> value;
    if (isItemAttribute(dependency)) {
      ItemIdentity itemId = myFrame.itemId;
      if (itemId == null) {
        StructureRow row = getRow();
        if (row.getRowId() == -1L)
          return AttributeValue.undefined();
        itemId = row.getItemId();
      }
      //noinspection unchecked
      value = getItemCacheAccessor().unsafeGetCachedValue(getAttributeKey(dependencyLoaderInfo), itemId);
    } else {
      if (myFrame.row == null) {
        throw new IllegalArgumentException("item attribute " + loaderInfo.getSpec() + " cannot depend on a row attribute " + dependency);
      }
      //noinspection unchecked
      value = getForestCacheAccessor().unsafeGetCachedValue(getAttributeKey(dependencyLoaderInfo), getRow().getRowId());
    }
    inferTimeout(value);
    return AttributeImplUtil.safeAttributeValue(value == null ? null : value.getValue());
  }

  /**
   * Short-circuit order matters: getRow, which throws without a row, is reached only for sensitive
   * multi-row loaders.
   */
  private boolean isDependencyInaccessible(@NotNull AttributeLoaderInfo<?> loaderInfo) {
    return loaderInfo.isSensitive()
      && AttributeImplUtil.isMultiRowLoader(loaderInfo.getLoader())
      && isRowInvisible(getRow().getRowId());
  }

  void checkNewRowsVisibility(@NotNull LongSet rows) {
    assert myRowFilter != null : this;
    myRowFilter.checkNewRowsVisibility(rows);
  }

  <T> ValueColumn<Long, T> filteredColumn(@NotNull ValueColumn<Long, T> allLoadedColumns) {
    // The returned column yields values only for non-null rows the filter reports as requested and
    // visible; any other row gives null.
    assert myRowFilter != null : this;
    return row -> {
      if (row != null && myRowFilter.isRowRequestedAndVisible(row)) {
        return allLoadedColumns.getValue(row);
      } else {
        return null;
      }
    };
  }

  private boolean isRowInvisible(long rowId) {
    assert myRowFilter != null : this;
    return myRowFilter.isInvisible(rowId);
  }

  /**
   * A lazy view: the child ids are fixed when it is created, but each get fetches the row from the
   * row source again and wraps it in a blocking row when the loader may not access items.
   */
  @Override
  @NotNull
  public List<StructureRow> getChildren() {
    final LongList childrenRowIds = getChildrenRowIds();
    boolean itemAllowed = requireLoaderInfo().isItemAccessAllowed();
    return new AbstractList<StructureRow>() {
      @Override
      public StructureRow get(int index) {
        StructureRow row = myRowSource.getRow(childrenRowIds.get(index));
        return itemAllowed ? row : getItemBlockingRow(row);
      }

      @Override
      public int size() {
        return childrenRowIds.size();
      }
    };
  }

  public boolean isForestTitled() {
    if (myForestTitled == null)
      throw new IllegalStateException("ForestTitle is not initialize");
    return myForestTitled;
  }

  public int getDepth() {
    return getDepthIgnoringTitle(getForestIndex());
  }

  /**
   * In a titled forest every non-negative depth is lowered by one, so a row directly under the
   * title reports depth 0; the negative depth of the virtual top row is left as is.
   */
  private int getDepthIgnoringTitle(int index) {
    int depth = getIndexedForest().depth(index);
    if (myForestTitled && depth >= 0) depth--;
    return depth;
  }

  /**
   * Returns null for the first row or the virtual top row, and also when the preceding row cannot
   * be built.
   */
  public StructureRow getPrecedingRow() {
    int index = getForestIndex();
    if (index <= 0) return null;
    long precedingRowId = getIndexedForest().row(index - 1);
    return createRow(precedingRowId, requireLoaderInfo());
  }

  public int getPrecedingRowDepth() {
    int index = getForestIndex();
    if (index <= 0) return -1;
    return getDepthIgnoringTitle(index - 1);
  }

  /**
   * During a propagate the parent's row id is used, with an empty parent meaning 0; otherwise the
   * current row's id is used. Id 0 maps to index -1, so the top-level rows are returned. The
   * result is cached in the frame.
   */
  public LongList getChildrenRowIds() {
    if (myFrame.childrenRowIds == null) {
      long rowId;
      Optional<StructureRow> parentRow = myFrame.parentRow;
      if (parentRow != null) {
        rowId = parentRow
                .map(StructureRow::getRowId)
                .orElse(0L);
      } else {
        rowId = getRow().getRowId();
      }
      IndexedForest forest = getIndexedForest();
      int idx = rowId == 0L ? -1 : getRowIndex().indexOf(rowId);
      myFrame.childrenRowIds = forest.childrenRows(idx);
    }
    return myFrame.childrenRowIds;
  }

  /**
   * Throws outside a propagate; an empty parent gives null, meaning the children are top-level
   * rows.
   */
  @Override
  public StructureRow getParent() {
    Optional<StructureRow> parentRow = myFrame.parentRow;
    if (parentRow == null)
      throw new IllegalStateException("not processing a propagate");
    return parentRow.orElse(null);
  }

  @Override
  public int getIndex() {
    Integer index = myFrame.childIndex;
    if (index == null)
      throw new IllegalStateException("not processing a propagate");
    return index;
  }

  /**
   * Every report is counted and passed to the tracker, but only the first error per spec is kept
   * for getLoadingErrors.
   */
  public void reportBrokenAttribute(AttributePerformanceEvent reason, @NotNull AttributeLoaderInfo<?> info, @Nullable StructureRow row, @Nullable ItemIdentity item, @Nullable Throwable exception) {
    myPerformanceTracker.count(reason);
    myPerformanceTracker.reportBrokenAttribute(info, super.getUser(), myBaseForestSpec, row, item, exception);

    myAttributeErrors.computeIfAbsent(info.getSpec(), spec -> new AttributeErrorInfo(spec,  row == null ? null : row.getRowId(), item, exception));
  }

  public Collection<AttributeErrorInfo> getLoadingErrors() {
    return myAttributeErrors.values();
  }

  public boolean isUniqueInForest(ItemIdentity itemId) {
    return getForestCacheAccessor().isUniqueInForest(itemId);
  }

  /**
   * Only item-cached attributes are accepted. The calculation runs with a fresh frame because it
   * prepares frames of its own, and the caller's frame is restored even if it throws. The returned
   * function reads the item value cache; after an AttributeProcessException it answers null for
   * every item.
   */
  @NotNull
  public <E> Function<ItemIdentity, E> getItemValues(Collection<ItemIdentity> items, AttributeSpec<E> attribute) throws LoaderFailureException {
    try {
      AttributeLoaderInfo<E> loaderInfo = getLoaderAssembly().getLoaderInfo(attribute);
      if (!loaderInfo.isStoredInItemCache()) {
        throw new IllegalArgumentException("attribute " + attribute + " is not item-based and cannot be used for distinct totals");
      }
      LoadingFrame savedFrame = myFrame;
      myFrame = new LoadingFrame();
      try {
        getItemCalculation().calculateAttribute(loaderInfo, items);
      } finally {
        myFrame = savedFrame;
      }
      CachedValueColumn<ItemIdentity, E> valueCache = getItemValueCache(loaderInfo);
      return item -> {
        assert items.contains(item) : item;
        CachedValue<E> cachedValue = valueCache.getValue(item);
        return cachedValue == null ? null : cachedValue.getValue().getValue();
      };
    } catch (AttributeProcessException e) {
      return item -> null;
    }
  }

  @Override
  public long getBaseStructureId() {
    checkContextDependency(AttributeContextDependency.STRUCTURE);
    return StructureUtil.nnl(myBaseStructureId);
  }

  /**
   * Null or empty trails are ignored; a one-item trail naming the current item itself only logs a
   * warning. Trails reported during one call are merged by union.
   */
  @Override
  public void addTrail(@Nullable TrailItemSet trail) {
    checkContextDependency(AttributeContextDependency.TRAIL);
    if (trail == null || trail.isEmpty()) return;
    //noinspection SuspiciousMethodCalls
    if (myFrame.loaderInfo != null && myFrame.itemId != null && trail instanceof TrailItemSet.OneItem && trail.contains(myFrame.itemId)) {
      considerateLogger.warn(myFrame.loaderInfo.getSpec().toString(), "meaningless trail indicated");
    }
    TrailItemSet current = myFrame.currentValueTrail;
    myFrame.currentValueTrail = current == null ? trail : current.union(trail);
  }

  /**
   * Converts the relative ttl into an absolute deadline from the load-time nanos; for example, 5
   * seconds gives myNanos plus 5,000,000,000. A deadline of exactly 0 is moved to 1, because 0
   * means no expiration.
   */
  @Override
  public void valueExpires(long ttl, @NotNull TimeUnit unit) {
    checkContextDependency(AttributeContextDependency.CURRENT_TIME);
    if (ttl <= 0)  {
      throw new IllegalArgumentException("bad ttl " + ttl);
    }
    long nanos = myNanos + unit.toNanos(ttl);
    if (nanos == 0) {
      nanos = 1;
      // hack to ensure we use 0 only for "no expiration"
    }
    updateCurrentValueTimeout(nanos);
  }

  /**
   * Externally obtained value is used during loading.
   */
  public void inferTimeout(@Nullable CachedValue<?> value) {
    if (value != null && value.getExpirationNanos() != 0) {
      updateCurrentValueTimeout(value.getExpirationNanos());
    }
  }

  /**
   * Keeps the earliest deadline. Comparing by subtraction stays correct across long overflow: with
   * a current value of 100 and nanos of 40, 40 minus 100 is negative, so 40 is kept. A value of 0
   * is ignored.
   */
  private void updateCurrentValueTimeout(long nanos) {
    if (nanos == 0)
      return;
    if (myFrame.currentValueTimeout != 0) {
      myFrame.currentValueTimeout = (nanos - myFrame.currentValueTimeout < 0 ? nanos : myFrame.currentValueTimeout);
    } else {
      myFrame.currentValueTimeout = nanos;
    }
  }

  @Nullable
  public TrailItemSet getCurrentValueTrail() {
    return myFrame.currentValueTrail;
  }

  /**
   * @return nanoseconds, or 0 if expiration is not set
   */
  public long getCurrentValueTimeout() {
    return myFrame.currentValueTimeout;
  }

  public void mustNotCacheLoader() {
    myLoaderCacheable = false;
  }

  @Override
  public boolean isLoaderCacheable() {
    return myLoaderCacheable;
  }

  /**
   * Returns a copy, so clearing the set in clearAfterProvider does not change what the caller got.
   */
  @NotNull
  @Override
  public Set<AttributeContextDependency> getImpliedProviderDependencies() {
    return myImpliedProviderDependencies.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(myImpliedProviderDependencies);
  }

  /**
   * Each provider call starts as cacheable with no implied dependencies; any context read made
   * during the call can change both.
   */
  @Override
  public void prepareForProvider() {
    myCallingProvider = true;
    myLoaderCacheable = true;
    myImpliedProviderDependencies.clear();
  }

  @Override
  public void clearAfterProvider() {
    myCallingProvider = false;
    myLoaderCacheable = false;
    myImpliedProviderDependencies.clear();
  }

  /**
   * Item values record the item cache sequence in both sequence slots.
   */
  public <T> CachedValue<T> createItemCacheValue(@NotNull AttributeValue<T> value, boolean dependsOnNow) {
    int sequence = getItemCacheAccessor().getValidationMeta().getCacheSequence().getVersion();
    return createValue(value, sequence, sequence, dependsOnNow);
  }

  /**
   * Forest values record the forest cache sequence together with the item cache sequence.
   */
  public <T> CachedValue<T> createForestCacheValue(@NotNull AttributeValue<T> value, boolean dependsOnNow) {
    int itemsSequence = getItemCacheAccessor().getValidationMeta().getCacheSequence().getVersion();
    int forestSequence = getForestCacheAccessor().getValidationMeta().getCacheSequence().getVersion();
    return createValue(value, forestSequence, itemsSequence, dependsOnNow);
  }

  /**
   * A time-dependent value with no expiry of its own gets the default refresh: with 30000 ms,
   * valueExpires sets a deadline of myNanos plus 30,000,000,000. This also runs the CURRENT_TIME
   * dependency check and changes the frame's timeout.
   */
  private <T> CachedValue<T> createValue(@NotNull AttributeValue<T> value, int sequence, int itemsSequence, boolean dependsOnNow) {
    long expiration = getCurrentValueTimeout();
    if (dependsOnNow && expiration == 0) {
      valueExpires(myTimeDependentValueRefresh, TimeUnit.MILLISECONDS);
      expiration = getCurrentValueTimeout();
    }
    int generation = getGeneration();
    if (expiration != 0) {
      return CachedValue.withExpiration(value, sequence, itemsSequence, expiration, generation);
    } else {
      return CachedValue.of(value, sequence, itemsSequence, generation);
    }
  }

  /**
   * Always throws after the failure has been reported.
   */
  public void preloadFailure(@NotNull AttributeLoaderInfo<?> attributeInfo, Throwable e) throws LoaderFailureException {
    reportBrokenAttribute(AttributePerformanceEvent.LOADER_PRELOAD_FAILURE, attributeInfo, null, null, e);
    throw new LoaderFailureException("preloading failure", attributeInfo.getSpec(), e);
  }

  @Nullable
  public StructureRow createRow(long rowId, AttributeLoaderInfo<?> loaderInfo) {
    final StructureRow row = buildRow(rowId);
    if (row == null)
      return null;
    return (loaderInfo.isItemAccessAllowed()) ? row : getItemBlockingRow(row);
  }

  /**
   * Row 0 becomes ROW_ZERO without any lookup. A row whose item is a loop marker is replaced by a
   * SymlinkRow that shows the row named by the marker's long id under the link's row id. A missing
   * row is logged and counted, and null is returned.
   */
  @Nullable
  private StructureRow buildRow(long rowId) {
    StructureRow row = null;
    if (rowId == 0L) {
      row = StructureRow.ROW_ZERO;
    } else {
      try {
        row = myRowSource.getRow(rowId);
        if (CoreIdentities.isLoopMarker(row.getItemId())) {
          row = new SymlinkRow(row, myRowSource.getRow(row.getItemId().getLongId()));
        }
      } catch (MissingRowException e) {
        logger.warn("cannot calculate attributes: row " + rowId + " is not found");
        myPerformanceTracker.count(AttributePerformanceEvent.ROW_INVALID);
      }
    }
    return row;
  }

  @NotNull
  public AttributeProcess getProcess() {
    return myProcess;
  }

  public int getCalculationChunkSize() {
    return myChunkSize;
  }

  /**
   * Static and given only the receiver, so the cancellation lambda set up in the constructor uses
   * nothing but the receiver.
   */
  private static void contextBasedCheckCancelled(@NotNull AttributeValuesReceiver receiver) throws AttributeProcessException {
    if (receiver.isCancelled()) {
      throw new CancelledAttributeLoadingException();
    }
  }

  @Override
  public void checkCancelled() throws AttributeProcessException {
    myProcess.checkCancelled();
  }

  public boolean isAttributeRequested(AttributeLoaderInfo<?> info) {
    return getLoaderAssembly().isAttributeRequested(info);
  }

  public boolean isPrevalidationDisabled(@NotNull AttributeLoaderInfo<?> attribute) {
    return myPrevalidationDisabled || attribute.isPrevalidationDisabled();
  }

  /**
   * The limited-access dark feature returns the row unwrapped; transient rows get a transient
   * wrapper so they keep their type.
   */
  @NotNull
  private StructureRow getItemBlockingRow(@NotNull StructureRow row) {
    if (myLimitedItemAccessDisabled) {
      return row;
    }
    if (row instanceof TransientRow) {
      return new ItemBlockingTransientRow((TransientRow) row);
    } else {
      return new ItemBlockingRow(row);
    }
  }

  /**
   * Row 0 maps to ITEM_ZERO without a lookup; a row that cannot be built gives null.
   */
  @Nullable
  public ItemIdentity getItemFromRow(long row) {
    if (row == 0) return ItemIdentity.ITEM_ZERO;
    StructureRow r = buildRow(row);
    return r == null ? null : r.getItemId();
  }

  @NotNull
  private static RuntimeException createItemBlockingException() {
    return new UnsupportedOperationException("access to item is not allowed for non-item, non-single row loaders");
  }

  /**
   * The cast to the type variable is erased, so any Throwable, checked or not, leaves unchanged;
   * the RuntimeException return type only allows callers to write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)thrown;
  }

  private static class ItemBlockingTransientRow extends TransientRow {
    private ItemBlockingTransientRow(@NotNull TransientRow delegate) {
      super(delegate, delegate.getCreatorId(), delegate.getOriginalId());
    }

    @Nullable
    @Override
    public <I> I getItem(@NotNull Class<I> itemClass) {
      throw createItemBlockingException();
    }
  }

  /**
   * Passes row id, item id and semantics through to the wrapped row; only getItem is blocked.
   */
  private static class ItemBlockingRow implements StructureRow {
    private final StructureRow myDelegate;

    private ItemBlockingRow(@NotNull StructureRow delegate) {
      myDelegate = delegate;
    }

    @Override
    public long getRowId() {
      return myDelegate.getRowId();
    }

    @NotNull
    @Override
    public ItemIdentity getItemId() {
      return myDelegate.getItemId();
    }

    @Override
    public long getSemantics() {
      return myDelegate.getSemantics();
    }

    @Nullable
    @Override
    public <I> I getItem(@NotNull Class<I> itemClass) {
      throw createItemBlockingException();
    }
  }

  /**
   * Keeps the link's row id while showing the target's content; creator and original ids are taken
   * from the link.
   */
  private static class SymlinkRow extends TransientRow {
    private final long myRowId;

    public SymlinkRow(@NotNull StructureRow link, @NotNull StructureRow target) {
      super(target, TransientRow.getCreatorId(link), TransientRow.getOriginalId(link));
      myRowId = link.getRowId();
    }

    @Override
    public long getRowId() {
      return myRowId;
    }
  }

  /**
   * Represents a frame during the attribute loading.
   */
  private static class LoadingFrame {
    @Nullable
    AttributeLoaderInfo<?> loaderInfo;
    /**
     * Would be always not null for item attributes.
     */
    @Nullable
    ItemIdentity itemId;
    /**
     * Tells "not loaded yet" apart from "loaded and null", so getItem resolves an absent item only
     * once.
     */
    boolean itemLoaded;
    @Nullable
    Object item;
    @Nullable
    StructureRow row;
    /**
     * -1 means top-most virtual row, null means "undefined yet"
     */
    @Nullable
    Integer forestIndex;
    @Nullable
    Integer childIndex;
    /**
     * Null outside a propagate; an empty Optional means the parent is the top level.
     */
    @Nullable
    Optional<StructureRow> parentRow;
    @Nullable
    LongList childrenRowIds;
    @Nullable
    TrailItemSet currentValueTrail;
    /**
     * Absolute deadline in nanoseconds; 0 means no expiration.
     */
    long currentValueTimeout;

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder("frame:");
      if (parentRow != null) {
        b.append("parentRow:").append(parentRow.map(StructureRow::getRowId).orElse(null)).append(",");
      }
      if (childIndex != null) {
        b.append("childIndex:").append(childIndex).append(",");
      }
      if (row != null) {
        b.append("row:").append(row.getRowId()).append(",");
      }
      ItemIdentity itemId = this.itemId != null ? this.itemId : (row != null ? row.getItemId() : null);
      if (itemId != null) {
        b.append("item:").append(itemId).append(",");
      }
      // Drops the trailing comma, or the colon when nothing was appended, so an empty frame prints
      // as "frame".
      b.setLength(b.length() - 1);
      return b.toString();
    }
  }

  /**
   * User key, locale, time zone and structure id read once per context, from which each attribute
   * key takes the parts its dependencies need.
   */
  private static class AttributeDimensionValues {
    @Nullable
    final String userKey;
    @Nullable
    final String localeId;
    @Nullable
    final String timezoneId;
    @Nullable
    final Long structureId;

    AttributeDimensionValues(@Nullable String userKey, @Nullable String localeId, @Nullable String timezoneId, @Nullable Long structureId) {
      this.userKey = userKey;
      this.localeId = localeId;
      this.timezoneId = timezoneId;
      this.structureId = structureId;
    }
  }
}
