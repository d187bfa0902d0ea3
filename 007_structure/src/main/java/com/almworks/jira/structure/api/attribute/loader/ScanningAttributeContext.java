package com.almworks.jira.structure.api.attribute.loader;

/**
 * Context of a row whose value is computed from the preceding row's value.
 */
public interface ScanningAttributeContext extends RowAttributeContext {
}
