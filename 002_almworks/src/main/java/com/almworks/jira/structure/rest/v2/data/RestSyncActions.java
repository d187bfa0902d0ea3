package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.rest.RestJobId;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Synchronizer actions, one group a synchronizer run: each group is a JSON array of actions,
 * paired by position with the module key of the synchronizer that made them.
 */
@XmlRootElement
public class RestSyncActions extends RestJobId {
  /**
   * Kept the same length as syncModuleKeys: the group at index i came from the synchronizer at
   * index i.
   */
  @XmlElement
  public List<String> actionGroups;

  @XmlElement
  public List<String> syncModuleKeys;
}
