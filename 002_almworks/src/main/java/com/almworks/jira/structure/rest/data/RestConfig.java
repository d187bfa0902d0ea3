/*
 * Root element for REST exchanges, holding the list of enabled projects.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestConfig {
  /**
   * Has no initializer, so it stays null unless set or unmarshalled.
   */
  public List<RestProject> enabledProjects;
}
