/*
 * A JAXB bean wrapping one flag that tells whether a description has been shown.
 */
package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestDescriptionShown {

  @XmlElement
  public boolean descriptionShown;

  public RestDescriptionShown(boolean value) {
    descriptionShown = value;
  }
}
