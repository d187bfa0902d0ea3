package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.generator.StructureGenerator;

/**
 * The descriptor of a generator module, with the messages shown when the generator blocks an add, move or remove.
 */
public interface GeneratorDescriptor<G extends StructureGenerator> extends AutomationDescriptor<G> {
  /**
   * Texts shown when the generator blocks the matching operation, one text per kind.
   */
  String getAddBlockedMessage();

  String getMoveBlockedMessage();

  String getRemoveBlockedMessage();
}
