/*
 * Holds an immutable snapshot of one effector process: its id, handle id, parameters, preview,
 * status, owner user key, start and finish times, and whether it was acknowledged. The nested
 * Builder makes a new snapshot either from an id pair or from an existing process, and its setters
 * change selected fields. A status change is therefore made by copying the process through the
 * Builder and building a new instance. Parameters are a free-form map read by key, here by
 * getRevertedProcessId and elsewhere by EffectorProcessParameters.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.effector.process.EffectorPreview;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EffectorProcessImpl implements EffectorProcess {
  private final long myId;
  private final Map<String, Object> myParameters;
  private final Long myProcessHandleId;
  private final EffectorPreview myPreview;
  private final Status myStatus;
  private final String myUserKey;
  private final Long myStartTime;
  private final Long myFinishTime;
  private final boolean myAcknowledged;

  public EffectorProcessImpl(long id, Map<String, Object> parameters, Long processHandleId, EffectorPreview preview,
    Status status, String userKey, Long startTime, Long finishTime, boolean acknowledged)
  {
    myId = id;
    myParameters = parameters;
    myProcessHandleId = processHandleId;
    myPreview = preview;
    myStatus = status;
    myUserKey = userKey;
    myStartTime = startTime;
    myFinishTime = finishTime;
    myAcknowledged = acknowledged;
  }

  @Override
  public long getId() {
    return myId;
  }

  @Override
  public long getProcessHandleId() {
    return myProcessHandleId;
  }

  @Nullable
  @Override
  public EffectorPreview getEffectorPreview() {
    return myPreview;
  }

  @NotNull
  @Override
  public Status getStatus() {
    return myStatus;
  }

  @NotNull
  @Override
  public String getUserKey() {
    return myUserKey;
  }

  @Override
  public Long getStartTime() {
    return myStartTime;
  }

  @Override
  public Long getFinishTime() {
    return myFinishTime;
  }

  @Nullable
  @Override
  public Long getRevertedProcessId() {
    // Reads the REVERTED_PROCESS_ID entry of the parameters and gives null when it is absent; the
    // cast requires the entry to hold a Long.
    return (Long) getParameters().get(EffectorProcessParameters.REVERTED_PROCESS_ID);
  }

  @Override
  public boolean isAcknowledged() {
    return myAcknowledged;
  }

  @NotNull
  public Map<String, Object> getParameters() {
    // A null map, as when the Builder never received parameters, is reported as an empty map.
    return myParameters == null ? Collections.emptyMap() : myParameters;
  }

  public static class Builder {
    private final long myId;
    private Map<String, Object> myParameters;
    private EffectorPreview myPreview;
    private Long myProcessHandleId;
    private Status myStatus;
    private String myUserKey;
    private Long myStartTime;
    private Long myFinishTime;
    private boolean myAcknowledged;

    @SuppressWarnings("WeakerAccess")
    public Builder(long id, long processHandleId) {
      myId = id;
      myProcessHandleId = processHandleId;
    }

    /**
     * Copies every field of the given process, but parameters can only be taken from this
     * implementation, so for any other EffectorProcess they start null unless setParameters is
     * called.
     */
    public Builder(EffectorProcess process) {
      this(process.getId(), process.getProcessHandleId());
      myPreview = process.getEffectorPreview();
      myStatus = process.getStatus();
      myUserKey = process.getUserKey();
      myStartTime = process.getStartTime();
      myFinishTime = process.getFinishTime();
      myAcknowledged = process.isAcknowledged();

      if (process instanceof EffectorProcessImpl) {
        // Reads the raw field, so a null map stays null instead of becoming the empty map that
        // getParameters returns, and the map reference is shared with the source process.
        myParameters = ((EffectorProcessImpl)process).myParameters;
      }
    }

    public Builder setParameters(Map<String, Object> parameters) {
      myParameters = parameters;
      return this;
    }

    @SuppressWarnings("WeakerAccess")
    public Builder setPreview(EffectorPreview preview) {
      myPreview = preview;
      return this;
    }

    public Builder setStatus(Status status) {
      myStatus = status;
      return this;
    }

    public Builder setUserKey(String userKey) {
      myUserKey = userKey;
      return this;
    }

    public Builder setStartTime(Long startTime) {
      myStartTime = startTime;
      return this;
    }

    public Builder setFinishTime(Long finishTime) {
      myFinishTime = finishTime;
      return this;
    }

    public Builder setAcknowledged(boolean acknowledged) {
      myAcknowledged = acknowledged;
      return this;
    }

    public EffectorProcess build() {
      // The parameter map and the preview are passed as stored, so the new process shares them
      // with the builder and with any source process.
      return new EffectorProcessImpl(myId, myParameters, myProcessHandleId, myPreview, myStatus, myUserKey, myStartTime,
        myFinishTime, myAcknowledged);
    }
  }
}
