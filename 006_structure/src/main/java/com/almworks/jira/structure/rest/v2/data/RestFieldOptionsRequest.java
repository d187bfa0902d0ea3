package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/** The options of a field asked for by their ids (the values a field filter holds). */
public class RestFieldOptionsRequest {
  @XmlElement
  public String fieldId;
  /**
   * The ids are sent as strings, whatever the field's own id type is.
   */
  @XmlElement
  public List<String> fieldValues;
}
