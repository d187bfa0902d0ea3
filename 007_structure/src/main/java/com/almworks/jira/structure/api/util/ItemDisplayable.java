package com.almworks.jira.structure.api.util;

/**
 * Plain holder for a description and URL; neither value is checked.
 */
public class ItemDisplayable {
  private final String myDescription;
  private final String myUrl;

  /**
   * Either argument may be null, and the getters then return null.
   */
  public ItemDisplayable(String description, String url) {
    myDescription = description;
    myUrl = url;
  }

  public String getDescription() {
    return myDescription;
  }

  public String getUrl() {
    return myUrl;
  }
}
