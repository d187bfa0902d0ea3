/*
 * Body of the macro settings response, also used to parse Jira's reply. It carries choice lists,
 * an authorisation URL when the user must grant access, and an error text.
 */
package com.almworks.structure.confluence.macro.web;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestSettings {
  @XmlElement
  public List<RestEntity> applinks;
  @XmlElement
  public List<RestEntity> structures;
  @XmlElement
  public List<RestEntity> views;
  @XmlElement
  public List<RestEntity> savedfilters;
  /**
   * Set only when the Jira link needs the user to authorise. Otherwise it stays null.
   */
  @XmlElement
  public String authurl;
  /**
   * Localized or remote error text. Null when the request succeeded without one.
   */
  @XmlElement
  public String error;
  @XmlElement
  public Boolean structureInstalled;
}
