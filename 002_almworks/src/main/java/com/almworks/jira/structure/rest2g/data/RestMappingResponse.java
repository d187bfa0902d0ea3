package com.almworks.jira.structure.rest2g.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The requested rows, their mapped ids for each forest (by index), and the items version. */
@XmlRootElement
public class RestMappingResponse {
  @XmlElement
  public List<Long> rows;

  /**
   * One entry per requested forest; in each, mappedRows lines up with rows by index.
   */
  @XmlElement
  public List<MappingResponse> mappings;

  @XmlElement
  public RestVersion itemsVersion;

  public static class MappingResponse {
    @XmlElement
    public RestForestSpec forestSpec;

    @XmlElement
    public List<Long> mappedRows;
  }
}
