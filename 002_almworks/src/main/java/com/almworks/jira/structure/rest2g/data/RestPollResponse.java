package com.almworks.jira.structure.rest2g.data;

import com.almworks.structure.commons.rest.RestForestUpdate;
import com.almworks.structure.commons.rest.RestItemsUpdate;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The changes of each polled forest and of items since the client's versions, the item types named in them. */
@XmlRootElement
public class RestPollResponse {
  /**
   * One update per polled forest, holding what changed since the version given for it in the
   * request.
   */
  @XmlElement
  public List<RestForestUpdate> forestUpdates;

  @XmlElement
  public RestItemsUpdate itemsUpdate;

  @XmlElement
  public Map<String, String> itemTypes;

  @XmlElement
  public Map<String, Object> extensionData;
}
