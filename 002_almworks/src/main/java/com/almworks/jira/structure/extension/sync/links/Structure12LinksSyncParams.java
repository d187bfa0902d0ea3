/*
 * Carries three link-synchronizer settings in an older serialized layout. When Java serialization
 * reads one back, readResolve builds a Structure2xLinksSyncParams from those settings and returns
 * it in place of this object.
 */
package com.almworks.jira.structure.extension.sync.links;

import java.io.Serializable;

/**
 * Legacy serialized form of link synchronizer params; replaced by {@link Structure2xLinksSyncParams} when deserialized.
 */
public class Structure12LinksSyncParams implements Serializable {
  /**
   * Fixed so that streams written with this layout can still be read; changing it makes them fail
   * to deserialize.
   */
  private static final long serialVersionUID = 2980034654478844938L;

  private long myLinkTypeId;

  private boolean myChildDirectionInward;

  private boolean myExclusiveUseOfLinkType;

  public Structure12LinksSyncParams() {
  }

  public long getLinkTypeId() {
    return myLinkTypeId;
  }

  public void setLinkTypeId(long linkTypeId) {
    myLinkTypeId = linkTypeId;
  }

  public boolean isChildDirectionInward() {
    return myChildDirectionInward;
  }

  public void setChildDirectionInward(boolean childDirectionInward) {
    myChildDirectionInward = childDirectionInward;
  }

  public boolean isExclusiveUseOfLinkType() {
    return myExclusiveUseOfLinkType;
  }

  public void setExclusiveUseOfLinkType(boolean exclusiveUseOfLinkType) {
    myExclusiveUseOfLinkType = exclusiveUseOfLinkType;
  }

  /**
   * The other fields of the new object keep their Java defaults (0, false, null).
   */
  private Object readResolve() {
    Structure2xLinksSyncParams params2x = new Structure2xLinksSyncParams();
    params2x.setLinkTypeId(myLinkTypeId);
    params2x.setChildDirectionInward(myChildDirectionInward);
    params2x.setExclusiveUseOfLinkType(myExclusiveUseOfLinkType);
    return params2x;
  }
}
