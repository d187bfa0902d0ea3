package com.almworks.jira.structure.api.attribute.loader;

/**
 * Loads a row's value from the values of other rows (children, parent or preceding row).
 */
public interface MultiRowAttributeLoader<T> extends RowAttributeLoader<T> {
}
