/*
 * Holds an immutable id, structure id and spec, and checks validity: both ids positive and the
 * spec not blank.
 */
package com.almworks.jira.structure.services;

import org.apache.commons.lang3.StringUtils;

public class PerspectiveBean {
  private final long myId;
  private final long myStructureId;
  private final String mySpec;

  public PerspectiveBean(long id, long structureId, String spec) {
    myId = id;
    myStructureId = structureId;
    mySpec = spec;
  }

  public long getId() {
    return myId;
  }

  public long getStructureId() {
    return myStructureId;
  }

  public String getSpec() {
    return mySpec;
  }

  public boolean isValid() {
    return myId > 0 && isValid(myStructureId, mySpec);
  }

  /**
   * Usable without a bean; a null or nonpositive structure id, or a null, empty or whitespace-only
   * spec, fails.
   */
  public static boolean isValid(Long structureId, String spec) {
    return structureId != null && structureId > 0 && !StringUtils.isBlank(spec);
  }
}
