/*
 * Collects reusable conversions between Jira entities and their ids, names and keys, each an
 * anonymous La subclass overriding la, plus two factories that build per-project boolean checks.
 * Reverse lookups (key or id to project, id to issue type or status) resolve Jira managers through
 * ComponentManager on each call, so they need a running Jira component container. Most converters
 * return null for a null argument, but a few dereference it directly and so require a non-null
 * input.
 */
package com.almworks.jira.structure.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.plugin.ModuleDescriptor;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraFunc {
  private static final Logger logger = LoggerFactory.getLogger(JiraFunc.class);

  public static final La<Project, Long> PROJECT_ID = new La<Project, Long>() {
    { rClass = Long.class; tClass = Project.class; }

    @Override
    public Long la(Project argument) {
      // There is no null check here, so a null project throws NullPointerException; ISSUE_ID,
      // PROJECTROLE_ID, PRINCIPAL_NAME and GROUP_NAME have the same precondition.
      return argument.getId();
    }
  };

  public static final La<Project, String> PROJECT_NAME = new La<Project, String>() {
    @Override
    public String la(Project argument) {
      return argument == null ? null : argument.getName();
    }
  };

  public static final La<Issue, Long> ISSUE_ID = new La<Issue, Long>() {
    @Override
    public Long la(Issue argument) {
      return argument.getId();
    }
  };

  public static final La<String, Project> KEY_PROJECT = new La<String, Project>() {
    public Project la(String key) {
      // A null key short-circuits to null before any manager lookup happens.
      if (key == null) return null;
      // The ProjectManager is fetched from ComponentManager on every call instead of being held by
      // the constant, so this instance keeps no reference to Jira state between calls.
      return ((ProjectManager) (ComponentManager.getComponentInstanceOfType(ProjectManager.class))).getProjectObjByKey(key);
    }
  };

  public static final La<Long, Project> ID_PROJECT = new La<Long, Project>() {
    public Project la(Long id) {
      if (id == null) return null;
      // Same per-call lookup as KEY_PROJECT, but by numeric id through getProjectObj.
      return ((ProjectManager) (ComponentManager.getComponentInstanceOfType(ProjectManager.class))).getProjectObj(id);
    }
  };

  public static final La<String, IssueType> ID_ISSUETYPE = new La<String, IssueType>() {
    public IssueType la(String id) {
      // The constants manager is reached through ComponentManager.getInstance(), unlike the
      // project lookups, which use getComponentInstanceOfType.
      return id == null ? null : ComponentManager.getInstance().getConstantsManager().getIssueTypeObject(id);
    }
  };

  public static final La<ProjectRole, Long> PROJECTROLE_ID = new La<ProjectRole, Long>() {
    public Long la(ProjectRole argument) {
      return argument.getId();
    }
  };

  public static final La<Principal, String> PRINCIPAL_NAME = new La<Principal, String>() {
    public String la(Principal argument) {
      return argument.getName();
    }
  };

  public static final La<Group, String> GROUP_NAME = new La<Group, String>() {
    public String la(Group argument) {
      return argument.getName();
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

  public static final La<IssueType, Boolean> ISSUETYPE_SUBTASK = new La<IssueType, Boolean>() {
    @Override
    public Boolean la(IssueType argument) {
      // Never returns null: a null issue type counts as not a subtask, so callers can unbox the
      // Boolean result without a null check.
      return argument != null && argument.isSubTask();
    }
  };

  public static final La<IssueConstant, String> ISSUECONSTANT_ID = new La<IssueConstant, String>() {
    { this.rClass = String.class; }

    @Override
    public String la(IssueConstant argument) {
      return argument == null ? null : argument.getId();
    }
  };

  public static final La<IssueConstant, String> ISSUECONSTANT_NAME_LOCAL = new La<IssueConstant, String>() {
    { this.rClass = String.class; }

    @Override
    public String la(IssueConstant argument) {
      // Uses getNameTranslation, so the result is the translated name rather than the plain name
      // that getName returns.
      return argument == null ? null : argument.getNameTranslation();
    }
  };

  public static final La<String, Status> ID_STATUS = new La<String, Status>() {
    public Status la(String argument) {
      // As with ID_ISSUETYPE, a null id returns null and no constants manager is looked up.
      return argument == null ? null :
          ComponentManager.getInstance().getConstantsManager().getStatusObject(argument);
    }
  };

  public static final La<JiraWorkflow, String> WORKFLOW_NAME = new La<JiraWorkflow, String>() {
    @Override
    public String la(JiraWorkflow argument) {
      return argument == null ? null : argument.getName();
    }
  };

  public static La<Project, Boolean> browseableBy(final User user) {
    // The PermissionManager is looked up once, when the check is built, and the returned instance
    // captures it together with user for every later call.
    final PermissionManager permissionManager =
      (PermissionManager) ComponentManager.getComponentInstanceOfType(PermissionManager.class);
    if (permissionManager == null) {
      // With assertions enabled, a missing manager fails at once with AssertionError; otherwise
      // the method returns La.constant(false) in place of a permission-checking instance.
      assert false : "no permissions";
      return La.constant(false);
    }
    return new La<Project, Boolean>() {
      public Boolean la(Project argument) {
        // 10 is the browse projects permission
        return argument != null && permissionManager.hasPermission(10, argument, user);
      }
    };
  }

  public static La<Project, Boolean> hasCustomField(final CustomField field) {
    return new La<Project, Boolean>() {
      public Boolean la(Project argument) {
        // A null field makes every project fail the check. Otherwise the project is handed to
        // isInScope unchecked, with null as the second argument.
        return field != null && field.isInScope(argument, null);
      }
    };
  }
}
