/*
 * Carries a structure id, version, issue ids and field specifications.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

public class RestIssueDataRequest {
  public Long structureId;
  public Long version;
  public List<Long> issues;
  public List<String> fieldSpecs;
}
