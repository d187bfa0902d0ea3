/*
 * A Jira administration web action that lets an administrator choose the projects Structure is
 * enabled for, the users who may use it and the users who may create with it. Each edit action
 * checks admin rights and the CONFIG license, then returns the name of a form view. Each set
 * action is XSRF-checked and reads form fields bound through the setters. It redirects to VIEW
 * without saving when a field is missing or CONFIG is unlicensed, and otherwise writes to
 * StructureConfiguration. Saving projects takes two steps: if any deselected project still has
 * issues in a structure, the action first returns CONFIRM_PROJECTS listing them, and a
 * resubmission with confirmDisable set to true applies the change.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructureConfiguration;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.model2.permissions.PermissionSubject;
import com.almworks.jira.structure.services.StructureHelper;
import com.almworks.jira.structure.services.license.StructureFeature;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ResultException;

/**
 * Administration page for Structure.
 */
public class StructureAdmin extends StructureAdminActionSupport {
  private static final Logger logger = LoggerFactory.getLogger(StructureAdmin.class);
  private final SearchProvider mySearchProvider;
  private final JqlQueryParser myParser;
  private final StructureManager myStructureManager;

  /**
   * Comma-separated project keys posted by the form; getRemovedProjects splits it on commas
   * without trimming, so keys must match project keys exactly.
   */
  private String myProjectsList;
  /**
   * The value "all" (any case) enables every project; any other non-null value limits Structure to
   * the keys in myProjectsList.
   */
  private String myAllSome;
  /**
   * Filled only by doSetProjects before it returns CONFIRM_PROJECTS, so the confirmation page can
   * list the projects that would be disabled.
   */
  private List<Project> myRemovedProjects;
  /**
   * Only the value "true" (any case) skips the check for structured issues in deselected projects.
   */
  private String myConfirmDisable;

  /**
   * The value "anyone" (any case) enables Structure for everyone; any other non-null value limits
   * it to the encoded permission subjects.
   */
  private String myUserMode;
  private String myUserSubjectsEncoded;
  private String myCreatorMode;
  private String myCreatorSubjectsEncoded;

  public static final String VIEW = "/secure/StructureAdmin!view.jspa";
  public final static String SELECT_PROJECTS = "selectProjects";
  public final static String CONFIRM_PROJECTS = "confirmProjects";
  public static final String SELECT_USERS = "selectUsers";
  public static final String SELECT_CREATORS = "selectCreators";

  public StructureAdmin(SearchProvider searchProvider, JqlQueryParser parser,
    StructureLicenseManager licenseManager, StructureManager structureManager, StructureHelper helper)
  {
    super(licenseManager, helper);
    mySearchProvider = searchProvider;
    myParser = parser;
    myStructureManager = structureManager;
  }

  public boolean isConfigAllowed() {
    return myLicenseManager.isLicensed(StructureFeature.CONFIG);
  }

  public List<Project> getAllProjects() {
    return myHelper.getProjectManager().getProjectObjects();
  }

  @Override
  protected String action() throws ResultException {
    checkAdmin();
    return "success";
  }

  public String doView() throws ResultException {
    checkAdmin();
    return "success";
  }

  public String doEditProjects() throws ResultException {
    checkAdmin();
    checkFeatureLicensed(StructureFeature.CONFIG);
    return SELECT_PROJECTS;
  }

  @RequiresXsrfCheck
  public String doSetProjects() throws ResultException {
    checkAdmin();
    // A request without these fields is answered with a redirect and changes nothing.
    if (myAllSome == null || myProjectsList == null)
      return getRedirect(VIEW);

    if (!myLicenseManager.isLicensed(StructureFeature.CONFIG))
      return getRedirect(VIEW);

    // all or some
    boolean enableAll = "all".equalsIgnoreCase(myAllSome);

    // check what we will loose if we disable something
    if (!"true".equalsIgnoreCase(myConfirmDisable)) {
      // Enabling all projects can't remove any, so the search is skipped.
      myRemovedProjects = enableAll ? Collections.<Project>emptyList() : getRemovedProjects(myProjectsList);
      if (!myRemovedProjects.isEmpty()) {
        return CONFIRM_PROJECTS;
      }
    }

    // confirmed or nothing is lost
    final StructureConfiguration configuration = getConfiguration();
    configuration.setEnabledForAllProjects(enableAll);
    // The key list is stored even when enableAll is true, so the earlier selection is kept in the
    // configuration.
    configuration.setEnabledProjectKeys(myProjectsList);
    return getRedirect(VIEW);
  }

  public String doEditUsers() throws ResultException {
    checkAdmin();
    checkFeatureLicensed(StructureFeature.CONFIG);
    return SELECT_USERS;
  }

