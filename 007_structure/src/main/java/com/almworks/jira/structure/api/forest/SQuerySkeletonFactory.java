package com.almworks.jira.structure.api.forest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;

/**
 * Extension that builds the skeleton of a query-based forest: given the query text of its kind, it puts the rows
 * (usually generators) into the builder.
 */
public interface SQuerySkeletonFactory {
  /**
   * Puts rows into the given builder rather than returning a forest; failures come as
   * StructureException.
   */
  void createSkeleton(String query, ItemForestBuilder itemForestBuilder) throws StructureException;
}
