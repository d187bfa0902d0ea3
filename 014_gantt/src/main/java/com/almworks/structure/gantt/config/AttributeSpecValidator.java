/*
 * Pluggable checks on attribute specs: whether one is a valid configurable spec, refers to an
 * existing field, or is a rank spec.
 */
package com.almworks.structure.gantt.config;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.util.SpecParams;
import com.atlassian.annotations.PublicSpi;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

@PublicSpi
public interface AttributeSpecValidator {
    @Contract("null -> true")
    default boolean isValidConfigurableSpec(@Nullable AttributeSpec<?> spec) {
        // A null spec counts as valid; otherwise the decision goes to the id-and-params overload.
        return spec == null || isValidConfigurableSpec(spec.getId(), spec.getParams());
    }

    @Contract("null, _ -> true; _, null -> true")
    boolean isValidConfigurableSpec(@Nullable String id, @Nullable SpecParams params);

    boolean fieldExists(@Nullable AttributeSpec<?> spec);

    @Contract("null -> false")
    boolean isRankSpec(@Nullable AttributeSpec<?> spec);
}
