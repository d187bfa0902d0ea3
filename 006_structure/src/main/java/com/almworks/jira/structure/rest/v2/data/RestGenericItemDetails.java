package com.almworks.jira.structure.rest.v2.data;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A generic item's values with the structure fields that show them.
 */
@XmlRootElement
public class RestGenericItemDetails {
  @XmlElement
  private RestGenericItem item;

  @XmlElement
  private List<RestStructureField> fields;

  public void setItem(RestGenericItem item) {
    this.item = item;
  }

  public void setFields(List<RestStructureField> fields) {
    this.fields = fields;
  }
}