  @RequiresXsrfCheck
  public String doSetUsers() throws ResultException {
    checkAdmin();
    if (myUserMode == null || myUserSubjectsEncoded == null)
      return getRedirect(VIEW);
    if (!myLicenseManager.isLicensed(StructureFeature.CONFIG))
      return getRedirect(VIEW);
    StructureConfiguration configuration = getConfiguration();
    // The subject list is saved even in "anyone" mode.
    configuration.setEnabledForAnyone("anyone".equalsIgnoreCase(myUserMode));
    configuration.setEnabledPermissionSubjectsEncoded(myUserSubjectsEncoded);
    return getRedirect(VIEW);
  }

  public String doEditCreators() throws ResultException {
    checkAdmin();
    checkFeatureLicensed(StructureFeature.CONFIG);
    return SELECT_CREATORS;
  }

  @RequiresXsrfCheck
  public String doSetCreators() throws ResultException {
    checkAdmin();
    if (myCreatorMode == null || myCreatorSubjectsEncoded == null)
      return getRedirect(VIEW);
    if (!myLicenseManager.isLicensed(StructureFeature.CONFIG))
      return getRedirect(VIEW);
    StructureConfiguration config = getConfiguration();
    config.setCreateEnabledForAnyone("anyone".equalsIgnoreCase(myCreatorMode));
    config.setCreatorPermissionSubjectsEncoded(myCreatorSubjectsEncoded);
    return getRedirect(VIEW);
  }

  /**
   * Returns the currently enabled projects that are missing from the submitted key list and that
   * have at least one issue placed in a structure. When no issue is structured anywhere, the
   * per-project searches are skipped and the list is empty.
   */
  private List<Project> getRemovedProjects(String projectsList) {
    final ArrayList<Project> r = new ArrayList<Project>();
    if (!myStructureManager.hasAnyIssueStructured())
      return r;
    Set<String> keys = new HashSet<String>(Arrays.asList(projectsList.split(",")));
    List<Project> enabledProjects = getConfiguration().getCurrentlyEnabledProjects();
    for (Project project : enabledProjects) {
      if (!keys.contains(project.getKey())) {
        if (isAnyProjectIssueInForest(project)) {
          r.add(project);
        }
      }
    }
    return r;
  }

  private boolean isAnyProjectIssueInForest(Project project) {
    final User user = myHelper.getUser();

    try {
      // The project key is quoted so that the JQL reads as project = "KEY".
      final Query query = myParser.parseQuery("project = \"" + project.getKey() + "\"");
      // The search runs as the current user.
      LongArray issues = Util.searchQuery(query, user);
      if (issues.isEmpty()) {
        return false;
      }
      // A non-negative index means at least one of the found issues is in a structure.
      return myStructureManager.getIndexOfStructuredIssue(issues) >= 0;
    } catch (JqlParseException e) {
      logger.error("cannot search for project " + project, e);
    } catch (SearchException e) {
      logger.error("cannot search for project " + project, e);
    }
    return false;
  }

  /**
   *
   * @param projectsList comma-separated list of keys of selected projects
   */
  public void setProjectsList(String projectsList) {
    myProjectsList = projectsList;
  }

  public void setAllSome(String allSome) {
    myAllSome = allSome;
  }

  public String getAllSome() {
    return myAllSome;
  }

  public String getProjectsList() {
    return myProjectsList;
  }

  public void setConfirmDisable(String value) {
    myConfirmDisable = value;
  }

  public List<Project> getRemovedProjects() {
    return myRemovedProjects;
  }

  public void setUserMode(String userMode) {
    myUserMode = userMode;
  }

  public void setUserSubjectsEncoded(String subjectsList) {
    myUserSubjectsEncoded = subjectsList;
  }

  public void setCreatorMode(String creatorMode) {
      myCreatorMode = creatorMode;
  }

  public void setCreatorSubjectsEncoded(String subjectsList) {
      myCreatorSubjectsEncoded = subjectsList;
  }

  public List<Group> getAvailableGroups() {
    return myHelper.getAvailableGroups();
  }

  public List<Group> getUserGroups() {
    // Only group subjects are shown on the form; other kinds of subjects are dropped by
    // selectGroups.
    return selectGroups(getConfiguration().getEnabledPermissionSubjects());
  }

  public List<Group> getCreatorGroups() {
    return selectGroups(getConfiguration().getCreatorPermissionSubjects());
  }

  /**
   * Keeps the JiraGroup subjects in their original order and turns each group name into the Group
   * object returned by the user manager.
   */
  private List<Group> selectGroups(List<PermissionSubject> subjects) {
    List<Group> groups = new ArrayList<Group>();
    for (PermissionSubject ps : subjects) {
      if (ps instanceof PermissionSubject.JiraGroup) {
        groups.add(myHelper.getUserManager().getGroupObject(((PermissionSubject.JiraGroup) ps).getGroupName()));
      }
    }
    return groups;
  }


}
