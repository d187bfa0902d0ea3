/*
 * JAXB-bound bean that carries a license decision and messages; the boxed licenseAllowed may be
 * null.
 */
package com.almworks.jira.structure.services.appsupport.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AppSupportResponse {
  @XmlElement public Boolean licenseAllowed;
  @XmlElement public List<String> messages;
}
