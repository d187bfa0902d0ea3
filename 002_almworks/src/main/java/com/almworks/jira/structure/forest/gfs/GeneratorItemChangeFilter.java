/*
 * Immutable holder that pairs an item change filter with the generator row id and generator id
 * passed to its constructor, exposed as public final fields.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.generator.ItemChangeFilter;

class GeneratorItemChangeFilter {
  public final long generatorRowId;
  public final long generatorId;
  public final ItemChangeFilter filter;

  public GeneratorItemChangeFilter(long generatorRowId, long generatorId, ItemChangeFilter filter) {
    this.generatorRowId = generatorRowId;
    this.generatorId = generatorId;
    this.filter = filter;
  }
}
