package com.almworks.jira.structure.api.forest.action;

import com.atlassian.annotations.PublicApi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A group of applied effects under one batch id, as ActionResult lists them.
 */
@PublicApi
public interface AppliedEffectBatch {
    long getBatchId();
    /**
     * Never null by contract, so callers can iterate without a null check.
     */
    @NotNull
    List<AppliedEffect> getEffects();
}
