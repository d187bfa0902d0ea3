/*
 * A JAXB bean reporting date validation as a validity flag, the resulting date text and an error
 * message.
 */
package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestDateValidationResponse {

  @XmlElement
  public boolean isValid;

  @XmlElement
  public String resultDate;

  @XmlElement
  public String error;
}
