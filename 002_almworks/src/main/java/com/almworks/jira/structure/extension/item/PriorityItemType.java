/*
 * Treats Jira priorities as issue-constant items and gives them a sort key from their sequence.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.priority.Priority;

public class PriorityItemType extends AbstractIssueConstantItemType<Priority> {
  /**
   * Read once when the instance is built, so a later change to the dark feature does not affect
   * this instance.
   */
  private final boolean straightOrder = DarkFeatures.getBoolean("structure.expr.priority.straightOrder");

  public PriorityItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-priority");
  }

  @Override
  protected Priority getById(String id) {
    return myConstantsManager.getPriorityObject(id);
  }

  @Override
  public ComparableTuple getOrder(Priority item) {
    // sequence order is reversed unless the dark feature asks for straight order
    Long seq = item.getSequence();
    // With the default, sequences 1 and 3 become keys -1 and -3; a priority without a sequence
    // gets NIL.
    return seq == null ? ComparableTuple.NIL : ComparableTuple.of(straightOrder ? seq : -seq);
  }
}
