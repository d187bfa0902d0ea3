/*
 * Carries version strings, permission flags and a list of Jira fields for a client widget, all as
 * JAXB elements. convertFields turns navigable fields into FieldItem records and adds JSON schema
 * details only for fields that expose them.
 */
package com.almworks.jira.structure.rest.data;

import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.rest.RestAwareField;
import com.atlassian.jira.issue.fields.rest.json.JsonType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestWidgetConfig {
  @XmlElement
  public String structureVersion;

  @XmlElement
  public String jiraVersion;

  @XmlElement
  public List<FieldItem> jiraFields;

  @XmlElement
  public Boolean canCreate;
  
  @XmlElement
  public Boolean licenseInvalid;

  @XmlElement
  public Boolean canBulkChange;

  @XmlElement
  public Boolean canCreateViews;
  
  @XmlElement
  public Boolean canShareViews;

  @XmlElement
  public Boolean admin;

  /**
   * A null input yields an empty list, never null. Fields that are not a RestAwareField keep type,
   * items and custom as null. For the others, these three values come from the field's JSON
   * schema.
   */
  public static List<FieldItem> convertFields(List<NavigableField> fields) {
    ArrayList<FieldItem> r = new ArrayList<FieldItem>();
    if (fields != null) {
      for (NavigableField field : fields) {
        FieldItem item = new FieldItem();
        item.id = field.getId();
        item.name = field.getName();
        if (field instanceof RestAwareField) {
          JsonType schema = ((RestAwareField)field).getJsonSchema();
          item.type = schema.getType();
          item.items = schema.getItems();
          item.custom = schema.getCustom();
        }
        r.add(item);
      }
    }
    return r;
  }

  @XmlRootElement
  public static class FieldItem {
    @XmlElement
    public String id;

    @XmlElement
    public String name;

    @XmlElement
    public String type;

    @XmlElement
    public String items;

    @XmlElement
    public String custom;
  }
}
