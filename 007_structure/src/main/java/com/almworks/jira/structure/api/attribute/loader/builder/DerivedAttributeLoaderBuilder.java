package com.almworks.jira.structure.api.attribute.loader.builder;

/**
 * Builds a derived loader over any number of dependencies ({@link UniDerivedAttributeLoaderBuilder} is the one-dependency
 * form); its members come with their first caller.
 */
public class DerivedAttributeLoaderBuilder<T> {
}
