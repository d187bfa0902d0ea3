/*
 * Storage contract for generators keyed by persistent-partition IDs; getGenerator returns null
 * when no generator has the ID, and update and delete return booleans.
 */
package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.generator.GeneratorSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PersistentGeneratorManager {
    long createGenerator(@NotNull GeneratorSpec generatorSpec);
    /**
     * Recreates a generator under the given ID and returns the ID actually stored.
     */
    long restoreGenerator(long genId, @NotNull GeneratorSpec generatorSpec);
    @Nullable
    GeneratorSpec getGenerator(long genId);
    boolean updateGenerator(long genId, @NotNull GeneratorSpec generatorSpec);
    boolean deleteGenerator(long genId);
    void clearCaches();
}
