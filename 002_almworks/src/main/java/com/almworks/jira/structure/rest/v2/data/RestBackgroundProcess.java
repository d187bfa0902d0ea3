/*
 * A JAXB bean describing a background process for display: HTML title and status, percent
 * complete, an optional link and a finished flag.
 */
package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestBackgroundProcess {

  @XmlElement
  public Long id;

  @XmlElement
  public String titleHtml;

  @XmlElement
  public String statusHtml;

  @XmlElement
  public Integer percentComplete;

  @XmlElement
  public String linkText;

  @XmlElement
  public String linkUrl;

  @XmlElement
  public Boolean finished;
}
