package com.almworks.jira.structure.rest.v1.data;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The editors of an issue's fields for inline editing or creation: for the issue (or the sample issue of a new one),
 * or for a project and issue type; each field's editor HTML or the reason there is none; an error when no field can
 * be shown.
 */
@XmlRootElement
public class RestIssueFields {
  @XmlElement
  public Long issue;

  @XmlElement
  public Long project;

  @XmlElement
  public String issueType;

  /**
   * True when the editors are for creating an issue rather than for editing one.
   */
  @XmlElement
  public boolean forCreate;

  /** False when time is logged and the host's legacy time tracking locks the original estimate. */
  @XmlElement
  public boolean canChangeOriginalEstimate;

  /** The projects the user may create issues in where the plug-in is enabled; null when it is enabled everywhere. */
  @XmlElement
  public List<Long> structuredProjects;

  /** Editors by field id. */
  @XmlElement
  public Map<String, FieldData> fields;

  /**
   * Set when no field can be shown at all, as opposed to the error of a single field.
   */
  @XmlElement
  public String error;

  /**
   * One field's editor, as HTML for editing and for creating; error holds the reason when there is
   * none.
   */
  public static class FieldData {
    @XmlElement
    public String name;

    @XmlElement
    public String editHtml;

    @XmlElement
    public String createHtml;

    @XmlElement
    public String error;
  }
}
