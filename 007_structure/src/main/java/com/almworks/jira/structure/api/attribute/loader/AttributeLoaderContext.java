package com.almworks.jira.structure.api.attribute.loader;

/**
 * Context of a row's value, for loaders written against the general form.
 */
public interface AttributeLoaderContext extends RowAttributeContext {
}
