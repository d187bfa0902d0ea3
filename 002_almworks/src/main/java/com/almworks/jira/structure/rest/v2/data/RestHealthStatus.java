/*
 * Carries forest source health to REST clients through JAXB; fromModel builds a new instance and
 * copies the stopped flag from the model.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.forest.ForestSourceHealthStatus;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

/**
 * Extensible model for providing information on forest source health to clients.
 */
@XmlRootElement
public class RestHealthStatus {
  /**
   * Defaults to false when an instance is created directly rather than through fromModel.
   */
  @XmlElement
  public boolean stopped;

  public static RestHealthStatus fromModel(@NotNull ForestSourceHealthStatus healthStatus) {
    RestHealthStatus status = new RestHealthStatus();
    status.stopped = healthStatus.isStopped();
    return status;
  }
}
