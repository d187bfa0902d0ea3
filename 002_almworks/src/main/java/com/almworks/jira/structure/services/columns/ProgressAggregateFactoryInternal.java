/*
 * Extends the public progress aggregate factory with two internal entry points: one builds an
 * aggregate from a view column specification, the other from a compact parameter string. Both
 * throw StructureColumnException when the configuration is unusable.
 */
package com.almworks.jira.structure.services.columns;

import com.almworks.jira.structure.api.aggregate.Aggregate;
import com.almworks.jira.structure.api.aggregate.progress.ProgressAggregateFactory;
import com.almworks.jira.structure.api.aggregate.progress.ProgressResult;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api.view.ViewSpecification;

public interface ProgressAggregateFactoryInternal extends ProgressAggregateFactory {
  Aggregate<? extends ProgressResult> getForViewSpec(ViewSpecification.Column columnSpec) throws StructureColumnException;

  Aggregate<? extends ProgressResult> getForDataField(String renderParams) throws StructureColumnException;
}
