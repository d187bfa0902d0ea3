/*
 * Serializable holder of project, rank-field, force-subtasks and epic settings. On deserialization
 * readResolve swaps it for a Structure2xGHSyncParams with the same values, so code that reads
 * these streams gets that type back.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.jira.structure.ext.sync2g.agile.Structure2xGHSyncParams;

import java.io.Serializable;

public class Structure12GHSyncParams implements Serializable {
  /**
   * Must stay fixed: a different value would make existing serialized streams fail to deserialize
   * into this class.
   */
  private static final long serialVersionUID = -3440425539436625629L;

  // DO NOT RENAME
  private long myProjectId;
  private String myRankField;
  private boolean myForceSubtasks;
  private String myEpicField;
  private String myEpicType;

  public long getProjectId() {
    return myProjectId;
  }

  public void setProjectId(long projectId) {
    myProjectId = projectId;
  }

  public String getRankField() {
    return myRankField;
  }

  public void setRankField(String rankField) {
    myRankField = rankField;
  }

  public boolean isForceSubtasks() {
    return myForceSubtasks;
  }

  public void setForceSubtasks(boolean forceSubtasks) {
    myForceSubtasks = forceSubtasks;
  }

  public String getEpicField() {
    return myEpicField;
  }

  public void setEpicField(String epicField) {
    myEpicField = epicField;
  }

  public String getEpicType() {
    return myEpicType;
  }

  public void setEpicType(String epicType) {
    myEpicType = epicType;
  }

  /**
   * Java serialization calls this after reading the fields and returns its result in place of this
   * object. The single project id is passed to setProjectIds.
   */
  private Object readResolve() {
    Structure2xGHSyncParams params2x = new Structure2xGHSyncParams();
    params2x.setProjectIds(myProjectId);
    params2x.setRankField(myRankField);
    params2x.setForceSubtasks(myForceSubtasks);
    params2x.setEpicField(myEpicField);
    params2x.setEpicType(myEpicType);

    return params2x;
  }
}
