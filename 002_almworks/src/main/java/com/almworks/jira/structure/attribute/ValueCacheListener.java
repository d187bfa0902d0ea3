package com.almworks.jira.structure.attribute;

/**
 * Notified when values are cached and when the current generation grows.
 */
public interface ValueCacheListener {

  /**
   * A new value has been cached except generations case which is handled by {@link #onCachedValueGenerationChange(int, int)}
   */
  void onNewCachedValue(int generation);

  /**
   * <p>{@link AttributeLoadingProtector#getCurrentGeneration()} has been grown</p>
   * <p><i>old</i> generation is an older generation (lower then <i>new</i> generation)</p>
   */
  void onCachedValueGenerationChange(int oldGeneration, int newGeneration);

}
