/*
 * Lets a query report the UnaryRelation it is based on, never null.
 */
package com.almworks.jira.structure.jql;

import com.almworks.jira.structure.jql.model.UnaryRelation;

import org.jetbrains.annotations.NotNull;

public interface RelationBasedStructureQuery {
  @NotNull
  UnaryRelation getRelation();
}
