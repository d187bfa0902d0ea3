package com.almworks.jira.structure.api.util;

import com.almworks.jira.structure.api.error.StructureException;

/**
 * A CallableE whose checked exception type is fixed to StructureException.
 */
public interface StructureCallable<V> extends CallableE<V, StructureException> {
}
