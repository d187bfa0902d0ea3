package com.almworks.jira.structure.rest.v1.data;

import java.util.List;

/**
 * A request to send a link to a shared perspective to other users: the perspective, the recipients' user keys
 * and the sender's message (may be absent).
 */
public class RestPerspectiveEmailRequest {
  /**
   * These fields carry no binding annotations, so they are read under their own names.
   */
  public Long perspectiveId;
  public List<String> recipientKeys;
  public String message;
}
