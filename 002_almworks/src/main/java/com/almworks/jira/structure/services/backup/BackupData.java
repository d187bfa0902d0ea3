/*
 * Groups backup contents in one mutable holder: string properties, full structure data, and
 * synchronizer definitions keyed by Long.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.SynchronizerDefinition;

import java.util.List;
import java.util.Map;

class BackupData {
  /**
   * Fields start null until assigned.
   */
  public Map<String, String> properties;
  public List<StructureBackend.FullStructureData> structures;
  public Map<Long, SynchronizerDefinition> synchronizers;
}
