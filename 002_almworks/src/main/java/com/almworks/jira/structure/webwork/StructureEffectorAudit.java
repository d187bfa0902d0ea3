/*
 * Page that shows one effector process and lets the user undo its recorded effects or resume it.
 * action() loads the process by the bound processId and, when the process parameters name a
 * structure, looks up that structure's name. A failed structure lookup leaves the name null. A
 * failed process lookup goes to the "error" result. doUndoEffects and doResume require the XSRF
 * check, check structure access, ask the process manager to act, and redirect to the processes
 * list. The display getters read myProcess, so they rely on action() having loaded it.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effector.process.EffectorProcess;
import com.almworks.jira.structure.api.effector.process.EffectorProcessManager;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effector.EffectorProcessParameters;
import com.almworks.jira.structure.effector.EffectorUIUtil;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureEffectorAudit extends StructureActionSupport {
  private final static Logger logger = LoggerFactory.getLogger(StructureEffectorAudit.class);

  private final EffectorProcessManager myProcessManager;
  private final StructureManager myStructureManager;
  private final DateTimeFormatter myTimestampFormatter;
  private final ExtensionService myExtensionService;
  private long myProcessId;
  private EffectorProcess myProcess;
  private Long myStructureId;
  private String myStructureName;

  public StructureEffectorAudit(StructurePluginHelper pluginHelper,
      EffectorProcessManager processManager, StructureManager structureManager,
      DateTimeFormatterFactory formatterFactory, ExtensionService extensionService) {
    super(pluginHelper);
    myProcessManager = processManager;
    myStructureManager = structureManager;
    // Built once per action, for the logged-in user, with the COMPLETE date-time style.
    myTimestampFormatter = formatterFactory.formatter()
        .forLoggedInUser()
        .withStyle(DateTimeStyle.COMPLETE);
    myExtensionService = extensionService;

  }

  @Override
  protected String action() throws ResultException {
    requireStructureAccessible();
    try {
      myProcess = myProcessManager.getProcess(myProcessId);
      // The structure id may be null; the name lookup below then is skipped and both stay null.
      myStructureId = EffectorProcessParameters.getStructureId(myProcess);
      if (myStructureId != null) {
        try {
          Structure structure = myStructureManager.getStructure(myStructureId, PermissionLevel.VIEW);
          myStructureName = structure.getName();
        } catch (StructureException e) {
          logger.debug("Can't get structure #{}. Reason: {}", myStructureId, e.getMessage());
        }
      }
    } catch (StructureException e) {
      throw new ResultException("error", e.getLocalizedMessage());
    }

    return "success";
  }

  @RequiresXsrfCheck
  public String doUndoEffects() throws ResultException {
    // Access is checked here as well as in action(), since this command does its own work and then
    // redirects.
    return run(() -> {
      requireStructureAccessible();
      myProcessManager.startUndoProcess(myProcessId, getRecordIndexes());
      return getRedirect("/secure/StructureProcesses.jspa");
    });
  }

  @Nullable
  private List<Integer> getRecordIndexes() {
    // Reads the "selectedIndexes" parameter as a JSON array of integers. If none is given, null is
    // passed on to startUndoProcess. The indexes are sorted ascending, so [5, 1, 3] becomes [1, 3,
    // 5].
    Integer[] selected = StructureUtil.fromJson(getString("selectedIndexes"), Integer[].class);
    if (selected == null)
      return null;
    Arrays.sort(selected);
    return Arrays.asList(selected);
  }

  @RequiresXsrfCheck
  public String doResume() throws ResultException {
    return run(() -> {
      requireStructureAccessible();
      myProcessManager.resumeInterrupted(myProcessId);
      return getRedirect("/secure/StructureProcesses.jspa");
    });
  }

  public long getProcessId() {
    return myProcessId;
  }

  public void setProcessId(long processId) {
    myProcessId = processId;
  }

  public Long getStructureId() {
    return myStructureId;
  }

  public String getStructureName() {
    return myStructureName;
  }

  // Counts the effect records that are not errors. If the records cannot be read, it logs a
  // warning and returns 0.
  public int getSuccessfulRecordsCount() {
    try {
      return (int) myProcessManager.getEffectRecords(myProcessId).stream()
          .filter(r -> !r.isError())
          .count();
    } catch (StructureException e) {
      logger.warn("Failed to get records for process #{}", myProcessId);
      return 0;
    }
  }

  @HtmlSafe
  public String startTime() {
    return formatDate(myProcess.getStartTime());
  }

  @HtmlSafe
  public String finishTime() {
    return formatDate(myProcess.getFinishTime());
  }

  // A null time gives an empty string, so startTime and finishTime never fail on a missing value.
  private String formatDate(Long millis) {
    return millis == null ? "" : myTimestampFormatter.format(new Date(millis));
  }

  @HtmlSafe
  public String processName() {
    return EffectorUIUtil.getProcessName(myProcess, myExtensionService, myHelper);
  }

  @HtmlSafe
  public String statusHtml() {
    return EffectorUIUtil.getStatusHtml(myProcess.getStatus());
  }

  public String userKey() {
    return myProcess.getUserKey();
  }

  public ApplicationUser user() {
    return StructureUtil.getUserByKey(userKey());
  }

  // True only for the APPLY_INTERRUPTED status.
  public boolean isInterrupted() {
    return myProcess.getStatus() == EffectorProcess.Status.APPLY_INTERRUPTED;
  }
}
