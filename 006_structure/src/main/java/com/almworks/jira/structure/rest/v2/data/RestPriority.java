package com.almworks.jira.structure.rest.v2.data;

import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.priority.Priority;

import javax.xml.bind.annotation.XmlElement;

/**
 * A priority as the priority picker lists it: id, translated name and description, and its icon's URL on the host
 * (a relative icon path is made absolute with the host's base URL).
 */
public class RestPriority {
  @XmlElement
  public String id;
  @XmlElement
  public String name;
  @XmlElement
  public String description;
  @XmlElement
  public String iconUrl;

  public RestPriority(Priority priority, JiraBaseUrls baseUrls) {
    id = priority.getId();
    name = priority.getNameTranslation();
    description = priority.getDescTranslation();
    String icon = priority.getIconUrl();
    // An icon path "/icons/high.png" becomes the base URL followed by "/icons/high.png". Absolute
    // URLs and null pass through unchanged.
    iconUrl = icon != null && icon.startsWith("/") ? baseUrls.baseUrl() + icon : icon;
  }
}
