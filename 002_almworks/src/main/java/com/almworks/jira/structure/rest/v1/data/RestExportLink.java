package com.almworks.jira.structure.rest.v1.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** An entry of the export menu: a web item shown to the user. */
@XmlRootElement
public class RestExportLink {
  /**
   * Public fields serialized by JAXB under their own names; a null field is left out.
   */
  @XmlElement
  public String label;

  @XmlElement
  public String title;

  @XmlElement
  public String iconClasses;

  @XmlElement
  public String moduleKey;

  @XmlElement
  public String url;
}
