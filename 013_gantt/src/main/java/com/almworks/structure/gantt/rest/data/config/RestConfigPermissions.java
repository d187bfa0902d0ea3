/*
 * Holds the owner and visibility of a config, and can fill in the owner key from the owner name.
 */
package com.almworks.structure.gantt.rest.data.config;

import com.atlassian.jira.exception.NotFoundException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.apache.commons.lang3.StringUtils;

public class RestConfigPermissions {
  public String ownerName;
  public String ownerKey;
  public boolean isPublic;

  public void updateOwnerKey(UserManager userManager) {
    // Looks up only when the key is empty and a name is given. An existing key wins, and nothing
    // is looked up.
    if (StringUtils.isEmpty(ownerKey) && !StringUtils.isEmpty(ownerName)) {
      ApplicationUser owner = userManager.getUserByName(ownerName);
      if (owner == null) {
        // An unknown name fails with NotFoundException instead of leaving the key empty.
        throw new NotFoundException("User with name " + ownerName + " couldn't be found");
      }
      ownerKey = owner.getKey();
    }
  }
}
