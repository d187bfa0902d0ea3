package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.effector.process.EffectorProcess;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** Where an effector process stands: its status, how far it got (percent) and whether it was asked to stop. */
@XmlRootElement
public class RestEffectorProcessStatus {
  @XmlElement
  public EffectorProcess.Status status;

  @XmlElement
  public int percentComplete;

  @XmlElement
  public boolean cancelled;

  /**
   * Needed by the binding.
   */
  public RestEffectorProcessStatus() {
  }

  /**
   * cancelled records that a stop was asked for; it does not by itself say the process has
   * stopped.
   */
  public RestEffectorProcessStatus(EffectorProcess.Status status, int percentComplete, boolean cancelled) {
    this.status = status;
    this.percentComplete = percentComplete;
    this.cancelled = cancelled;
  }
}
