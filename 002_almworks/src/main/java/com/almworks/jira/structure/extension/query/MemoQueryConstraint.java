/*
 * Restricts the item constraint to memo items, leaving only the optional summary expression to the
 * user.
 */
package com.almworks.jira.structure.extension.query;

public class MemoQueryConstraint extends ItemTypeQueryConstraint {
  public MemoQueryConstraint(ItemQueryConstraint itemQueryConstraint) {
    super(itemQueryConstraint);
  }

  @Override
  public String getItemType() {
    return "com.almworks.jira.structure:type-memo";
  }
}
