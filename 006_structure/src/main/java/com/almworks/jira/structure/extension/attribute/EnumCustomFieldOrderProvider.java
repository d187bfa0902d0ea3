/*
 * Builds order-format loaders for the "customfield" attribute, so issues can be sorted by a custom
 * field's value. createAttributeLoader reads the field id from the spec and picks a function from
 * issue to a Comparable sort key based on the field's type. It wraps that function in
 * IssueOrderLoader, which computes the key for each issue. The provider returns null whenever the
 * spec is not its own, the field is missing, or the field type has no branch. Multi-value types
 * sort by a single first element, such as the first option, label, user or group.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumCustomFieldOrderProvider implements AttributeLoaderProvider {
  /**
   * Sort key for a version is the project key, then the version sequence, then the name, so
   * versions group by project before release order. A null version gives a null key.
   */
  public static final La<Version, ComparableTuple> VERSION_COMPARABLE = new La<Version, ComparableTuple>() {
    @Override
    public ComparableTuple la(Version v) {
      return v == null ? null : ComparableTuple.of(v.getProjectObject().getKey(), v.getSequence(), v.getName());
    }
  };

  // A top-level option sorts right before its child options
  public static final La<Option, ComparableTuple> CASCADE_COMPARABLE = new La<Option, ComparableTuple>() {
    @Override
    public ComparableTuple la(Option argument) {
      if (argument == null)
        return null;
      Option parent = argument.getParentOption();
      if (parent != null) {
        return ComparableTuple.of(parent.getSequence(), argument.getSequence());
      } else {
        // Long.MIN_VALUE is below any child sequence that can share the same first element. For
        // example, a parent with sequence 3 gives (3, MIN_VALUE) and its child with sequence 1
        // gives (3, 1), so the parent comes first. A child of a parent with sequence 4 gives (4,
        // …) and sorts after both.
        return ComparableTuple.of(argument.getSequence(), Long.MIN_VALUE);
      }
    }
  };

  public static final String SCRIPTRUNNER_USER_AWARE_SCRIPT_FIELD =
          "com.onresolve.scriptrunner.customfield.UserAwareScriptField";

  private final CustomFieldManager myCustomFieldManager;
  /**
   * Resolves a project id from the field value into a Project through the ProjectManager, so
   * projects can be ordered by name; a null id maps to null.
   */
  private final La<Long, Project> myProjectLa;

  public EnumCustomFieldOrderProvider(CustomFieldManager customFieldManager, final ProjectManager projectManager) {
    myCustomFieldManager = customFieldManager;
    myProjectLa = new La<Long, Project>() {
      @Override
      public Project la(Long argument) {
        return argument == null ? null : projectManager.getProjectObj(argument);
      }
    };
  }

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> spec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    // Each early null return declines the spec rather than failing, leaving it for other
    // providers.
    if (!"customfield".equals(spec.getId()))
      return null;
    if (!ValueFormat.ORDER.equals(spec.getFormat()))
      return null;
    long fieldId = spec.getParams().getLong("fieldId");
    // A zero field id is rejected before any lookup.
    if (fieldId == 0)
      return null;
    CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (field == null)
      return null;
    CustomFieldType type = field.getCustomFieldType();
    // Only the first type branch that matches sets the function. A type matching none leaves it
    // null, and no loader is created.
    La<? super Issue, ? extends Comparable> function = null;
    if (type instanceof SelectCFType) {
      // Single select sorts by the option's configured sequence, not its text.
      function = CustomFieldAccessors.optionAccessor(field).supply(JiraFunc.OPTION_SEQUENCE);
    } else if (type instanceof MultiSelectCFType) {
      function = CustomFieldAccessors.optionsAccessor(field, (MultiSelectCFType) type).supply(CustomFieldAccessors.FIRST_OPTION).supply(JiraFunc.OPTION_SEQUENCE);
    } else if (type instanceof CascadingSelectCFType) {
      function = CustomFieldAccessors.cascadeOptionAccessor(field, (CascadingSelectCFType)type).supply(CASCADE_COMPARABLE);
    } else if (type instanceof LabelsCFType) {
      function = CustomFieldAccessors.labelsAccessor(field, (LabelsCFType)type).supply(CustomFieldAccessors.FIRST_LABEL).supply(JiraFunc.LABEL_LABEL);
    } else if (type instanceof ProjectCFType) {
      function = CustomFieldAccessors.projectIdAccessor(field, (ProjectCFType)type).supply(myProjectLa).supply(JiraFunc.PROJECT_NAME);
    } else if (type instanceof VersionCFType) {
      function =  CustomFieldAccessors.firstVersionAccessor(field).supply(VERSION_COMPARABLE);
    } else if (type instanceof UserCFType) {
      function = CustomFieldAccessors.userAccessor(field, (UserCFType)type).supply(JiraFunc.APPLICATION_USER_NAME);
    } else if (field.getCustomFieldType().getClass().getName().equals(SCRIPTRUNNER_USER_AWARE_SCRIPT_FIELD)) {
      function = CustomFieldAccessors.scriptrunnerUserAccessor(field).supply(JiraFunc.APPLICATION_USER_NAME);
    } else if (type instanceof MultiUserCFType) {
      function = CustomFieldAccessors.usersAccessor(field, (MultiUserCFType)type).supply(CustomFieldAccessors.FIRST_USER).supply(JiraFunc.APPLICATION_USER_NAME);
    } else if (type instanceof MultiGroupCFType) {
      function = CustomFieldAccessors.groupsAccessor(field, (MultiGroupCFType)type).supply(CustomFieldAccessors.FIRST_GROUP).supply(JiraFunc.GROUP_NAME);
    }
    if (function != null)
      return new IssueOrderLoader(spec.as(ValueFormat.ORDER), field, function);
    return null;
  }

  /**
   * Produces the sort key for one custom field per issue, using the function chosen by the
   * provider.
   */
  private class IssueOrderLoader extends CustomFieldAttributeLoader<Comparable> {
    private final La<? super Issue, ? extends Comparable> myFunction;

    IssueOrderLoader(AttributeSpec<Comparable> spec, CustomField customField, La<? super Issue, ? extends Comparable> function) {
      super(spec, customField);
      myFunction = function;
    }

    @Override
    protected AttributeValue<Comparable> getFieldValue(@NotNull Issue issue, ItemAttributeContext context) {
      Comparable value = myFunction.la(issue);
      // An issue whose key comes back null, for example an empty field, gets an undefined value
      // instead of a null-wrapped value.
      if (value == null)
        return AttributeValue.undefined();
      return AttributeValue.of(value);
    }
  }
}
