package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.effect.RestEffectBatch;
import com.almworks.structure.commons.rest.RestForestUpdate;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The outcome of a forest update: how many actions succeeded, the error that stopped the rest,
 * the forest updates since the client's version, rows replaced (old and new ids side by side) and
 * the effects applied, with the batch ids to undo them.
 */
@XmlRootElement
public class RestUpdateResponse {
  /**
   * Actions run in order, so when updateError is set this is also the index of the action that
   * failed.
   */
  @XmlElement
  public int successfulActions;

  @XmlElement
  public RestUpdateError updateError;

  @XmlElement
  public List<RestForestUpdate> forestUpdates;

  @XmlElement
  public Map<String, String> itemTypes;

  /**
   * Read together with newRowIds: the row at each index here was replaced by the row at the same
   * index there.
   */
  @XmlElement
  public List<Long> oldRowIds;

  @XmlElement
  public List<Long> newRowIds;

  @XmlElement
  public List<RestEffectBatch> effects;

  @XmlElement
  public List<Long> undoEffects;

  @XmlElement
  public List<RestEffectProblem> problems;

  @XmlElement
  public Map<String, Object> extensionData;
}
