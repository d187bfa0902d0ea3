package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SynchronizerDescriptor;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;

import java.util.Map;

/**
 * The descriptor of a synchronizer module, as the host-version twins implement it.
 */
public interface SynchronizerDescriptorBridge extends ModuleDescriptorBridge<StructureSynchronizer>, SynchronizerDescriptor {
  /**
   * The synchronizer's place when synchronizers are listed.
   */
  int getOrder();

  /**
   * The name users see for the synchronizer.
   */
  String getLabel();

  /** The HTML that describes what the synchronizer does. */
  String getRules();

  /** The HTML form of the synchronizer's parameters, filled with the given values. */
  String getParametersFormHtml(Map<String, Object> formParams);
}
