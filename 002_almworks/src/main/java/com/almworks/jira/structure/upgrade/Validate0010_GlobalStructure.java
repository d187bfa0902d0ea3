/*
 * Validator that gets or creates the global structure through GlobalStructureCreator, using the
 * injected structure and permission managers. It sorts at build 10 and runs once. It reports
 * success whenever that call returns without throwing; any exception propagates to its caller.
 */
package com.almworks.jira.structure.upgrade;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.util.GlobalStructureCreator;
import com.atlassian.jira.security.GlobalPermissionManager;

public class Validate0010_GlobalStructure implements StructureValidator {
  private final StructureManager myStructureManager;
  private final GlobalPermissionManager myPermissionManager;

  public Validate0010_GlobalStructure(StructureManager structureManager, GlobalPermissionManager permissionManager)
  {
    myStructureManager = structureManager;
    myPermissionManager = permissionManager;
  }

  public String getKey() {
    return "0010-global-structure";
  }

  public int getBuildNumber() {
    return 10;
  }

  public boolean isRunOnce() {
    return true;
  }

  public boolean validate() throws Exception {
    GlobalStructureCreator.getOrCreateGlobalStructure(myStructureManager, myPermissionManager);
    return true;
  }
}
