/*
 * Request base that adds a map of named extension requests, bound as an XML element, to a job id.
 */
package com.almworks.jira.structure.rest2g.data;

import com.almworks.jira.structure.api.rest.RestJobId;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public abstract class RestExtensibleRequest extends RestJobId {
  @XmlElement
  public Map<String, Object> extensionRequests;
}
