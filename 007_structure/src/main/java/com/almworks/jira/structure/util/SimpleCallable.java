package com.almworks.jira.structure.util;

/**
 * {@code SimpleCallable.call()} throws no checked exceptions.
 */
public interface SimpleCallable<V> extends CallableE<V, RuntimeException> {
}
