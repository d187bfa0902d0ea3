package com.almworks.jira.structure.api.util;

/**
 * {@code SimpleCallable.call()} throws no checked exceptions.
 */
public interface SimpleCallable<V> extends CallableE<V, RuntimeException> {
}
