package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;

/** A field whose options can be chosen (a field filter's field): its id and its name as the user reads it. */
public class RestSupportedIssueField {
  @XmlElement
  public String id;
  @XmlElement
  public String name;

  /**
   * The name is for display; requests refer to the field by id.
   */
  public RestSupportedIssueField(String id, String name) {
    this.id = id;
    this.name = name;
  }
}
