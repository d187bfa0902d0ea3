package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.attribute.loader.ForestDependencyType;
import com.atlassian.annotations.PublicApi;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A description of additional dependencies for pull values. If AttributeLoader declares these additional dependencies, they should be reflected in attribute values so that those values can measure their weight,
 * lifespan and synchronization coherence.
 */
@PublicApi
public interface AttributeTrail {
  /**
   * Shared trail with no mode, no additional items and no caching.
   */
  AttributeTrail EMPTY = new EmptyTrail();

  /**
   * @return the mode of trail calculation
   */
  @NotNull
  Set<ForestDependencyType> getTrailMode();

  /**
   * @param row The row for which the trail is requested. Always should be called with the same {@code row}. If null,
   *              additional (augmenting or blocking) dependencies for the whole set of rows should be returned
   * @return set of item identities to be added as item trail.
   * In case of nonempty {@code mode}, a non-null return is expected.
   */
  @Nullable
  TrailItemSet getAdditionalItemDependencies(Long row);

  /**
   * @param row The row for which we ask if additional (augmenting) dependencies should be used. If null,
   *            returns true if there are any additional (augmenting) dependencies in general.
   * @return true means that it is <b>possible</b> that additional dependencies exist, but there is no guarantee that {@link #getAdditionalItemDependencies}
   * for same row will return nonempty set. If {@link #getAdditionalItemDependencies} returns a nonempty set
   * for {@code row} then this should return {@code true} for the same row.
   */
  boolean isCacheable(Long row);


  /**
   * Declares no dependencies: empty mode, null item set, and never cacheable.
   */
  class EmptyTrail implements AttributeTrail {
    @NotNull
    @Override
    public Set<ForestDependencyType> getTrailMode() {
      return Collections.emptySet();
    }

    @Nullable
    @Override
    public TrailItemSet getAdditionalItemDependencies(Long row) {
      return null;
    }

    @Override
    public boolean isCacheable(Long row) {
      return false;
    }
  }
}
