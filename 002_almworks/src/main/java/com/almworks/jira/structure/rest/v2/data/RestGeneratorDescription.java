package com.almworks.jira.structure.rest.v2.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A generator's description as shown to users, with the generator's id. */
@XmlRootElement
public class RestGeneratorDescription {
  @XmlElement
  public String description;

  /**
   * A primitive long, so an unset id is sent as 0 rather than left out.
   */
  @XmlElement
  public long generatorId;

  public RestGeneratorDescription() {
  }

  public RestGeneratorDescription(String description, long generatorId) {
    this.description = description;
    this.generatorId = generatorId;
  }
}
