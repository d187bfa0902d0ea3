/*
 * Mutable description of one synchronizer: instance id, structure id, module key, raw parameter
 * bytes, autosync flag and user key. Each setter returns the same object, so calls can be chained.
 * isValidForNew checks what a definition needs before it has an instance id, and isValid also
 * requires that id. equals and hashCode use all six fields and compare the parameter bytes by
 * content, while toString leaves the parameters out.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.util.ToString;

import java.util.Arrays;

public class SynchronizerDefinition {
  private long myInstanceId;
  private long myStructureId;
  private String myModuleKey;
  /**
   * Stored and returned exactly as given, with no copy, so a caller that changes the array
   * afterwards also changes equals and hashCode results.
   */
  private byte[] myParameters;
  private boolean myAutosyncEnabled;
  private String myUserKey;

  public boolean isValid() {
    // Example: instance id 0, structure 5 and module "m" pass isValidForNew but fail here; the
    // same values with instance id 3 pass both.
    return myInstanceId > 0 && isValidForNew();
  }

  /**
   * Requires a positive structure id and a non-null module key; the user key and
   * parameters may be null.
   */
  public boolean isValidForNew() {
    return myStructureId > 0 && myModuleKey != null;
  }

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

  public byte[] getParameters() {
    return myParameters;
  }

  public SynchronizerDefinition setParameters(byte[] parameters) {
    myParameters = parameters;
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
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SynchronizerDefinition that = (SynchronizerDefinition) o;

    if (myAutosyncEnabled != that.myAutosyncEnabled) return false;
    if (myInstanceId != that.myInstanceId) return false;
    if (myStructureId != that.myStructureId) return false;
    if (myModuleKey != null ? !myModuleKey.equals(that.myModuleKey) : that.myModuleKey != null) return false;
    // Arrays.equals compares contents, so two distinct arrays holding the same bytes match, and
    // two null arrays match as well.
    if (!Arrays.equals(myParameters, that.myParameters)) return false;
    if (myUserKey != null ? !myUserKey.equals(that.myUserKey) : that.myUserKey != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit id into an int by XORing its high and low halves.
    int result = (int) (myInstanceId ^ (myInstanceId >>> 32));
    result = 31 * result + (int) (myStructureId ^ (myStructureId >>> 32));
    result = 31 * result + (myModuleKey != null ? myModuleKey.hashCode() : 0);
    // Arrays.hashCode hashes by content, so the hash agrees with the Arrays.equals comparison in
    // equals.
    result = 31 * result + (myParameters != null ? Arrays.hashCode(myParameters) : 0);
    result = 31 * result + (myAutosyncEnabled ? 1 : 0);
    result = 31 * result + (myUserKey != null ? myUserKey.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // The parameter bytes are not part of this text.
    StringBuilder sb = ToString.begin("synchronizer");
    ToString.append(sb, "id", myInstanceId);
    ToString.append(sb, "structure", myStructureId);
    ToString.append(sb, "module", myModuleKey);
    ToString.append(sb, "user", myUserKey);
    ToString.append(sb, "enabled", myAutosyncEnabled);
    return ToString.end(sb);
  }
}
