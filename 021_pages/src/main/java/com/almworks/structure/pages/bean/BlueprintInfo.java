package com.almworks.structure.pages.bean;

/**
 * A kind of page that can be created in a space: a blank page, a blueprint or a template, by its content id.
 */
public class BlueprintInfo {
  public enum ContentType {
    BLANK, BLUEPRINT, TEMPLATE
  }

  private final String myName;
  private final String myContentId;
  private final ContentType myContentType;

  /**
   * Nothing is checked; which content id goes with each type is up to the caller.
   */
  public BlueprintInfo(String name, String contentId, ContentType contentType) {
    myName = name;
    myContentId = contentId;
    myContentType = contentType;
  }

  public String getName() {
    return myName;
  }

  public String getContentId() {
    return myContentId;
  }

  public ContentType getContentType() {
    return myContentType;
  }

  @Override
  public String toString() {
    // For logs, e.g. "Meeting notes (BLUEPRINT abc)".
    return myName + " (" + myContentType + " " + myContentId + ")";
  }
}
