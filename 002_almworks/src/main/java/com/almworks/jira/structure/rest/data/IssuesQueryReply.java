/*
 * Reply to an issues query, bound to XML through JAXB, holding issue, unstructured and scope
 * strings, an unstructured count and error reports, each null until set.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IssuesQueryReply {
  @XmlElement
  public String issues;

  @XmlElement
  public String unstructured;

  @XmlElement
  public Integer unstructuredCount;

  @XmlElement
  public List<ErrorReport> errors;

  @XmlElement
  public String scope;

  /**
   * String fields are wrapped in single quotes, so a null issues field prints as 'null', while
   * unstructuredCount and errors print bare.
   */
  @Override
  public String toString() {
    return "IssuesQueryReply{" +
      "issues='" + issues + '\'' +
      ", unstructured='" + unstructured + '\'' +
      ", unstructuredCount=" + unstructuredCount +
      ", errors=" + errors +
      ", scope='" + scope + '\'' +
      '}';
  }
}
