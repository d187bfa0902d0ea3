package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The forests whose generation is stopped or resumed; the answer to a resume lists the forests resumed. */
@XmlRootElement
public class RestGenerationRequest {
  /**
   * The same field carries the request and, for a resume, the answer.
   */
  @XmlElement
  public List<RestForestSpec> forestSpecs;
}
