/*
 * Creates row description providers that share one item resolver, row manager and attribute
 * service, each bound to the forest spec passed to forSpec.
 */
package com.almworks.structure.gantt;

import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.RowManager;

public class RowDescriptionProviderFactory {
  private final ItemResolver myItemResolver;
  private final RowManager myRowManager;
  private final StructureAttributeService myAttributeService;

  public RowDescriptionProviderFactory(ItemResolver itemResolver, RowManager rowManager, StructureAttributeService attributeService) {
    myItemResolver = itemResolver;
    myRowManager = rowManager;
    myAttributeService = attributeService;
  }

  public RowDescriptionProvider forSpec(ForestSpec forestSpec) {
    // Each call returns a new provider, so providers for different specs do not affect each other.
    return new RowDescriptionProviderImpl(myItemResolver, myRowManager, myAttributeService, forestSpec);
  }
}
