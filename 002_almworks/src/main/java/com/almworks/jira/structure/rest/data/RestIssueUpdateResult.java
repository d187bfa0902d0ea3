/*
 * Reports the outcome of an issue update: a success flag, a new data version, form-level and
 * field-level errors, and a search-result flag.
 */
package com.almworks.jira.structure.rest.data;

import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueUpdateResult {
  @XmlElement
  public boolean success;

  @XmlElement
  public Long newDataVersion;

  @XmlElement
  public List<String> formErrors;

  @XmlElement
  public Map<String, String> fieldErrors;

  @XmlElement
  public Boolean searchResult;

  /**
   * Copies a Jira ErrorCollection into new containers. General messages go to formErrors and
   * field-keyed errors go to fieldErrors. A null collection, or an empty or null part of one,
   * leaves the matching field untouched, so it stays null unless set earlier.
   */
  public void setErrors(ErrorCollection collection) {
    if (collection == null) return;
    Collection<String> messages = collection.getErrorMessages();
    if (messages != null && !messages.isEmpty())
      formErrors = new ArrayList<String>(messages);
    Map<String, String> errors = collection.getErrors();
    if (errors != null && !errors.isEmpty())
      fieldErrors = new HashMap<String, String>(errors);
  }
}
