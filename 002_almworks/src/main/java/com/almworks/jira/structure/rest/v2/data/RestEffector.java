/*
 * A JAXB bean describing an effector module for the client: complete module key, label, icon span
 * class and dialog title. Instances are built from an EffectorDescriptor and sorted by label.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.EffectorDescriptor;
import com.almworks.jira.structure.util.Util;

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
   * Returns null, not a bean, when the module cannot be loaded or reports itself unavailable, so
   * callers must skip null results.
   */
  public static RestEffector fromDescriptor(EffectorDescriptor descriptor) {
    Effector effector = Util.getModuleSafe(Effector.class, descriptor);
    if (effector == null || !effector.isAvailable()) {
      return null;
    }
    RestEffector rsg = new RestEffector();
    rsg.module = descriptor.getCompleteKey();
    rsg.label = StructureUtil.nn(descriptor.getLabel());
    rsg.icon = StructureUtil.nn(descriptor.getIconSpanClass());
    rsg.title = StructureUtil.nn(descriptor.getDialogTitle());
    return rsg;
  }

  @Override
  public int compareTo(@NotNull RestEffector o) {
    // Compares by label alone, so two effectors with the same label compare as equal whatever
    // their module keys.
    return label.compareTo(o.label);
  }
}
