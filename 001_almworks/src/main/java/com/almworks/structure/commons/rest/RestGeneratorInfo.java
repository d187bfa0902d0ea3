/*
 * REST payload pairing a generator id with arbitrary data.
 */
package com.almworks.structure.commons.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestGeneratorInfo {
  @XmlElement
  public long generatorId;
  @XmlElement
  public Object data;

  /**
   * Factory that fills both fields; data is stored as given, with no null check.
   */
  public static RestGeneratorInfo build(long generatorId, Object data) {
    RestGeneratorInfo info = new RestGeneratorInfo();
    info.generatorId = generatorId;
    info.data = data;
    return info;
  }
}
