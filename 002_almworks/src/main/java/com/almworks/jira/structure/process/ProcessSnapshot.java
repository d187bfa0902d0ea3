package com.almworks.jira.structure.process;

import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.Nullable;

/**
 * A process state as read from storage, or kept in memory and changed there.
 */
public class ProcessSnapshot implements ReadonlyProcessSnapshot {
  private ProcessStatus myStatus;
  private long myTimestamp;
  private ProcessDisplayParameters myParameters;
  /**
   * Only the user key is kept. getManagingUser looks the user up again on every call.
   */
  private final String myManagingUserKey;
  private I18nText myActivity;
  private int myPercentComplete;
  private boolean myCancelled;

  public ProcessSnapshot(ProcessStatus status, long timestamp, @Nullable ProcessDisplayParameters parameters,
    @Nullable String managingUserKey, @Nullable I18nText activity, int percentComplete, boolean cancelled)
  {
    myStatus = status;
    myTimestamp = timestamp;
    myParameters = parameters;
    myManagingUserKey = managingUserKey;
    myActivity = activity;
    myPercentComplete = percentComplete;
    myCancelled = cancelled;
  }

  public ProcessStatus getStatus() {
    return myStatus;
  }

  public void setStatus(ProcessStatus status) {
    myStatus = status;
  }

  public long getTimestamp() {
    return myTimestamp;
  }

  /**
   * Not tied to setStatus. The caller has to move the timestamp when the status changes, since
   * getTimestamp is documented as the time of the last status change.
   */
  public void setTimestamp(long timestamp) {
    myTimestamp = timestamp;
  }

  public ProcessDisplayParameters getParameters() {
    return myParameters;
  }

  public void setParameters(ProcessDisplayParameters parameters) {
    myParameters = parameters;
  }

  @Nullable
  public ApplicationUser getManagingUser() {
    // Null when no key is stored; otherwise whatever the lookup by key returns.
    return myManagingUserKey == null ? null : JiraUsers.byKey(myManagingUserKey);
  }

  public I18nText getActivity() {
    return myActivity;
  }

  public void setActivity(I18nText activity) {
    myActivity = activity;
  }

  public int getPercentComplete() {
    return myPercentComplete;
  }

  public void setPercentComplete(int percentComplete) {
    // No range check is made, so keeping to the interface's 0..100 or -1 is up to the caller.
    myPercentComplete = percentComplete;
  }

  public boolean isCancelled() {
    return myCancelled;
  }

  /**
   * The flag can only be set, never cleared.
   */
  public void setCancelled() {
    myCancelled = true;
  }

  @Override
  public String toString() {
    // Shows only the status, the timestamp and the cancelled flag.
    return myStatus + "@" + myTimestamp + (myCancelled ? " cancelled" : "");
  }
}
