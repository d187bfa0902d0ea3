/*
 * Contract for transient generators: create, look up and delete by transient-partition ID, with no
 * update operation.
 */
package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.generator.GeneratorSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TransientGeneratorManager {
    long createGenerator(@NotNull GeneratorSpec generatorSpec);
    @Nullable
    GeneratorSpec getGenerator(long genId);
    boolean deleteGenerator(long genId);
}
