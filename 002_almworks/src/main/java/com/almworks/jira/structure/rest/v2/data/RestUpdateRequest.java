package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;
import com.almworks.jira.structure.rest2g.data.RestExtensibleRequest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Actions to run in order on a forest, made by the client at the given version of it. */
@XmlRootElement
public class RestUpdateRequest extends RestExtensibleRequest {
  /**
   * The forest the actions change; the response carries this forest's updates since the given
   * version.
   */
  @XmlElement
  public RestForestSpec spec;

  @XmlElement
  public RestVersion version;

  /**
   * Run in list order; the response counts how many succeeded before an error stopped the rest.
   */
  @XmlElement
  public List<RestAction> actions;
}
