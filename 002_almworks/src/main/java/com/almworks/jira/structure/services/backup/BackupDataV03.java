/*
 * Holder for backup data that wraps a single Forest.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.jira.structure.api.forest.Forest;

class BackupDataV03 {
  public Forest forest;
}
