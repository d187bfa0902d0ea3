/*
 * Gives a short text for a row: the issue key when the row's item is an issue that resolves,
 * otherwise the row's summary attribute read through the forest spec bound at construction.
 * Instances come from RowDescriptionProviderFactory, whose package-private constructor is the one
 * used.
 */
package com.almworks.structure.gantt;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.row.RowManager;
import com.atlassian.jira.issue.Issue;

import java.util.Collections;
import java.util.Set;

public class RowDescriptionProviderImpl implements RowDescriptionProvider {
  /**
   * One immutable set holding only the summary attribute, reused for every lookup.
   */
  private static final Set<AttributeSpec<?>> SUMMARY_ATTRIBUTE = Collections.singleton(CoreAttributeSpecs.SUMMARY);

  private final ItemResolver myItemResolver;
  private final RowManager myRowManager;
  private final StructureAttributeService myAttributeService;
  private final ForestSpec myForestSpec;

  RowDescriptionProviderImpl(ItemResolver itemResolver, RowManager rowManager, StructureAttributeService attributeService, ForestSpec forestSpec) {
    myItemResolver = itemResolver;
    myRowManager = rowManager;
    myAttributeService = attributeService;
    myForestSpec = forestSpec;
  }

  public String getDescription(long rowId) {
    ItemIdentity itemId = myRowManager.getRow(rowId).getItemId();
    // An issue that does not resolve falls through to the summary lookup, the same as a row whose
    // item is not an issue.
    if (CoreIdentities.isIssue(itemId)) {
      Issue issue = myItemResolver.resolveItem(itemId, Issue.class);
      if (issue != null) {
        return issue.getKey();
      }
    }
    // Asks for the summary of this one row only, within the bound forest spec.
    RowValues summaryValues = myAttributeService.getAttributeValues(myForestSpec, new LongList.Single(rowId), SUMMARY_ATTRIBUTE);
    return summaryValues.get(rowId, CoreAttributeSpecs.SUMMARY);
  }
}
