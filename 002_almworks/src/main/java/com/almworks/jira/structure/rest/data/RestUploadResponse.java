/*
 * Pairs the forest update produced by an upload with any error reports collected along the way.
 */
package com.almworks.jira.structure.rest.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestUploadResponse {
  @XmlElement
  public RestForestUpdate update;
  @XmlElement
  public List<ErrorReport> errors;

  /**
   * JAXB needs this no-argument constructor to unmarshal the class.
   */
  public RestUploadResponse() {
  }

  public RestUploadResponse(RestForestUpdate update, Collection<? extends ErrorReport> errors) {
    this.update = update;
    // A null or empty collection becomes null, so no errors element is written. A non-empty one is
    // copied into a new ArrayList, so later changes to the caller's collection do not show here.
    this.errors = errors == null || errors.isEmpty() ? null : new ArrayList<ErrorReport>(errors);
  }

  @Override
  public String toString() {
    return "RestUploadResponse{" +
      "update=" + update +
      ", errors=" + errors +
      '}';
  }
}
