/*
 * Request body for data export: a forest spec plus boxed ids, each null when absent, for a
 * baseline, a sandbox and a gantt baseline.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.jira.structure.api.rest.RestForestSpec;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestExportDataRequest {
  @XmlElement
  public RestForestSpec forestSpec;

  @XmlElement
  public Long baselineId;

  @XmlElement
  public Long sandboxId;

  @XmlElement
  public Long ganttBaselineId;
}
