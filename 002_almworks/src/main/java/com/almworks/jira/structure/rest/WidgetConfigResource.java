/*
 * Serves a REST endpoint that returns a widget configuration: the plugin and Jira versions, a
 * license flag, the fields the current user can show as columns, and several permission flags. A
 * second endpoint stores a signed-in user's preferred issue link action. getWidgetConfig checks
 * access first and then fills a RestWidgetConfig, taking the column list from getFields, which
 * filters and sorts the user's navigable fields. A FieldException during field lookup turns the
 * whole reply into a server error instead of a partial config.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.rest.data.RestWidgetConfig;
import com.almworks.jira.structure.services.PermissionsCache;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.BoardIssueLinkActionOption;
import com.atlassian.core.AtlassianCoreException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.FieldNameComparator;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/config/widget")
@Produces({ "application/json", "application/xml" })
@Consumes({ "application/json", "application/xml" })
public class WidgetConfigResource extends AbstractResource {
  private static final Logger logger = LoggerFactory.getLogger(WidgetConfigResource.class);
  private final FieldManager myFieldManager;
  private final TableLayoutUtils myTableLayoutUtils;
  private final PermissionsCache myPermissionsCache;

  // Dependencies are injected; the first six go to the superclass, and the inherited myHelper and
  // myAuthenticationContext used below come from there.
  public WidgetConfigResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
      PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
      StructureLicenseManager licenseManager, FieldManager fieldManager, TableLayoutUtils tableLayoutUtils, PermissionsCache permissionsCache) {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myFieldManager = fieldManager;
    myTableLayoutUtils = tableLayoutUtils;
    myPermissionsCache = permissionsCache;
  }

  @GET
  @AnonymousAllowed
  public Response getWidgetConfig() {
    // The access check runs before anything is gathered, so a refused caller sees no versions,
    // fields or flags.
    if (!isStructureAvailableToUser()) return permissionViolation();
    RestWidgetConfig r = new RestWidgetConfig();
    r.structureVersion = Util.getStructureVersion();
    r.jiraVersion = Util.getJiraVersion();
    // An unlicensed install still gets a full config; only licenseInvalid marks it, and the client
    // decides what to do.
    if (!isStructureLicensed()) {
      r.licenseInvalid = true;
    }

    User user = myHelper.getUser();
    try {
      // Fields are fetched before any permission flag is set, so if this throws, the catch below
      // returns an error and none of the flags are sent.
      List<NavigableField> fields = getFields();
      r.jiraFields = RestWidgetConfig.convertFields(fields);
      r.canCreate = myPermissionsCache.isCreateIssueAllowedInEnabledProject(user);
      // canBulkChange comes straight from PermissionManager with the numeric permission id as
      // written.
      r.canBulkChange = myHelper.getPermissionManager().hasPermission(33, user);
      r.canCreateViews = myHelper.isViewCreationAllowed(user);
      r.canShareViews = myHelper.isViewSharingAllowed(user);
      // admin is only ever set to true here; otherwise it keeps whatever default RestWidgetConfig
      // gives it.
      if (myHelper.isAdmin(user))
        r.admin = true;
      return ok(r);
    } catch (FieldException e) {
      // The full stack trace is logged only at debug level, while the warn line always records the
      // user and the exception text.
      if (logger.isDebugEnabled())
        logger.debug("cannot retrieve columns for user " + user + ": " + e, e);
      logger.warn("cannot retrieve columns for user " + user + ": " + e);
      return serverError("cannot retrieve columns: " + e.getMessage());
    }
  }

  // Takes the user's available navigable fields, removes each custom field whose type has neither
  // a view template nor a column-view template, then copies the rest into a list sorted by name
  // through the current i18n helper. For example, Summary, a custom field with no templates, and
  // Assignee give [Assignee, Summary].
  private List<NavigableField> getFields() throws FieldException {
    User user = myHelper.getUser();
    Set<NavigableField> fields = myFieldManager.getAvailableNavigableFields(user);
    // An explicit Iterator is used so fields can be removed from the set while walking it.
    for (Iterator<NavigableField> iterator = fields.iterator(); iterator.hasNext();) {
      NavigableField field = iterator.next();
      if (field instanceof CustomField) {
        // drop custom fields that have no template to render their value
        final CustomFieldTypeModuleDescriptor descriptor = ((CustomField) field).getCustomFieldType()
          .getDescriptor();
        // A custom field survives if either template exists; it is dropped only when both are
        // missing.
        if (!descriptor.isViewTemplateExists() && !descriptor.isColumnViewTemplateExists()) {
          iterator.remove();
        }
      }
    }
    Comparator<Field> nameComparator = new FieldNameComparator(myAuthenticationContext.getI18nHelper());
    // The set is copied into a list because a Set cannot be sorted in place.
    List<NavigableField> orderedFields = new ArrayList<NavigableField>(fields);
    Collections.sort(orderedFields, nameComparator);
    return orderedFields;
  }

  // Reads the preferred action as a plain text body. This method has no AnonymousAllowed mark, yet
  // it still checks for a missing user itself.
  @POST @Consumes("text/plain") @Path("/issueLinkAction")
  public Response setBoardIssueLinkAction(String preferredAction) throws AtlassianCoreException, StructureException {
    ApplicationUser user = myAuthenticationContext.getUser();
    if (user != null) {
      // On success the reply is 204 No Content; exceptions from storing the option leave the
      // method unchanged.
      BoardIssueLinkActionOption.setOptionForUser(user, myHelper, preferredAction);
      return noContent();
    }
    return error(Response.Status.BAD_REQUEST, "cannot set issue link action for anonymous user");
  }
}
