package com.almworks.jira.structure.api.item;

/**
 * Thrown when an item type key or ID is not registered.
 */
public class ItemTypeNotFoundException extends RuntimeException {
  public ItemTypeNotFoundException(String message) {
    super(message);
  }
}
