/*
 * JAXB reply carrying whether the license is allowed and any messages to show.
 */
package com.almworks.jira.structure.appsupport.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppSupportResponse {
  @XmlElement
  public Boolean licenseAllowed;
  @XmlElement
  public List<String> messages;
}
