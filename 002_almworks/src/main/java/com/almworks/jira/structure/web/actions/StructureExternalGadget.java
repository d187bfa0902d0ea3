package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.webwork.StructureActionSupport;
import com.almworks.structure.commons.web.LoginPageRenderer;
import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.IOException;

/**
 * The structure's board in a frame of a linked application (the wiki's structure macro: ?s=, view, filter, query,
 * filterid, readonly, gadgetid). The checks run as on the Gantt add-on's gadget page: a user who may not use Structure
 * gets the disabled page, an anonymous one the login page; then the structure must be visible to the user.
 */
@UnrestrictedAccess
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureExternalGadget extends StructureActionSupport {
  private static final String LOGIN = "gadgetlogin";

  private final StructureManager myStructureManager;
  private final LoginPageRenderer myLoginPageRenderer;

  private Structure myStructure;

  public StructureExternalGadget(StructurePluginHelper helper, StructureManager structureManager, LoginPageRenderer loginPageRenderer) {
    super(helper);
    myStructureManager = structureManager;
    myLoginPageRenderer = loginPageRenderer;
  }

  @Override
  protected String action() {
    // Checked before the structure lookup, so a user without access to Structure learns nothing
    // about the structure.
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      return myHelper.isAuthenticated() ? DISABLED : LOGIN;
    }
    long structureId = getLong("s");
    try {
      myStructure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
    } catch (StructureException e) {
      addErrorMessage(getText("s.manage.edit.notfound", String.valueOf(structureId)));
      return ERROR;
    }
    // Widget resources are required only on the success path.
    myHelper.requireWidgetResource();
    return SUCCESS;
  }

  // Valid only after action() returned SUCCESS; on the other paths myStructure stays null.
  public long getStructureId() {
    return myStructure.getId();
  }

  public String getStructureName() {
    return myStructure.getName();
  }

  public long getView() {
    return getLong("view");
  }

  public String getFilter() {
    return StructureUtil.nn(getString("filter"));
  }

  public String getQuery() {
    return StructureUtil.nn(getString("query"));
  }

  public long getFilterId() {
    return getLong("filterid");
  }

  public boolean isReadonly() {
    return getBoolean("readonly");
  }

  public String getGadgetId() {
    return StructureUtil.nn(getString("gadgetid"));
  }

  /**
   * The host's login page, in the frame's place.
   */
  @HtmlSafe
  public String renderLoginPage() throws IOException {
    return myLoginPageRenderer.renderFullLoginPage(getLoggedInUser(), getHttpRequest(), this);
  }
}
