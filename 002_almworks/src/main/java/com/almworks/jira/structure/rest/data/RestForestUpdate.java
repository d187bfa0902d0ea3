/*
 * Abstract base for forest updates that serializes a structure id and a version. It has no
 * XmlRootElement of its own; subclasses call the protected constructors, and the no-arg one leaves
 * both values at 0.
 */
package com.almworks.jira.structure.rest.data;

import javax.xml.bind.annotation.XmlElement;

public abstract class RestForestUpdate {
  @XmlElement
  protected long structure;

  @XmlElement
  protected long version;

  protected RestForestUpdate() {
  }

  protected RestForestUpdate(long structure, long version) {
    this.structure = structure;
    this.version = version;
  }

  public long getStructure() {
    return structure;
  }

  public long getVersion() {
    return version;
  }
}
