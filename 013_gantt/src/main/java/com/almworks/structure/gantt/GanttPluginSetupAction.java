/*
 * Web action, for GET and POST, that sends a Jira administrator to a help page after install or
 * upgrade. It first requires the global administer permission, then asks the checker service
 * whether the Structure plugin is valid. A valid setup redirects to the upgraded or installed page
 * depending on the "update" request parameter; otherwise it redirects to the requirements page.
 */
package com.almworks.structure.gantt;

import com.almworks.structure.gantt.checker.GanttStructureCheckerService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.util.Collection;
import java.util.Map;

import webwork.action.ActionContext;
import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class GanttPluginSetupAction extends JiraWebActionSupport {
  // Result name thrown by checkAdmin when the user is not an administrator.
  private static final String SECURITY_BREACH = "securitybreach";
  private static final String UPDATE_PARAMETER = "update";

  private static final String BASE = "http://gantt-vendor.example/structure/gantt/help";
  private static final String INSTALL_URL = BASE + "/installed";
  private static final String UPDATE_URL = BASE + "/upgraded";
  private static final String REQUIREMENTS_URL = BASE + "/requirements";

  private final GanttStructureCheckerService myGanttStructureCheckerService;

  public GanttPluginSetupAction(GanttStructureCheckerService ganttStructureCheckerService) {
    myGanttStructureCheckerService = ganttStructureCheckerService;
  }

  @Override
  protected String doExecute() throws Exception {
    // The permission check comes first, so non-admins never reach the plugin check or a redirect.
    checkAdmin();

    if (myGanttStructureCheckerService.isValidStructurePlugin()) {
      // An "update" parameter of true picks the upgraded page; any other value, or none, picks the
      // installed page.
      return getRedirect(isUpdate() ? UPDATE_URL : INSTALL_URL, true);
    } else {
      return getRedirect(REQUIREMENTS_URL, true);
    }
  }

  private boolean isUpdate() {
    //noinspection unchecked
    Map<String, Object> parameters = ActionContext.getParameters();
    Object value = parameters.get(UPDATE_PARAMETER);
    // the parameter value may come as a collection or an array of strings
    if (value instanceof Collection) {
      @SuppressWarnings("unchecked") Collection<String> coll = (Collection<String>) value;
      // Only the first element counts; an empty collection or array is treated like a missing
      // parameter.
      value = coll.isEmpty() ? null : coll.iterator().next();
    } else if (value instanceof String[]) {
      String[] array = (String[]) value;
      value = array.length == 0 ? null : array[0];
    }
    // String.valueOf(null) gives "null", so a missing parameter yields false; "true" matches in
    // any letter case, e.g. "TRUE".
    return String.valueOf(value).equalsIgnoreCase(Boolean.TRUE.toString());
  }


  private void checkAdmin() throws ResultException {
    if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
      // Throwing ResultException ends doExecute and makes the action return the security breach
      // result.
      throw new ResultException(SECURITY_BREACH);
    }
  }
}
