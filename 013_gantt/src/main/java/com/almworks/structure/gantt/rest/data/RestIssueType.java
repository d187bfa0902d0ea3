/*
 * Copies a Jira issue type into an XML/JSON-serializable form with its id, name, description and
 * icon URL.
 */
package com.almworks.structure.gantt.rest.data;

import com.atlassian.jira.issue.issuetype.IssueType;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement
public class RestIssueType {
  @XmlElement
  public String id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;
  @XmlElement
  public String iconUrl;

  @NotNull
  public static RestIssueType fromType(@NotNull IssueType issueType) {
    RestIssueType result = new RestIssueType();
    result.id = issueType.getId();
    // Name and description take the translated variants, not the raw values.
    result.name = issueType.getNameTranslation();
    result.description = issueType.getDescTranslation();
    // The HTML form of the icon URL is used.
    result.iconUrl = issueType.getIconUrlHtml();
    return result;
  }
}
