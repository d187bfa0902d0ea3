/*
 * Builds order-format loaders for issue custom fields of selected types, so that issues can be
 * sorted by such a field. createAttributeLoader checks the spec and finds the custom field from
 * its fieldId parameter. Based on the field's type, it chains accessors that turn an issue into a
 * single Comparable key. IssueOrderLoader then applies that chain to each issue it loads. Any spec
 * or field type that is not handled gets null instead of a loader.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.column.AttributeContext;
import com.almworks.jira.structure.api.column.StructureColumnException;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.api2g.attribute.loader.IssueAttributeLoader;
import com.almworks.jira.structure.services.generator.impl.CustomFieldUtils;
import com.almworks.jira.structure.util.ComparableTuple;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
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
   * Keys a version by project key, then by sequence within the project, then by name, in that
   * tuple order. A null version gives a null key.
   */
  public static final La<Version, ComparableTuple> VERSION_COMPARABLE = new La<Version, ComparableTuple>() {
    @Override
    public ComparableTuple la(Version v) {
      return (v == null) ? null : ComparableTuple.of(v.getProjectObject().getKey(), v.getSequence(), v.getName());
    }
  };
  public static final La<Option, ComparableTuple> CASCADE_COMPARABLE = new La<Option, ComparableTuple>() {
    // Keys an option by its parent's sequence first, so child options group under their parent.
    // For example, a child with sequence 5 under a parent with sequence 2 gives (2, 5). A
    // top-level option with sequence 2 gives (2, Long.MIN_VALUE), and that second element is lower
    // than any child sequence.
    @Override
    public ComparableTuple la(Option argument) {
      if (argument == null) return null;
      Option parent = argument.getParentOption();
      return parent != null
        ? ComparableTuple.of(parent.getSequence(), argument.getSequence())
        : ComparableTuple.of(argument.getSequence(), Long.MIN_VALUE);
    }
  };
  private final CustomFieldManager myCustomFieldManager;
  /**
   * Maps a project id from a project custom field to its Project, so that project values are
   * ordered by project name. A null id maps to null.
   */
  private final La<Long, Project> myProjectLa;

  public EnumCustomFieldOrderProvider(CustomFieldManager customFieldManager,
    final ProjectManager projectManager)
  {
    myCustomFieldManager = customFieldManager;
    // Built in the constructor because it needs the ProjectManager that is passed in there.
    myProjectLa = new La<Long, Project>() {
      @Override
      public Project la(Long argument) {
        return argument == null ? null : projectManager.getProjectObj(argument);
      }
    };
  }

  @Override
  @Nullable
  public AttributeLoader<?> createAttributeLoader(AttributeSpec<?> spec, @NotNull AttributeContext context)
    throws StructureColumnException
  {
    // Each guard returns null for a spec this provider does not serve: a different attribute id, a
    // format other than ORDER, a zero fieldId, or an id with no custom field behind it.
    if (!"customfield".equals(spec.getId())) return null;
    if (!ValueFormat.ORDER.equals(spec.getFormat())) return null;
    long fieldId = spec.getParams().getLong("fieldId");
    if (fieldId == 0) return null;
    CustomField field = myCustomFieldManager.getCustomFieldObject(fieldId);
    if (field == null) return null;
    CustomFieldType type = field.getCustomFieldType();
    // The instanceof checks run in order and the first match wins. Multi-value types pass through
    // a FIRST_* step before the key function is applied. A type that matches no branch leaves
    // function null, and no loader is built.
    La<? super Issue, ? extends Comparable> function = null;
    if (type instanceof SelectCFType) {
      function = CustomFieldUtils.optionAccessor(field, (SelectCFType) type).supply(JiraFunc.OPTION_SEQUENCE);
    } else if (type instanceof MultiSelectCFType) {
      function = CustomFieldUtils.optionsAccessor(field, (MultiSelectCFType) type).supply(CustomFieldUtils.FIRST_OPTION).supply(JiraFunc.OPTION_SEQUENCE);
    } else if (type instanceof CascadingSelectCFType) {
      function = CustomFieldUtils.cascadeOptionAccessor(field, (CascadingSelectCFType) type).supply(CASCADE_COMPARABLE);
    } else if (type instanceof LabelsCFType) {
      function = CustomFieldUtils.labelsAccessor(field, (LabelsCFType) type).supply(CustomFieldUtils.FIRST_LABEL).supply(JiraFunc.LABEL_LABEL);
    } else if (type instanceof ProjectCFType) {
      // Project values go from id to Project to name, using myProjectLa for the middle step.
      function = CustomFieldUtils.projectIdAccessor(field, (ProjectCFType) type).supply(myProjectLa).supply(JiraFunc.PROJECT_NAME);
    } else if (type instanceof VersionCFType) {
      function = CustomFieldUtils.versionsAccessor(field, (VersionCFType) type).supply(CustomFieldUtils.FIRST_VERSION).supply(VERSION_COMPARABLE);
    } else if (type instanceof UserCFType) {
      function = CustomFieldUtils.userAccessor(field, (UserCFType) type).supply(JiraFunc.APPLICATION_USER_NAME);
    } else if (type instanceof MultiUserCFType) {
      function = CustomFieldUtils.usersAccessor(field, (MultiUserCFType) type).supply(CustomFieldUtils.FIRST_USER).supply(JiraFunc.APPLICATION_USER_NAME);
    } else if (type instanceof MultiGroupCFType) {
      function = CustomFieldUtils.groupsAccessor(field, (MultiGroupCFType) type).supply(CustomFieldUtils.FIRST_GROUP).supply(JiraFunc.GROUP_NAME);
    }
    // The spec is re-typed to ORDER format for the loader, which produces Comparable values.
    if (function != null) return new IssueOrderLoader(spec.as(ValueFormat.ORDER), function);
    return null;
  }

  private class IssueOrderLoader extends IssueAttributeLoader<Comparable> {
    private final La<? super Issue, ? extends Comparable> myFunction;

    public IssueOrderLoader(AttributeSpec<Comparable> spec, La<? super Issue, ? extends Comparable> function) {
      super(spec);
      myFunction = function;
    }

    @Override
    protected AttributeValue<Comparable> getValue(@NotNull Issue item, Context context) {
      // A null key becomes an undefined value, so a null is never handed on as a Comparable for
      // sorting.
      Comparable value = myFunction.la(item);
      return value == null ? AttributeValue.<Comparable>undefined() : AttributeValue.of(value);
    }
  }
}
