/*
 * Callable-like task whose call returns a V and may throw StructureException.
 */
package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.StructureException;

public interface StructureCallable<V> {
  V call() throws StructureException;
}
