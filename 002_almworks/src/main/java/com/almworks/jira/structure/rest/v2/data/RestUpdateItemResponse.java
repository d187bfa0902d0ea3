package com.almworks.jira.structure.rest.v2.data;

import com.almworks.structure.commons.rest.RestItemsUpdate;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Whether the item's fields were changed; if not, the form and field errors say why.
 */
@XmlRootElement
public class RestUpdateItemResponse extends RestUpdateResponse {
  /**
   * When false, formErrors holds errors for the whole form and fieldErrors the errors by field.
   */
  @XmlElement
  public boolean success;

  @XmlElement
  public List<String> formErrors;

  @XmlElement
  public Map<String, String> fieldErrors;

  @XmlElement
  public RestItemsUpdate itemsUpdate;
}
