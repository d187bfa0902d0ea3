package com.almworks.jira.structure.extension;

import com.almworks.jira.structure.api.effector.Effector;

/**
 * The descriptor of an effector module.
 */
public interface EffectorDescriptor extends AutomationDescriptor<Effector> {
  /** The HTML of the effector's icon. */
  String getIconSpan();
}
