/*
 * Request body that inherits a job id and lists, for each forest spec, the rows and attributes
 * whose values are wanted, with a signature on each entry.
 */
package com.almworks.jira.structure.rest2g;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public final class RestValueRequest extends RestJobId {
  @XmlElement
  public List<ForestRowValueRequest> requests;

  public RestValueRequest() {
  }

  @XmlRootElement
  public static class ForestRowValueRequest {
    @XmlElement
    public RestForestSpec forestSpec;

    @XmlElement
    public long signature;

    @XmlElement
    public List<Long> rows;

    @XmlElement
    public List<RestAttributeSpec> attributes;
  }
}
