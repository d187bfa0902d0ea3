/*
 * Storage contract for perspectives, where lastUsed is a timestamp written on create, read and
 * restore and compared by deleteBefore.
 */
package com.almworks.jira.structure.services2g.perspective;

import com.atlassian.fugue.Option;
import com.google.common.base.Predicate;

import org.jetbrains.annotations.NotNull;

public interface PerspectiveIO {

  @NotNull 
  PerspectiveBean create(@NotNull String spec, long lastUsed);
  
  @NotNull 
  Option<PerspectiveBean> get(long id, long lastUsed);
  
  /**
   * Removes perspectives last used before the given timestamp.
   */
  void deleteBefore(long deleteBefore);
  
  int count();
  
  boolean forAll(@NotNull Predicate<PerspectiveBean> predicate);
  
  void restore(@NotNull Iterable<PerspectiveBean> perspectives, long lastUsed);
}
