/*
 * Copies a Jira issue constant for REST output: its id, its translated name and description, its
 * icon URL HTML, and its sequence. Subclasses such as RestIssueType reuse the copying constructor.
 */
package com.almworks.jira.structure.rest.data;

import com.almworks.jira.structure.util.La;
import com.atlassian.jira.issue.IssueConstant;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueConstant {
  /**
   * Works as a converter for use with La mappings. It returns null for a null constant rather than
   * calling the constructor, which would dereference it.
   */
  public static final La<IssueConstant, RestIssueConstant> FROM_CONSTANT = new La<IssueConstant, RestIssueConstant>() {
    @Override
    public RestIssueConstant la(IssueConstant constant) {
      return constant == null ? null : new RestIssueConstant(constant);
    }
  };

  @XmlElement
  public String id;

  @XmlElement
  public String name;

  @XmlElement
  public String description;

  @XmlElement
  public String iconUrl;

  @XmlElement
  public Long sequence;

  /**
   * JAXB needs this constructor to build instances on input.
   */
  public RestIssueConstant() {
  }

  public RestIssueConstant(IssueConstant constant) {
    id = constant.getId();
    name = constant.getNameTranslation();
    description = constant.getDescTranslation();
    iconUrl = constant.getIconUrlHtml();
    sequence = constant.getSequence();
  }
}
