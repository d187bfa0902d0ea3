package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Passes the invalidations that item attributes made through their dependency trails in this validation on to
 * the item attributes that depend on them: a value calculated from an invalidated value is invalidated too.
 */
class DependencyTrailInvalidatorForItemCache {
  /**
   * The sequence of this validation; only trail invalidations stamped with it are passed on.
   */
  private final int myVersion;
  private final FunctionE<AttributeKey<?>, CachedAttributeState.ItemBased<?>, AttributeProcessException> myStates;
  private final AttributeKeyProvider myKeyProvider;

  DependencyTrailInvalidatorForItemCache(int version,
    @NotNull FunctionE<AttributeKey<?>, CachedAttributeState.ItemBased<?>, AttributeProcessException> states,
    @NotNull AttributeKeyProvider keyProvider)
  {
    myVersion = version;
    myStates = states;
    myKeyProvider = keyProvider;
  }

  /**
   * @param attributes item attributes in calculation order (dependencies first), so that an invalidation is passed
   * on along the whole chain
   */
  public void process(@NotNull List<AttributeLoaderInfo<?>> attributes) throws AttributeProcessException {
    for (AttributeLoaderInfo<?> info : attributes) {
      // An attribute without cached state has no values to invalidate.
      if (!info.hasCachedState()) continue;
      CachedAttributeState.ItemBased<?> state = myStates.apply(myKeyProvider.getAttributeKey(info));
      if (state == null) continue;
      for (AttributeLoaderInfo<?> dependency : info.getDependencies()) {
        // Only dependencies held in the item cache count here; the invalidations of row attributes
        // are handled by the row cache.
        if (!dependency.hasCachedState() || !dependency.isStoredInItemCache()) continue;
        CachedAttributeState.ItemBased<?> dependencyState = myStates.apply(myKeyProvider.getAttributeKey(dependency));
        // only the invalidations of this validation are passed on
        if (dependencyState == null || dependencyState.myTrailStorage.getTrailInvalidationSequence() != myVersion) continue;
        // Because the attributes come dependencies first, a state invalidated here has its own
        // trail sequence set before its dependents are visited.
        invalidate(state, dependencyState);
      }
    }
  }

  /**
   * The cast to Object lets the generic method take a state of wildcard type.
   */
  @SuppressWarnings("unchecked")
  private void invalidate(CachedAttributeState.ItemBased<?> state, CachedAttributeState.ItemBased<?> dependencyState) {
    ((CachedAttributeState.ItemBased<Object>) state).invalidateByDependencyTrailUpdate(dependencyState, myVersion);
  }
}
