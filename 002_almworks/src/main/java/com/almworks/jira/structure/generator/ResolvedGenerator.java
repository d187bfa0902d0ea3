/*
 * Immutable bundle of a generator module, the parameters and owning structure it was resolved
 * with, and the descriptor it came from.
 */
package com.almworks.jira.structure.generator;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.util.JsonMapUtil;
import com.almworks.jira.structure.extension.GeneratorDescriptor;
import com.atlassian.annotations.PublicApi;

import java.util.Map;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@PublicApi
@Immutable
public final class ResolvedGenerator<G extends StructureGenerator> {
    @NotNull
    private final G myGenerator;

    @NotNull
    private final Map<String, Object> myParameters;
    @NotNull
    private final GeneratorDescriptor<G> myDescriptor;
    @Nullable
    private final Long myOwningStructure;

    public ResolvedGenerator(
        @NotNull GeneratorDescriptor<G> descriptor, @Nullable Map<String, Object> parameters, @Nullable Long owningStructure)
    {
        // The module instance is taken from the descriptor once, at construction.
        myGenerator = descriptor.getModule();
        // Parameters go through JsonMapUtil.copyParameters with fixed flags, and getParameters
        // returns that result rather than the caller's map.
        myParameters = JsonMapUtil.copyParameters(parameters, false, true, false);
        myDescriptor = descriptor;
        myOwningStructure = owningStructure;
    }

    @NotNull
    public G getGenerator() {
        return myGenerator;
    }

    @NotNull
    public Map<String, Object> getParameters() {
        return myParameters;
    }

    @NotNull
    public GeneratorDescriptor getDescriptor() {
        return myDescriptor;
    }

    @Nullable
    public Long getOwningStructure() {
        return myOwningStructure;
    }
}
