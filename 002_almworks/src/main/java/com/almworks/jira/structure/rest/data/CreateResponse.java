/*
 * Reply for a create request that adds the new issue's id as an XML element to the update and
 * error reports passed to UploadResponse.
 */
package com.almworks.jira.structure.rest.data;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CreateResponse extends UploadResponse {
  @XmlElement
  protected long newIssue;

  /**
   * JAXB needs this no-argument constructor to build the object when reading XML, and newIssue is
   * then 0.
   */
  public CreateResponse() {
  }

  public CreateResponse(long newIssue, Object update, Collection<? extends ErrorReport> errors) {
    super(update, errors);
    this.newIssue = newIssue;
  }
}
