package com.almworks.jira.structure.structure2x;

/** A synchronizer as the 2.x database stores it: its instance, structure, module, user, auto-sync flag and parameters. */
public class SynchronizerDefinition {
  private long myInstanceId;
  private long myStructureId;
  private String myModuleKey;
  private boolean myAutosyncEnabled;
  private String myUserKey;
  private byte[] myParameters;

  public long getInstanceId() {
    return myInstanceId;
  }

  public SynchronizerDefinition setInstanceId(long instanceId) {
    myInstanceId = instanceId;
    return this;
  }

  public long getStructureId() {
    return myStructureId;
  }

  public SynchronizerDefinition setStructureId(long structureId) {
    myStructureId = structureId;
    return this;
  }

  public String getModuleKey() {
    return myModuleKey;
  }

  public SynchronizerDefinition setModuleKey(String moduleKey) {
    myModuleKey = moduleKey;
    return this;
  }

  public boolean isAutosyncEnabled() {
    return myAutosyncEnabled;
  }

  public SynchronizerDefinition setAutosyncEnabled(boolean autosyncEnabled) {
    myAutosyncEnabled = autosyncEnabled;
    return this;
  }

  public String getUserKey() {
    return myUserKey;
  }

  public SynchronizerDefinition setUserKey(String userKey) {
    myUserKey = userKey;
    return this;
  }

  public byte[] getParameters() {
    return myParameters;
  }

  public SynchronizerDefinition setParameters(byte[] parameters) {
    myParameters = parameters;
    return this;
  }
}
