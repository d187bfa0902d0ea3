package com.almworks.jira.structure.api.column;

import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;

/**
 * The context in which a column, data field or export renderer is asked for: it says what the rendering will need,
 * so that it is calculated for all rows at once before the cells are rendered.
 */
public interface ColumnRequestContext extends AttributeContext {
  /**
   * The aggregate will be calculated for the rows; its values are then read through
   * {@link ColumnRenderContext#getPreparedAggregates()}.
   */
  void prepareAggregate(Aggregate<?> aggregate);

  /** The attribute will be loaded for the rows. */
  void requireAttribute(AttributeSpec<?> attribute);
}
