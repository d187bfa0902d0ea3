/*
 * Holds an arbitrary update object plus an optional list of error reports as a JAXB root element,
 * so both are written as XML elements.
 */
package com.almworks.jira.structure.rest.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UploadResponse {
  @XmlElement
  protected Object update;

  @XmlElement
  public List<ErrorReport> errors;

  /**
   * JAXB needs a no-argument constructor to create instances when unmarshalling.
   */
  public UploadResponse() {
  }

  public UploadResponse(Object update, Collection<? extends ErrorReport> errors) {
    this.update = update;
    // A null or empty collection is stored as null, not an empty list; otherwise the reports are
    // copied into a new ArrayList.
    this.errors = errors != null && !errors.isEmpty() ? new ArrayList<ErrorReport>(errors) : null;
  }

  @Override
  public String toString() {
    return "UploadResponse{" +
        "update=" + update +
        ", errors=" + errors +
        '}';
  }
}
