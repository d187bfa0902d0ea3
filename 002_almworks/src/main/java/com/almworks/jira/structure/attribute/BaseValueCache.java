package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.util.functions.BiFunctionE;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one cached attribute state per attribute key. Subclasses choose the state type and the
 * dimension a clear runs under.
 */
public abstract class BaseValueCache<K, A extends CachedAttributeState<K, ?>> {
  private static final Logger logger = LoggerFactory.getLogger(BaseValueCache.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final AttributeProcessRegistry myAttributeProcessRegistry;
  /**
   * Shared across threads. A state is created once per key and kept until clear() or
   * clearForUser() drops it.
   */
  private final ConcurrentMap<AttributeKey<?>, A> myAttributeState = new ConcurrentHashMap<>(16);

  protected BaseValueCache(AttributeProcessRegistry attributeProcessRegistry) {
    myAttributeProcessRegistry = attributeProcessRegistry;
  }

  /**
   * Create a state instance suitable for caching values for the given {@link AttributeLoaderInfo}.
   * @param loaderInfo info about the initializing attribute
   * @param attributeKey attribute key for this particular loader info
   * @param <T> type of the result value, matches the type parameter of the loaderInfo.
   * @return a cached attribute state instance ready to store values and dependency trails
   */
  public abstract<T> A createState(AttributeLoaderInfo<T> loaderInfo, AttributeKey<T> attributeKey);

  /**
   * Walks a weakly consistent view of the map, so states added or removed during the walk may or
   * may not be visited. A cancelled process stops the walk by throwing before the next entry.
   */
  protected void forEachAttribute(BiConsumer<AttributeKey<?>, A> proc, AttributeProcess process)
    throws AttributeProcessException
  {
    for (Map.Entry<AttributeKey<?>, A> entry : myAttributeState.entrySet()) {
      // check cancellation as it might take time
      process.checkCancelled();
      proc.accept(entry.getKey(), entry.getValue());
    }
  }

  @NotNull
  protected <T> A getAndInitAttributeState(AttributeLoaderInfo<T> loader, AttributeKeyProvider keyProvider, StateInitializer stateInitializer, AttributeProcess process)
    throws AttributeProcessException
  {
    // A second lookup reads the same state back here, because keys are compared with equals in the
    // map.
    AttributeKey<T> key = keyProvider.getAttributeKey(loader);
    A state = myAttributeState.get(key);
    if (state == null) {
      // The state is built outside computeIfAbsent, so the map does not run createState while
      // holding its bin lock. If two threads race, one built instance is thrown away and both get
      // the one that was stored first.
      final A st = createState(loader, key);
      state = myAttributeState.computeIfAbsent(key, kk -> st);
    }
    // check cancellation after the state has been obtained
    process.checkCancelled();
    // Runs on every call, including for a state that already existed, so the initializer must
    // tolerate being applied more than once.
    stateInitializer.init(state);
    return state;
  }

  @Nullable
  protected <T> A getAttributeState(AttributeKey<T> key, AttributeProcess process) throws AttributeProcessException {
    // The lookup happens before the cancellation check, so a cancelled process never gets a result
    // back.
    A s = getAttributeStateUnsafe(key);
    // check cancellation after the state has been looked up
    process.checkCancelled();
    return s;
  }

  @Nullable
  protected <T> A getAttributeStateUnsafe(AttributeKey<T> key) {
    return myAttributeState.get(key);
  }

  /**
   * Initializes cached attribute states for all provided loaders.
   * @param allAttributeLoaders all collected attribute loaders;
   *                            only those having a cached state are processed.
   * @param stateProvider a provider of states for dependency attributes
   * @param keyProvider provider of attribute keys for the loaders
   * @param process current attribute process
   * @throws AttributeProcessException if the process was cancelled
   */
  public void initCaches(Collection<AttributeLoaderInfo<?>> allAttributeLoaders,
    BiFunctionE<AttributeLoaderInfo<?>, StateInitializer, CachedAttributeState<?, ?>, AttributeProcessException> stateProvider, AttributeKeyProvider keyProvider,
    AttributeProcess process) throws AttributeProcessException
  {
    // Loaders without a cached state are skipped. For each of the others, the state is initialized
    // first and only then passed to the useAttribute hook.
    for (AttributeLoaderInfo<?> info : allAttributeLoaders) {
      if (!info.hasCachedState()) {
        // this attribute has no cached state
        continue;
      }
      // StateSetupLogic lets initialization ask for the states of dependency attributes through
      // stateProvider, each with its own initializer.
      A state = getAndInitAttributeState(info, keyProvider, new StateSetupLogic(info, stateProvider), process);
      useAttribute(info.getSpec(), state, info);
    }
  }

  protected int getAttributeCount() {
    return myAttributeState.size();
  }

  protected abstract AttributeProcessDimension getClearDimension();

  protected abstract AttributeProcessDimension getClearForUserDimension(@NotNull String userKey);

  public void clear() {
    AttributeProcessDimension clearDim = getClearDimension();
    // The map is cleared under registry protection for the clear dimension rather than directly.
    myAttributeProcessRegistry.doWithCacheClearingProtection(clearDim, myAttributeState::clear);
  }

  public void clearForUser(@NotNull String userId) {
    // removes attribute states that are dependent on the given user
    AttributeProcessDimension clearDim = getClearForUserDimension(userId);
    myAttributeProcessRegistry.doWithCacheClearingProtection(clearDim, () -> {
      // Keys are collected first and removed in a second pass, so the stream never reads the key
      // set while it is being changed.
      List<AttributeKey<?>> toRemove = myAttributeState.keySet().stream()
        .filter(key -> key.isDependentOnUser(userId))
        .collect(Collectors.toList());
      myAttributeState.keySet().removeAll(toRemove);
    });
  }

  public void visitCachedValues(Function<AttributeSpec<?>, CachedValueVisitor> visitorFactory, AttributeProcess process) throws AttributeProcessException {
    forEachAttribute((key, state) -> {
      CachedValueVisitor visitor = visitorFactory.apply(key.getSpec());
      state.visitCachedValues(visitor);
    }, process);
  }

  /**
   * Invalidates values in each and every attribute state, using the provided version
   * @param version version to set
   * @param process current {@link AttributeProcess}, checked for cancellation for each attribute state
   * @throws AttributeProcessException if {@link AttributeProcess#checkCancelled()} throws, which means that the process has been cancelled
   */
  protected void invalidateValues(int version, AttributeProcess process) throws AttributeProcessException {
    // Every state receives the same version. States without value storage ignore it.
    forEachAttribute((k, s) -> s.invalidateAll(version), process);
  }

  protected void useAttribute(AttributeSpec<?> spec, A state, AttributeLoaderInfo<?> info) {
    // hook for subclasses, called after an attribute state has been initialized
  }

  /**
   * Gives direct read access to internal value storage, which is dangerous. If you
   * are absolutely sure you need it, use with great care
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public <T> CachedValue<T> unsafeGetValue(AttributeKey<T> key, K itemKey) {
    // Unchecked cast: the key's T is assumed to match the stored state's value type. Returns null
    // when there is no state for the key, or when the state keeps no values.
    CachedAttributeState<K, T> state = (CachedAttributeState<K, T>) getAttributeStateUnsafe(key);
    return state != null ? state.getValue(itemKey) : null;
  }

  public interface StateProvider {
    CachedAttributeState<?, ?> getState(AttributeLoaderInfo<?> info) throws AttributeProcessException;
  }

  public interface StateInitializer {
    void init(CachedAttributeState<?, ?> state) throws AttributeProcessException;
  }

  /**
   * Serves as both the initializer of one loader's state and the provider that resolves its
   * dependency states.
   */
  private static class StateSetupLogic implements StateInitializer, StateProvider {
    private final BiFunctionE<AttributeLoaderInfo<?>, StateInitializer, CachedAttributeState<?, ?>, AttributeProcessException> myStateProvider;
    private final AttributeLoaderInfo<?> myAttributeLoaderInfo;

    private StateSetupLogic(AttributeLoaderInfo<?> attributeLoaderInfo,
      BiFunctionE<AttributeLoaderInfo<?>, StateInitializer, CachedAttributeState<?, ?>, AttributeProcessException> stateProvider)
    {
      myStateProvider = stateProvider;
      myAttributeLoaderInfo = attributeLoaderInfo;
    }

    @Override
    public CachedAttributeState<?, ?> getState(AttributeLoaderInfo<?> info) throws AttributeProcessException {
      // Each dependency gets a fresh StateSetupLogic bound to its own loader info, so initializing
      // it recurses with the right info.
      return myStateProvider.apply(info, new StateSetupLogic(info, myStateProvider));
    }

    @Override
    public void init(CachedAttributeState<?, ?> state) throws AttributeProcessException {
      // A null state triggers an assertion failure when assertions are enabled. With assertions
      // off, it is only logged and initialization is skipped.
      if (state != null) {
        state.initState(myAttributeLoaderInfo, this);
      } else {
        assert false : myAttributeLoaderInfo;
        considerateLogger.warn(String.valueOf(myAttributeLoaderInfo.getSpec()), " state is not available at init time");
      }

    }
  }
}
