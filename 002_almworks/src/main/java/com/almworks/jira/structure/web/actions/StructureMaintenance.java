/*
 * Serves the system-admin page that starts one maintenance run on demand or edits the scheduled
 * maintenance settings. action() sends requests carrying the "editScheduledParams" flag to
 * actionScheduled(). Otherwise it records any running job and renders the page, or on submit
 * applies the posted form and starts a run-once job, then redirects to that job's progress page.
 * Both submit paths check the license and the XSRF token before changing anything. They report
 * failures through getErrorMessage().
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.process.ProcessDisplayParameters;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessInfo;
import com.almworks.jira.structure.maintenance.StructureMaintenanceManager;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.webwork.StructureAdminActionSupport;
import com.almworks.structure.commons.license.StructureLicenseManager;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public class StructureMaintenance extends StructureAdminActionSupport {
  /**
   * Used both as the request flag that selects the scheduled-settings form and as the result name
   * that renders it.
   */
  private static final String EDIT_SCHEDULED_PARAMS = "editScheduledParams";
  private final StructureMaintenanceManager myMaintenanceManager;
  /**
   * The FULL time style is used so the shown run times include the time zone.
   */
  private final DateFormat myDateTimeFormat;

  private final ProcessHandleManager myProcessManager;
  private String myErrorMessage;
  /**
   * Zero means no maintenance job is running.
   */
  private long myCurrentlyRunningJobId;

  public StructureMaintenance(StructureLicenseManager licenseManager, StructurePluginHelper helper, StructureMaintenanceManager maintenanceManager,
    ProcessHandleManager processManager)
  {
    super(licenseManager, helper);
    myMaintenanceManager = maintenanceManager;
    myProcessManager = processManager;
    myDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, getLocale());
  }

  @Override
  protected String action() throws ResultException {
    checkSystemAdmin();

    if (getBoolean(EDIT_SCHEDULED_PARAMS)) {
      return actionScheduled();
    }

    // find if we've got something running
    myCurrentlyRunningJobId = myMaintenanceManager.getCurrentlyRunningJob();
    // A job that is already running also gets its display parameters, so its progress page offers
    // a way back here.
    maybeConfigureJobFeedback(myCurrentlyRunningJobId);

    if (!isExecuted()) {
      return SUCCESS;
    }
    // The license is checked only on submit, so the page can still be viewed without a valid
    // license.
    checkLicensed();
    requireXsrfChecked();

    Map<String, String> formParams = getFormParams();

    // A false result means the manager rejected the submitted values and no job is started.
    if (!myMaintenanceManager.applyRunOnceParams(formParams)) {
      myErrorMessage = getText("s.admin.maintenance.error.bad.form");
      return ERROR;
    }

    long jobId;
    try {
      jobId = myMaintenanceManager.runOnce();
      // A job ID of 0 means the manager did not start a new job because one is already running.
      if (jobId == 0) {
        myErrorMessage = getText("s.admin.maintenance.error.already.running");
        return ERROR;
      }
    } catch (StructureJobException e) {
      log.error(String.valueOf(e), e);
      myErrorMessage = getText("s.admin.maintenance.error.not.started");
      return ERROR;
    }

    maybeConfigureJobFeedback(jobId);
    // On success the browser goes to the new job's progress page.
    return getRedirectToProcess(jobId, true, false);
  }

  private void maybeConfigureJobFeedback(long jobId) {
    // Zero means no job, so there is nothing to configure.
    if (jobId == 0)
      return;
    // Display parameters that already have buttons were set up earlier. Skipping them keeps repeated
    // page views from adding another Back button.
    ProcessInfo info = myProcessManager.getInfo(jobId);
    if (info != null && info.getParameters() != null && !info.getParameters().getButtons().isEmpty())
      return;
    myProcessManager.getUIController(jobId).setParameters(new ProcessDisplayParameters.Builder()
      .withProcessName("s.admin.maintenance.job.name").addButton("StructureMaintenance.jspa", "s.common.back").build());
  }

  private String actionScheduled() throws ResultException {
    checkLicensed();

    if (!isExecuted())
      return EDIT_SCHEDULED_PARAMS;

    requireXsrfChecked();

    Map<String, String> formParams = getFormParams();

    if (!myMaintenanceManager.applyScheduledParams(formParams)) {
      myErrorMessage = getText("s.admin.maintenance.error.bad.form");
      return EDIT_SCHEDULED_PARAMS;
    }

    return getRedirect("/secure/admin/StructureMaintenance.jspa");
  }

  private Map<String, String> getFormParams() {
    // Flattens the request parameters into a string map: non-string keys are skipped and
    // parameters without a single value are left out.
    Map params = ActionContext.getSingleValueParameters();
    Map<String, String> result = new HashMap<String, String>();
    for (Object o : params.keySet()) {
      if (!(o instanceof String)) continue;
      String key = (String) o;
      String val = StructureUtil.getSingleParameter(params, key);
      if (val != null)
        result.put(key, val);
    }
    return result;
  }

  public String formatTime(Long time) {
    if (time == null)
      return "";
    // Null gives an empty string, zero means the job never ran, and any other value is a formatted
    // date and time.
    return time == 0 ? getText("s.admin.maintenance.last.run.never") : myDateTimeFormat.format(time);
  }

  public boolean parseBoolean(String s) {
    return Boolean.parseBoolean(s);
  }

  public StructureMaintenanceManager getMaintenanceManager() {
    return myMaintenanceManager;
  }

  public String getErrorMessage() {
    return myErrorMessage;
  }

  public boolean hasCurrentlyRunningJob() {
    return myCurrentlyRunningJobId != 0;
  }

  public long getCurrentlyRunningJob() {
    return myCurrentlyRunningJobId;
  }

  public String getJvmTimeZone() {
    TimeZone tz = TimeZone.getDefault();
    // Standard-time short name of the JVM default zone in US English, ignoring daylight saving,
    // which is the zone the server uses for its clock times.
    return tz.getDisplayName(false, TimeZone.SHORT, Locale.US);
  }
}
