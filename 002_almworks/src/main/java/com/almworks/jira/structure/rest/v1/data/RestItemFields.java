package com.almworks.jira.structure.rest.v1.data;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The editors of a generic item's structure fields (a memo's, for example) for inline editing: the item, each field's
 * editor HTML or the reason there is none; an error when the item or field cannot be edited.
 */
@XmlRootElement
public class RestItemFields {
  @XmlElement
  public Long id;

  @XmlElement
  public String itemId;

  @XmlElement
  public String itemType;

  /** Editors by field id. */
  @XmlElement
  public Map<String, FieldData> fields;

  /**
   * Set when the item itself cannot be edited, as opposed to the error of a single field.
   */
  @XmlElement
  public String error;

  /**
   * One field's editor; error holds the reason when this field cannot be edited.
   */
  public static class FieldData {
    @XmlElement
    public String id;

    @XmlElement
    public String name;

    @XmlElement
    public String editHtml;

    @XmlElement
    public String error;
  }
}
