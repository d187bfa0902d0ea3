package com.almworks.structure.confluence.helper.rest.data;

/**
 * position: "above" or "below" the target page, or "append" as its last child.
 */
public class RestMovePageRequest {
  public long sourcePageId;
  public long targetPageId;
  /**
   * Any other value is refused with 400.
   */
  public String position;
}
