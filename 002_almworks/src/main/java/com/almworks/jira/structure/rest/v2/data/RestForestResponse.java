package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;
import com.almworks.jira.structure.api.rest.RestVersion;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A forest at its latest version: its rows written as a formula, with the item types it names. */
@XmlRootElement
public class RestForestResponse {
  @XmlElement
  public RestForestSpec spec;

  /**
   * The latest version, to be sent back in the next poll so that only later changes come.
   */
  @XmlElement
  public RestVersion version;

  @XmlElement
  public String formula;

  @XmlElement
  public Map<String, String> itemTypes;
}
