/*
 * JAXB-mapped copy of a forest source health status: the stopped flag plus two generator lists.
 * fromModel reads the model once and turns its generation-time and hit-limit maps into those lists
 * through build.
 */
package com.almworks.structure.commons.rest;

import com.almworks.integers.LongLongMap;
import com.almworks.jira.structure.api.forest.ForestSourceHealthStatus;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement
public class RestHealthStatus {
  @XmlElement
  public boolean stopped;
  @XmlElement
  public List<RestGeneratorInfo> generatorTimes;
  @XmlElement
  public List<RestGeneratorInfo> hitLimits;

  public static RestHealthStatus fromModel(@NotNull ForestSourceHealthStatus healthStatus) {
    RestHealthStatus status = new RestHealthStatus();
    status.stopped = healthStatus.isStopped();
    status.generatorTimes = build(healthStatus.getGenerationTimes());
    status.hitLimits = build(healthStatus.getHitLimits());
    return status;
  }

  /**
   * Streams the map's pairs sequentially and makes one RestGeneratorInfo from each left/right
   * pair, keeping the map's iteration order; an empty map yields an empty list.
   */
  private static List<RestGeneratorInfo> build(LongLongMap longMap){
    return StreamSupport.stream(longMap.spliterator(), false)
      .map(i -> RestGeneratorInfo.build(i.left(), i.right()))
      .collect(Collectors.toList());
  }
}
