package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The projects Structure is on for: all of them, or the ones picked. In an update, a null field is left as it is. */
@XmlRootElement
public class RestEnabledProjects {
  /**
   * Boxed, so that null can mean "leave unchanged" in an update, distinct from false.
   */
  @XmlElement
  public Boolean enabledForAllProjects;

  @XmlElement
  public List<Long> pickedProjectIds;
}
