/*
 * Collects ready-made La instances whose la overrides read one attribute of a Jira object, such as
 * a project id, an issue key or a version name, or look up a project, issue type or status by key
 * or id through the ComponentAccessor managers. Most of them return null for a null argument
 * instead of throwing, so a null from one step passes through to the next; ISSUETYPE_SUBTASK and
 * the Project predicates answer false instead. A few Issue constants are built from two of the
 * simpler ones declared earlier, which ties them to declaration order. The static methods build
 * Project predicates that capture the user, permission, permission manager or associated project
 * ids once, when they are called, and then consult those on every la call.
 */
package com.almworks.jira.structure.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.ModuleDescriptor;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

public class JiraFunc {

  public static final La<Project, Long> PROJECT_ID = new La<Project, Long>(Long.class) {
    @Override
    public Long la(Project argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<Project, String> PROJECT_NAME = new La<Project, String>() {
    @Override
    public String la(Project argument) {
      return argument == null ? null : argument.getName();
    }
  };

  public static final La<Project, String> PROJECT_KEY = new La<Project, String>(String.class) {
    @Override
    public String la(Project argument) {
      return argument == null ? null : argument.getKey();
    }
  };

  public static final La<Issue, Long> ISSUE_ID = new La<Issue, Long>() {
    @Override
    public Long la(Issue argument) {
      return argument == null ? null : argument.getId();
    }
  };

  /**
   * A null key returns null without touching the project manager; otherwise the manager is fetched
   * from ComponentAccessor on every call, so no reference to it is held by this constant.
   */
  public static final La<String, Project> KEY_PROJECT = new La<String, Project>() {
    @Override
    public Project la(String key) {
      if (key == null)
        return null;
      return ComponentAccessor.getProjectManager().getProjectObjByKey(key);
    }
  };

  /**
   * Project ids are Longs here, while the issue type and status lookups below take String ids,
   * matching the parameter types of the Jira getters they wrap.
   */
  public static final La<Long, Project> ID_PROJECT = new La<Long, Project>() {
    @Override
    public Project la(Long id) {
      if (id == null)
        return null;
      return ComponentAccessor.getProjectManager().getProjectObj(id);
    }
  };

  public static final La<String, IssueType> ID_ISSUETYPE = new La<String, IssueType>() {
    @Override
    public IssueType la(String id) {
      return id == null ? null : ComponentAccessor.getConstantsManager().getIssueTypeObject(id);
    }
  };

  public static final La<ProjectRole, Long> PROJECTROLE_ID = new La<ProjectRole, Long>() {
    public Long la(ProjectRole argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<Principal, String> PRINCIPAL_NAME = new La<Principal, String>(String.class) {
    public String la(Principal argument) {
      return argument == null ? null : argument.getName();
    }
  };

  public static final La<ApplicationUser, String> USER_KEY = new La<ApplicationUser, String>(String.class) {
    public String la(ApplicationUser argument) {
      return argument == null ? null : argument.getKey();
    }
  };

  public static final La<Group, String> GROUP_NAME = new La<Group, String>(String.class) {
    public String la(Group argument) {
      return argument == null ? null : argument.getName();
    }
  };

  public static final La<ModuleDescriptor, String> MODULE_COMPLETE_KEY = new La<ModuleDescriptor, String>() {
    public String la(ModuleDescriptor argument) {
      return argument == null ? null : argument.getCompleteKey();
    }
  };

  public static final La<IssueLinkType, Long> LINKTYPE_ID = new La<IssueLinkType, Long>() {
    @Override
    public Long la(IssueLinkType argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<SharedEntity, Long> SHAREDENTITY_ID = new La<SharedEntity, Long>() {
    @Override
    public Long la(SharedEntity argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<CustomField, CustomFieldType> CUSTOMFIELD_TYPE = new La<CustomField, CustomFieldType>() {
    @Override
    public CustomFieldType la(CustomField argument) {
      return argument == null ? null : argument.getCustomFieldType();
    }
  };

  public static final La<CustomFieldType, String> CUSTOMFIELDTYPE_KEY = new La<CustomFieldType, String>() {
    @Override
    public String la(CustomFieldType argument) {
      return argument == null ? null : argument.getKey();
    }
  };

  public static final La<CustomField, String> CUSTOMFIELD_ID = new La<CustomField, String>() {
    @Override
    public String la(CustomField argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<Field, String> FIELD_NAME = new La<Field, String>(String.class) {
    @Override
    public String la(Field argument) {
      return argument == null ? null : argument.getName();
    }
  };

  /**
   * Unlike most constants here, a null issue type gives Boolean.FALSE rather than null, so callers
   * can unbox the result without a null check.
   */
  public static final La<IssueType,Boolean> ISSUETYPE_SUBTASK = new La<IssueType, Boolean>() {
    public Boolean la(IssueType argument) {
      return argument != null && argument.isSubTask();
    }
  };

  public static final La<IssueConstant, String> ISSUECONSTANT_ID = new La<IssueConstant, String>(String.class) {
    public String la(IssueConstant argument) {
      return argument == null ? null : argument.getId();
    }
  };

  /**
   * Reads getNameTranslation instead of getName, so the result can differ from the stored constant
   * name.
   */
  public static final La<IssueConstant, String> ISSUECONSTANT_NAME_LOCAL = new La<IssueConstant, String>(String.class) {
    public String la(IssueConstant argument) {
      return argument == null ? null : argument.getNameTranslation();
    }
  };

  public static final La<String, Status> ID_STATUS = new La<String, Status>() {
    @Override
    public Status la(String argument) {
      return argument == null ? null : ComponentAccessor.getConstantsManager().getStatusObject(argument);
    }
  };

  public static final La<JiraWorkflow, String> WORKFLOW_NAME = new La<JiraWorkflow, String>() {
    @Override
    public String la(JiraWorkflow argument) {
      return argument == null ? null : argument.getName();
    }
  };

  public static final La<Version, Long> VERSION_ID = new La<Version, Long>(Long.class) {
    @Override
    public Long la(Version argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<Version, String> VERSION_NAME = new La<Version, String>(String.class) {
    @Override
    public String la(Version argument) {
      return argument == null ? null : argument.getName();
    }
  };

  /**
   * Inverts isArchived, so an archived version gives false and any other version gives true; a
   * null version gives null, not false.
   */
  public static final La<Version, Boolean> VERSION_ACTIVE = new La<Version, Boolean>(Boolean.class) {
    @Override
    public Boolean la(Version argument) {
      return argument == null ? null : !argument.isArchived();
    }
  };

  public static final La<ProjectComponent, Long> COMPONENT_ID = new La<ProjectComponent, Long>(Long.class) {
    @Override
    public Long la(ProjectComponent argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<ProjectComponent, String> COMPONENT_NAME = new La<ProjectComponent, String>(String.class) {
    @Override
    public String la(ProjectComponent argument) {
      return argument == null ? null : argument.getName();
    }
  };

  /**
   * Any exception thrown while reading the "id" field, for example when the value is missing or
   * cannot be read as a Long, is swallowed and turns into null, just like a null argument.
   */
  public static final La<GenericValue, Long> GENERICVALUE_LONG_ID = new La<GenericValue, Long>() {
    @Override
    public Long la(GenericValue argument) {
      try {
        return argument == null ? null : argument.getLong("id");
      } catch (Exception e) {
        return null;
      }
    }
  };

  /**
   * Same contract as GENERICVALUE_LONG_ID, but the "id" field is read as a String.
   */
  public static final La<GenericValue, String> GENERICVALUE_STRING_ID = new La<GenericValue, String>() {
    @Override
    public String la(GenericValue argument) {
      try {
        return argument == null ? null : argument.getString("id");
      } catch (Exception e) {
        return null;
      }
    }
  };

  public static final La<Issue, Project> ISSUE_PROJECT = new La<Issue, Project>() {
    @Override
    public Project la(Issue argument) {
      return argument == null ? null : argument.getProjectObject();
    }
  };

  public static final La<Issue, IssueType> ISSUE_ISSUETYPE = new La<Issue, IssueType>() {
    @Override
    public IssueType la(Issue argument) {
      return argument == null ? null : argument.getIssueTypeObject();
    }
  };

  public static final La<IssueType, String> ISSUETYPE_ID =
    new La<IssueType, String>() {
      @Override
      public String la(IssueType argument) {
        return argument == null ? null : argument.getId();
      }
    };

  public static final La<Issue, Priority> ISSUE_PRIORITY = new La<Issue, Priority>() {
    @Override
    public Priority la(Issue argument) {
      return argument == null ? null : argument.getPriorityObject();
    }
  };

  public static final La<Issue, Status> ISSUE_STATUS = new La<Issue, Status>() {
    @Override
    public Status la(Issue argument) {
      return argument == null ? null : argument.getStatusObject();
    }
  };

  public static final La<Issue, Resolution> ISSUE_RESOLUTION = new La<Issue, Resolution>() {
    @Override
    public Resolution la(Issue argument) {
      return argument == null ? null : argument.getResolutionObject();
    }
  };

  /**
   * These initializers read ISSUE_ISSUETYPE, ISSUE_PROJECT, ISSUE_PRIORITY, ISSUE_RESOLUTION,
   * ISSUE_STATUS, ISSUETYPE_ID, PROJECT_ID and ISSUECONSTANT_ID, so they must stay below those
   * fields; static finals are initialised in textual order.
   */
  public static final La<Issue, String> ISSUE_ISSUETYPEID = ISSUE_ISSUETYPE.supply(ISSUETYPE_ID);

  public static final La<Issue, Long> ISSUE_PROJECTID = ISSUE_PROJECT.supply(PROJECT_ID);

  /**
   * Priority, resolution and status ids all go through the shared ISSUECONSTANT_ID reader rather
   * than readers of their own.
   */
  public static final La<Issue, String> ISSUE_PRIORITYID = ISSUE_PRIORITY.supply(ISSUECONSTANT_ID);

  public static final La<Issue, String> ISSUE_RESOLUTIONID = ISSUE_RESOLUTION.supply(ISSUECONSTANT_ID);

  public static final La<Issue, String> ISSUE_STATUSID = ISSUE_STATUS.supply(ISSUECONSTANT_ID);

  public static final La<Issue, String> ISSUE_SUMMARY = new La<Issue, String>(String.class) {
    @Override
    public String la(Issue argument) {
      return argument == null ? null : argument.getSummary();
    }
  };

  public static final La<Issue, String> ISSUE_KEY = new La<Issue, String>(String.class) {
    @Override
    public String la(Issue argument) {
      return argument == null ? null : argument.getKey();
    }
  };

  public static final La<Issue, Long> ISSUE_ORIGINAL_ESTIMATE = new La<Issue, Long>(Long.class) {
    @Override
    public Long la(Issue issue) {
      return issue == null ? null : issue.getOriginalEstimate();
    }
  };

  public static final La<Issue, Long> ISSUE_REMAINING_ESTIMATE = new La<Issue, Long>(Long.class) {
    @Override
    public Long la(Issue issue) {
      return issue == null ? null : issue.getEstimate();
    }
  };

  public static final La<Issue, Long> ISSUE_TIME_SPENT = new La<Issue, Long>(Long.class) {
    @Override
    public Long la(Issue issue) {
      return issue == null ? null : issue.getTimeSpent();
    }
  };

  /**
   * Adds time spent and remaining estimate with longAddOrNull, which treats one missing value as
   * absent rather than as a reason to give up: spent 3600 and estimate null gives 3600; spent 3600
   * and estimate 1800 gives 5400.
   */
  public static final La<Issue, Long> ISSUE_TOTAL_TIME = new La<Issue, Long>(Long.class) {
    @Override
    public Long la(Issue issue) {
      Long timeSpent = issue == null ? null : issue.getTimeSpent();
      Long remainingEstimate = issue == null ? null : issue.getEstimate();
      Long total = NumericFunctions.longAddOrNull(timeSpent, remainingEstimate);
      // A sum of zero or below is reported as null, so an issue with spent 0 and estimate 0, or
      // with neither value set, has no total at all.
      return total == null || total <= 0 ? null : total;
    }
  };

  public static final La<Issue, Long> ISSUE_VOTES = new La<Issue, Long>(Long.class) {
    @Override
    public Long la(Issue argument) {
      return argument == null ? null : argument.getVotes();
    }
  };

  public static final La<Issue, Long> ISSUE_WATCHES = new La<Issue, Long>(Long.class) {
    @Override
    public Long la(Issue argument) {
      return argument == null ? null : argument.getWatches();
    }
  };

  public static final La<Issue, User> ISSUE_ASSIGNEE = new La<Issue, User>(User.class) {
    @Override
    public User la(Issue argument) {
      return argument == null ? null : argument.getAssigneeUser();
    }
  };

  /**
   * Returns the stored assignee id directly, without resolving a User as ISSUE_ASSIGNEE does;
   * ISSUE_REPORTERID pairs with ISSUE_REPORTER the same way.
   */
  public static final La<Issue, String> ISSUE_ASSIGNEEID = new La<Issue, String>(String.class) {
    @Override
    public String la(Issue argument) {
      return argument == null ? null : argument.getAssigneeId();
    }
  };

  public static final La<Issue, User> ISSUE_REPORTER = new La<Issue, User>(User.class) {
    @Override
    public User la(Issue argument) {
      return argument == null ? null : argument.getReporterUser();
    }
  };

  public static final La<Issue, String> ISSUE_REPORTERID = new La<Issue, String>(String.class) {
    @Override
    public String la(Issue argument) {
      return argument == null ? null : argument.getReporterId();
    }
  };

  public static final La<IssueLink, Long> LINK_ID = new La<IssueLink, Long>() {
    @Override
    public Long la(IssueLink argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<IssueLink, Long> LINK_SEQUENCE = new La<IssueLink, Long>() {
    @Override
    public Long la(IssueLink argument) {
      return argument == null ? null : argument.getSequence();
    }
  };

  public static final La<Label, String> LABEL_LABEL = new La<Label, String>(String.class) {
    @Override
    public String la(Label argument) {
      return argument == null ? null : argument.getLabel();
    }
  };

  public static final La<IssueSecurityLevel, Long> SECURITY_LEVEL_ID = new La<IssueSecurityLevel, Long>(Long.class) {
    @Override
    public Long la(IssueSecurityLevel argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<IssueSecurityLevel, String> SECURITY_LEVEL_NAME = new La<IssueSecurityLevel, String>(String.class) {
    @Override
    public String la(IssueSecurityLevel argument) {
      return argument == null ? null : argument.getName();
    }
  };

  public static La<Project,Boolean> browseableBy(final User user) {
    // 10 is the Jira "browse project" permission
    return accessibleBy(user, 10);
  }

  /**
   * The permission manager is looked up once here and captured, together with user and permission,
   * by the returned predicate.
   */
  public static La<Project,Boolean> accessibleBy(final User user, final int permission) {
    final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
    if (permissionManager == null) {
      // With assertions enabled a missing permission manager fails immediately; with them
      // disabled, La.constant(false) is returned in place of a permission check.
      assert false: "no permissions";
      return La.constant(false);
    }
    return new La<Project,Boolean>(Boolean.class) {
      public Boolean la(Project argument) {
        // A null project answers false without asking the permission manager.
        return argument != null && permissionManager.hasPermission(permission, argument, user);
      }
    };
  }

  /**
   * A null field gives La.constant(false) without any project lookups.
   */
  public static La<Project,Boolean> hasCustomField(CustomField field) {
    if (field == null)
      return La.constant(false);
    // For a field that applies to all projects, projects stays null, which later makes pids null
    // and admits every project; the same happens if getAssociatedProjects itself returns null.
    List<GenericValue> projects = field.isAllProjects() ? null : field.getAssociatedProjects();
    // The associated project ids are gathered once, when hasCustomField is called, through
    // GENERICVALUE_LONG_ID, not on each la call.
    final Set<Long> pids = projects == null ? null : GENERICVALUE_LONG_ID.hashSet(projects);
    return new La<Project,Boolean>() {
      public Boolean la(Project argument) {
        // Null pids means no restriction, so any non-null project passes; otherwise the project's
        // id must be among the collected ids.
        return argument != null && (pids == null || pids.contains(argument.getId()));
      }
    };
  }

  /**
   * null is accepted
   */
  public static final La<String, String> VALID_ISSUE_KEY = new La<String, String>() {
    @Override
    public String la(String issueKey) {
      // Returns the key unchanged when JiraKeyUtils accepts it and null otherwise, so both null
      // and malformed keys come out as null.
      return (issueKey != null && JiraKeyUtils.validIssueKey(issueKey)) ? issueKey : null;
    }
  };
}
