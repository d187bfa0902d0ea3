/*
 * A JAXB response for item creation. It extends RestUpdateResponse with form and field errors, the
 * new item's id and an items update.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.RestItemsUpdate;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestCreateItemResponse extends RestUpdateResponse {
  @XmlElement
  public List<String> formErrors;

  @XmlElement
  public Map<String, String> fieldErrors;

  @XmlElement
  public String itemId;

  @XmlElement
  public RestItemsUpdate itemsUpdate;
}
