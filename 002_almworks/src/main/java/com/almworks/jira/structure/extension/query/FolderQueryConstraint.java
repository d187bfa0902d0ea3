/*
 * Passes the given constraint to ItemTypeQueryConstraint and names the folder item type as the
 * type to select.
 */
package com.almworks.jira.structure.extension.query;

/**
 * An ItemQueryConstraint that selects only folders
 */
public class FolderQueryConstraint extends ItemTypeQueryConstraint {
  public FolderQueryConstraint(ItemQueryConstraint itemQueryConstraint) {
    super(itemQueryConstraint);
  }

  @Override
  public String getItemType() {
    return "com.almworks.jira.structure:type-folder";
  }
}
