package com.almworks.jira.structure.rest2g;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An attribute spec as sent over REST: attribute id, value format id and parameters.
 */
@XmlRootElement
public class RestAttributeSpec {
  @XmlElement
  public String id;
  @XmlElement
  public String format;
  @XmlElement
  public Map<String, Object> params;

  @Override
  public String toString() {
    // Params are left out when null or empty, so id "a" with format "f" prints as "a:f".
    return id + (params == null || params.isEmpty() ? "" : String.valueOf(params)) + ":" + format;
  }
}
