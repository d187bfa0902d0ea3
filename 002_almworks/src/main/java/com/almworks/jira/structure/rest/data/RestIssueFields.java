/*
 * Describes the field forms for editing an issue or creating one. It holds the issue, or the
 * project and issue type, a map of per-field data, an overall error, an estimate flag, and a list
 * of project ids.
 */
package com.almworks.jira.structure.rest.data;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestIssueFields {
  @XmlElement
  public Long issue;

  @XmlElement
  public Boolean forCreate;

  @XmlElement
  public Long project;

  @XmlElement
  public String issueType;

  @XmlElement
  public Map<String, FieldData> fields;

  @XmlElement
  public String error;

  @XmlElement
  public boolean canChangeOriginalEstimate;

  @XmlElement
  public List<Long> structuredProjects;

  /**
   * For one field, holds the field name, its create and edit HTML, and an error message specific
   * to that field.
   */
  public static class FieldData  {
    @XmlElement
    public String name;

    @XmlElement
    public String createHtml;

    @XmlElement
    public String editHtml;

    @XmlElement
    public String error;
  }
}
