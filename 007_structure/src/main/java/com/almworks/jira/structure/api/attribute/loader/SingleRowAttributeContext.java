package com.almworks.jira.structure.api.attribute.loader;

/**
 * Context passed along with a row to SingleRowAttributeLoader.loadValue.
 */
public interface SingleRowAttributeContext extends AttributeLoaderContext {
}
