package com.almworks.structure.confluence.helper.rest.data;

public class RestMovePageToSpaceRequest {
  public long pageId;
  /**
   * The key of the space the page goes to, e.g. "OPS".
   */
  public String spaceKey;
}
