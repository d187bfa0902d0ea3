package com.almworks.structure.confluence.helper.rest.data;

import java.util.List;

public class RestPagesValidateAccessRequest {
  /**
   * The answer lists only the ids the caller may see, in request order; unknown ids are dropped.
   */
  public List<Long> pageIds;
}
