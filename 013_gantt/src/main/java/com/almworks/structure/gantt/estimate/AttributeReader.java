package com.almworks.structure.gantt.estimate;

import com.almworks.jira.structure.api.attribute.AttributeSpec;

/**
 * Simple functional interface for contextual attribute reading
 *
 * @param <ValueContainer> context to use to supply the value
 */
@FunctionalInterface
public interface AttributeReader<ValueContainer> {
  <T> T readAttribute(long itemId, ValueContainer valueContainer, AttributeSpec<T> attribute);
}
