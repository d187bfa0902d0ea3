package com.almworks.jira.structure.api.item;

/**
 * Thrown when an item type key or ID is not registered (unchecked: registry look-ups are made where no checked
 * exception is declared).
 */
public class ItemTypeNotFoundException extends RuntimeException {
  public ItemTypeNotFoundException(String message) {
    super(message);
  }

  /**
   * The message names the numeric ID: 7 gives "item type #7 is not registered".
   */
  public ItemTypeNotFoundException(int typeId) {
    super("item type #" + typeId + " is not registered");
  }
}
