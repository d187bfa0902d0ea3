/*
 * Extends GeneratorManager with resolving a generator into a ResolvedGenerator, either by stored
 * ID or from an ad-hoc module key and parameters, and with reading a generator's module key.
 */
package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.generator.GeneratorManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GeneratorManagerInternals extends GeneratorManager {
    @NotNull
    ResolvedGenerator<?> resolveGenerator(long id) throws StructureException;

    @NotNull
    ResolvedGenerator<?> resolveGenerator(@NotNull String moduleKey, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure) throws StructureException;

    /**
     * Nullable, for an ID that has no generator, instead of throwing.
     */
    @Nullable
    String getModuleKey(long id);
}
