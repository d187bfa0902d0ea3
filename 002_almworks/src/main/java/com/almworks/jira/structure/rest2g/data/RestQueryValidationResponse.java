package com.almworks.jira.structure.rest2g.data;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The errors a query validation found; null when there are none. */
@XmlRootElement
public class RestQueryValidationResponse {
  @XmlElement
  public Collection<String> errors;

  /**
   * Keeps the collection passed in, not a copy; a null or empty one is stored as it is.
   */
  public static RestQueryValidationResponse error(Collection<String> errors) {
    RestQueryValidationResponse r = new RestQueryValidationResponse();
    r.errors = errors;
    return r;
  }
}
