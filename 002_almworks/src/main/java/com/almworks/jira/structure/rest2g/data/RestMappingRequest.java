package com.almworks.jira.structure.rest2g.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The forests to map the rows through, and the rows to map. */
@XmlRootElement
public class RestMappingRequest {
  @XmlElement
  public List<RestForestSpec> forestSpecs;

  /**
   * Each of these rows is mapped through every forest in forestSpecs.
   */
  @XmlElement
  public List<Long> rows;
}
