/*
 * JAXB result of a structure query: issue and unstructured data as strings, the unstructured
 * count, any ErrorReport entries, the scope and an optional view.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestQueryResult {
  @XmlElement
  public String issues;
  @XmlElement
  public String unstructured;
  /**
   * Boxed, so it stays null and is left out when no count was set.
   */
  @XmlElement
  public Integer unstructuredCount;
  @XmlElement
  public List<ErrorReport> errors;
  @XmlElement
  public String scope;
  @XmlElement
  public RestView view;

  @Override
  public String toString() {
    return "RestQueryResult{" +
            "issues='" + issues + '\'' +
            ", unstructured='" + unstructured + '\'' +
            ", unstructuredCount=" + unstructuredCount +
            ", errors=" + errors +
            ", scope='" + scope + '\'' +
            '}';
  }
}
