package com.almworks.jira.structure.api.query;

/**
 * Looked up through OSGi by StructureQueryBuilder.begin.
 */
public interface StructureQueryBuilderFactory {
  /**
   * Start of a top-level chain; begin() throws when no factory is registered.
   */
  StructureQueryBuilder.StartStep<StructureQueryBuilder.Head> builder();
}
