/*
 * Supplies one shared inserter instance that satisfies the StructureGenerator.Inserter type but
 * throws UnsupportedOperationException whenever createFragment is called, so any path that tries
 * to generate through it fails at once.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class NullInserter extends AbstractGenerator implements StructureGenerator.Inserter {
  public static final NullInserter INSTANCE = new NullInserter();
  @Override
  public void createFragment(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context,
    @NotNull ItemForestBuilder parentBuilder)
  {
    throw new UnsupportedOperationException("not to be used for generation");
  }
}
