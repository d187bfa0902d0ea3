/*
 * Shows a fragment only when a license exists and the current user has ADMIN permission on the
 * Structure under the "structure" context key. shouldDisplay runs the check inside
 * StructureAuth.sudo for that user and returns false if a StructureStoppedException is thrown.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

@SuppressWarnings("deprecation")
public class UserCanAdminStructureCondition implements Condition {
  private final StructureManager myStructureManager;
  private final StructureLicenseManager myLicenseManager;

  public UserCanAdminStructureCondition(StructureManager structureManager, StructureLicenseManager licenseManager) {
    myStructureManager = structureManager;
    myLicenseManager = licenseManager;
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
  }

  @Override
  public boolean shouldDisplay(final Map<String, Object> context) {
    // The user is read before sudo is entered and is passed to it, so the check runs as whoever is
    // current when rendering starts.
    ApplicationUser user = StructureAuth.getUser();
    try {
      return StructureAuth.sudo(user, false, new SimpleCallable<Boolean>() {
        @Override
        public Boolean call() {
          return shouldDisplaySafe(context);
        }
      });
    } catch (StructureStoppedException e) {
      return false;
    }
  }

  /**
   * This method is public and can be called directly, but then it runs in the caller's own auth
   * context and without the StructureStoppedException handling.
   */
  public boolean shouldDisplaySafe(Map<String, Object> context) {
    if (!myLicenseManager.hasAnyLicense())
      return false;

    Object structureObj = context.get("structure");
    // A missing or non-Structure context value returns false before any permission lookup.
    if (!(structureObj instanceof Structure))
      return false;

    Structure structure = (Structure) structureObj;
    return myStructureManager.isAccessible(structure.getId(), PermissionLevel.ADMIN);
  }
}
