/*
 * Copies resource-leveling progress from a LevelingInfoBean into a serializable object whose field
 * initializers act as the defaults.
 */
package com.almworks.structure.gantt.rest.data;

import com.almworks.structure.commons.rest.data.RestUser;
import com.almworks.structure.gantt.leveling.LevelingInfoBean;

import java.util.Collections;
import java.util.List;

public class RestResourceLevelingInfo {
  /**
   * These initial values are what is sent when no bean is given: zero progress, empty node id, no
   * user, an empty resource list.
   */
  public byte progress = 0;
  public String nodeId = "";
  public long version = 0;
  public RestUser user;
  public long startTimestamp = 0;
  public boolean isAllowedToStop = false;
  public int startDay = 0;
  public List<String> resources = Collections.emptyList();

  public static RestResourceLevelingInfo of(LevelingInfoBean levelingInfoBean) {
    RestResourceLevelingInfo result = new RestResourceLevelingInfo();

    // A null bean yields an all-default object rather than null.
    if (levelingInfoBean != null) {
      result.progress = levelingInfoBean.getProgress();

      result.nodeId = levelingInfoBean.getNodeId();

      result.version = levelingInfoBean.getVersion();

      result.user = levelingInfoBean.getUser();

      result.startTimestamp = levelingInfoBean.getStartTimestamp();

      result.isAllowedToStop = levelingInfoBean.isAllowedToStop();

      result.startDay = levelingInfoBean.getStartDay();

      // The bean's list is stored as is, with no copy.
      result.resources = levelingInfoBean.getResources();
    }
    return result;
  }
}
