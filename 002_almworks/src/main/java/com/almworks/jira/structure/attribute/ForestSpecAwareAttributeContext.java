/*
 * Lets an attribute context expose an optional forest spec and derive a structure id from it.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.util.StructureUtil;

import org.jetbrains.annotations.Nullable;

public interface ForestSpecAwareAttributeContext {
  @Nullable
  ForestSpec getForestSpec();

  /**
   * Yields 0 when the context has no forest spec.
   */
  default long getStructureId() {
    ForestSpec forestSpec = getForestSpec();
    return forestSpec == null ? 0 : StructureUtil.nnl(forestSpec.getStructureId());
  }
}
