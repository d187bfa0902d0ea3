/*
 * Lets an item type mark, in one call over a whole identity set, the items a user cannot access.
 */
package com.almworks.jira.structure.services.item;

import com.almworks.jira.structure.api2g.item.ItemIdentitySet;
import com.atlassian.jira.user.ApplicationUser;

public interface BulkAccessCheckingItemType {
  void filterInaccessible(ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector);
}
