package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.effectprovider.parameter.CustomFieldParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Descriptor of any Custom field.
 *
 * Use {@link #byTypeClass(CustomFieldManager, Class)} {@link #byTypeKeys(CustomFieldManager, Collection)} to create
 * an instance of this class.
 */
public class CustomFieldTypeDescriptor implements FieldTypeDescriptor {
  private final CustomFieldManager myCustomFieldManager;
  /**
   * This decides which custom field types the "customField" parameter accepts. It is fixed at
   * construction by one of the two factories.
   */
  private final Predicate<CustomFieldType<?, ?>> myCfTypePredicate;
  /**
   * This is null until init runs. It is volatile so that a value assigned in init is visible to
   * the threads that later resolve parameters.
   */
  private volatile EffectProviderParameter<CustomField> myParameter;

  private CustomFieldTypeDescriptor(CustomFieldManager customFieldManager, Predicate<CustomFieldType<?, ?>> cfTypePredicate) {
    myCustomFieldManager = customFieldManager;
    myCfTypePredicate = cfTypePredicate;
  }

  /**
   * Builds a descriptor for custom fields of specific type
   * @param customFieldManager {@code CustomFieldManager} instance
   * @param typeClass a class object for the related custom field
   */
  public static CustomFieldTypeDescriptor byTypeClass(CustomFieldManager customFieldManager, Class<?> typeClass) {
    // Matching is by instanceof, so subclasses of the given type class also match.
    return new CustomFieldTypeDescriptor(customFieldManager, typeClass::isInstance);
  }

  /**
   * Builds a descriptor for custom fields whose type key is in the given set
   * @param customFieldManager {@code CustomFieldManager} instance
   * @param typeKeys a set of custom type keys
   */
  public static CustomFieldTypeDescriptor byTypeKeys(CustomFieldManager customFieldManager, @NotNull Collection<String> typeKeys) {
    // Matching compares only the type key. The collection is used as given, so later changes to it
    // affect matching.
    return new CustomFieldTypeDescriptor(customFieldManager, cfType -> typeKeys.contains(cfType.getKey()));
  }

  @Override
  public void init(@NotNull UpdateIssueEffectProvider effectProvider) {
    CustomFieldParameter parameter = new CustomFieldParameter(myCustomFieldManager, "customField", myCfTypePredicate);
    // This registers the parameter on the provider. init has to run before any resolve or getter,
    // or myParameter is still null.
    myParameter = effectProvider.addParameter(parameter);
  }

  @Override
  public boolean isCustomField() {
    return true;
  }

  @NotNull
  @Override
  public Field resolveField(@NotNull ResolvedParameters rp) {
    return rp.get(myParameter);
  }

  @Nullable
  @Override
  public CustomField resolveCustomField(@NotNull ResolvedParameters rp) {
    return rp.get(myParameter);
  }

  @Nullable
  @Override
  public EffectProviderParameter<CustomField> getFieldParameter() {
    return myParameter;
  }

  @NotNull
  @Override
  public String getFieldId(@NotNull ResolvedParameters rp) {
    // This relies on the parameter being resolved to a non-null field.
    return rp.get(myParameter).getId();
  }

  @NotNull
  @Override
  public String getFieldName(@NotNull ResolvedParameters rp) {
    // "<?>" is shown when the parameter cannot be described.
    return Objects.toString(rp.describe(myParameter), "<?>");
  }
}
