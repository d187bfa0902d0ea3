/*
 * JAXB-serialized description of an effector extension module. It is built from the module
 * descriptor only when the module can be obtained and reports itself available, and instances sort
 * by label.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.lifecycle.ExtensionUtils;
import com.almworks.structure.compat.extension.ModuleDescriptorBridge;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement
public class RestEffector implements Comparable<RestEffector> {
  @XmlElement
  public String module;

  @XmlElement
  public String label;

  @XmlElement
  public String icon;

  @XmlElement
  public String title;

  /**
   * Returns null when the module cannot be obtained or is not available, so callers must skip null
   * results.
   */
  public static RestEffector fromDescriptor(EffectorDescriptor descriptor) {
    Effector effector = ExtensionUtils.getDescriptorBridgeModuleSafe(Effector.class, (ModuleDescriptorBridge) descriptor);
    if (effector == null || !effector.isAvailable())
      return null;
    RestEffector rsg = new RestEffector();
    rsg.module = descriptor.getCompleteKey();
    rsg.label = StructureUtil.nn(descriptor.getLabel());
    rsg.icon = StructureUtil.nn(descriptor.getIconSpanClass());
    rsg.title = StructureUtil.nn(descriptor.getDialogTitle());
    return rsg;
  }

  @Override
  public int compareTo(@NotNull RestEffector o) {
    // Orders by label alone, so two effectors with equal labels compare as equal.
    return label.compareTo(o.label);
  }

}
