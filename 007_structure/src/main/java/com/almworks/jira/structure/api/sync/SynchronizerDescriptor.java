package com.almworks.jira.structure.api.sync;

import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

/**
 * Describes a synchronizer; SyncInstance.getSynchronizerModuleKey() returns the identifier of such
 * a descriptor.
 */
public interface SynchronizerDescriptor {
  /**
   *
   * @return synchronizer's user-friendly label
   */
  String getLabel();

  /**
   *
   * @return synchronizer's description
   */
  String getDescription();

  /**
   *
   * @return html page containing short set of rules for synchronization
   */
  String getRules();

  I18nHelper getI18nBean();

  String getCompleteKey();

  String getParametersFormHtml(Map<String, Object> contextParams);
}
