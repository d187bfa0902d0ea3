/*
 * A JAXB request for creating an item. It extends RestExtensibleRequest with forest and items poll
 * requests, a row id, the item spec, semantics, an under/after/before position and extra
 * parameters.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.rest2g.data.RestExtensibleRequest;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestCreateItemRequest extends RestExtensibleRequest {
  @XmlElement
  public RestForestPollRequest forest;

  @XmlElement
  public RestItemsPollRequest items;

  @XmlElement
  public Long rowId;

  @XmlElement
  public RestItemSpec item;

  @XmlElement
  public Long semantics;

  @XmlElement
  public Long under;

  @XmlElement
  public Long after;

  @XmlElement
  public Long before;

  @XmlElement
  public Map<String, Object> parameters;
}
