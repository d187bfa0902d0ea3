/*
 * The context path is the base URL from StructureUtil.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.util.StructureUtil;

public class FakeRequest {
  public String getContextPath() { return StructureUtil.getBaseUrl(); }
}
