package com.almworks.structure.confluence.helper.rest.data;

import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.List;

/**
 * A page to create under its first ancestor, from a template (contentId is the template id) or a
 * blueprint (contentId is the blueprint id), e.g.
 * {"title":"T","space":{"key":"DEV"},"ancestors":[{"id":1}],"contentId":"5","contentType":"TEMPLATE"}.
 */
public class RestPageCreationRequest {
  public String title;
  public SpaceRef space;
  /**
   * Without ancestors the request fails with "Parent page cannot be empty."
   */
  public List<PageRef> ancestors;
  public String contentId;
  /**
   * Matched without regard to case: both "template" and "TEMPLATE" work.
   */
  public String contentType;

  public static class SpaceRef {
    public String key;

    public String getKey() {
      return key;
    }
  }

  public static class PageRef {
    private Long myId;

    public ContentId getId() {
      // A missing id stays null instead of becoming a ContentId.
      return myId == null ? null : ContentId.of(myId);
    }

    public void setId(Long id) {
      myId = id;
    }
  }
}
