/*
 * Shows the status of one background job, chosen by the jobId request parameter. action() requires
 * structure access unless admin mode is on, and sets the manage page as the return URL. A
 * non-positive id redirects away. Otherwise the job and its feedback are loaded and visibility is
 * checked. A non-admin may see a job only if its feedback is visible to them or they are the job's
 * user. Anyone else gets the same "no job" error as for an id that does not exist. The getters
 * then expose the loaded job, its feedback and its state text to the page.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.job.StructureJob;
import com.almworks.jira.structure.api.job.StructureJobFeedback;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;

import webwork.action.ResultException;

public class StructureJobStatus extends ManageStructureActionSupport {
  private final StructureJobManager myJobManager;

  private long myJobId;
  private StructureJob myJob;
  private StructureJobFeedback myFeedback;
  private boolean myForAdmin;

  public StructureJobStatus(StructurePluginHelper helper, ProjectRoleManager projectRoleManager, ProjectManager projectManager, StructureManager structureManager, StructureJobManager jobManager) {
    super(helper, projectRoleManager, projectManager, structureManager);
    myJobManager = jobManager;
  }

  @Override
  protected String action() throws ResultException {
    // myForAdmin can only be true for admins (see setForAdmin), so only admins can skip the
    // structure access check.
    if (!myForAdmin)
      requireStructureAccessible();
    setManageStructureAsReturnUrl();
    // An id of zero or less, including the default 0 when no id is passed, redirects instead of
    // looking up a job.
    if (myJobId <= 0)
      return getRedirect();
    initJob();
    return SUCCESS;
  }

  private void initJob() throws ResultException {
    myJob = myJobManager.getJob(myJobId);
    if (myJob == null)
      throw new ResultException("error", getText("s.job.nojob", "" + myJobId));
    myFeedback = myJobManager.getFeedback(myJobId);
    // Admins skip the visibility rules entirely.
    if (!isAdmin()) {
      User user = myHelper.getUser();
      if (!myFeedback.isVisibleTo(user)) {
        User jobUser = myJob.getUser();
        // A job with no user never matches, so such jobs stay hidden unless their feedback is
        // visible to this user.
        if (jobUser == null || !jobUser.equals(user))
          throw new ResultException("error", getText("s.job.nojob", "" + myJobId));
      }
    }
  }

  public long getJobId() {
    return myJobId;
  }

  public void setJobId(long jobId) {
    myJobId = jobId;
  }

  public StructureJob getJob() {
    return myJob;
  }

  public String getJobStateText() {
    // Returns empty text when no job was loaded, for example after the redirect path.
    if (myJob == null)
      return "";
    // The message key is built from the enum constant name; for example, state FINISHED becomes
    // s.job.state.FINISHED.
    return getText("s.job.state." + myJob.getState().name());
  }

  public boolean isJobFinished() {
    return myJob != null && myJob.getState() == StructureJob.State.FINISHED;
  }

  public StructureJobFeedback getFeedback() {
    return myFeedback;
  }

  public void setForAdmin(boolean forAdmin) {
    // A non-admin who passes true still gets false.
    myForAdmin = forAdmin && isAdmin();
  }

  public boolean isForAdmin() {
    return myForAdmin;
  }

}
