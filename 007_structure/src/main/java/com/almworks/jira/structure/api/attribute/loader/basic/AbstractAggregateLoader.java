package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

import org.jetbrains.annotations.NotNull;

/**
 * Base of aggregate loaders (the same as the one in the loader package).
 */
public abstract class AbstractAggregateLoader<T> extends com.almworks.jira.structure.api.attribute.loader.AbstractAggregateLoader<T> {
  protected AbstractAggregateLoader(@NotNull AttributeSpec<T> spec) {
    super(spec);
  }
}
