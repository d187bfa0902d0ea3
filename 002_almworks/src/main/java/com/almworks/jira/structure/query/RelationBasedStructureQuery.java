package com.almworks.jira.structure.query;

import com.almworks.jira.structure.query.model.UnaryRelation;

import org.jetbrains.annotations.NotNull;

/**
 * A query defined by a relation tree; StructureQueryImpl.equals compares any such query by its
 * optimized relation.
 */
public interface RelationBasedStructureQuery {
  @NotNull
  UnaryRelation getRelation();
}
