package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.extension.effector.AttributeToFieldEffector;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

/**
 * A utility class for storing effector support information about a field.
 * @see AttributeToFieldEffector
 * @see FieldInformation
 */
public class EffectorSupport<T> {
  /**
   * Hides which factory built this object: every kind of effect function is adapted to one
   * four-argument form.
   */
  private final CreateEffectInternal<T> myCreateEffectInternal;
  private final Predicate<Field> myFieldPredicate;
  private final boolean myMultiValuedField;
  private final boolean myCustomField;

  private EffectorSupport(CreateEffectInternal<T> createEffectInternal, Predicate<Field> fieldPredicate,
    boolean multiValuedField, boolean customField)
  {
    myCreateEffectInternal = createEffectInternal;
    myFieldPredicate = fieldPredicate;
    myMultiValuedField = multiValuedField;
    myCustomField = customField;
  }

  /**
   * Creates support for a given system field.
   * @param setFunction function used for creating {@link StoredEffect}s
   * @param <T> the type of the target system field
   * @return passed in {@code setFunction} generalized to {@code EffectorSupport} type
   */
  public static <T> EffectorSupport<T> forSystemField(CreateEffectFunction<T> setFunction) {
    // System-field support ignores both the field and the collection operation; only the issue and
    // the value reach setFunction.
    final CreateEffectInternal<T> mi = (issue, field, value, op) -> setFunction.createEffect(issue, value);
    // Accepts any field. Callers are expected to have already matched the system field some other
    // way.
    return new EffectorSupport<>(mi, f -> true, false, false);
  }

  /**
   * Creates support for all custom fields that are editable in their context.
   * @param setFunction function used for creating {@link StoredEffect}s
   * @param <T> the type of each target custom field
   * @return passed in {@code setFunction} generalized to {@code EffectorSupport} type
   */
  public static <T> EffectorSupport<T> forCustomField(CreateCustomFieldEffectFunction<T> setFunction) {
    // The cast assumes createEffect is called only with fields that passed isFieldSupported, since
    // the predicate admits only CustomField instances.
    final CreateEffectInternal<T> mi = (issue, field, value, op) -> setFunction.createEffect(issue, (CustomField) field, value);
    return new EffectorSupport<>(mi, customFieldPredicate(t -> true), false, true);
  }

  /**
   * Creates support for all compatible (according to {@code typeMatcher}) custom fields. A field is compatible if it
   * is of a compatible type and is editable in its context.
   * @param setFunction function used for creating {@link StoredEffect}s
   * @param typeMatcher a function determine whether the {@code setFunction} can handle a given custom field type
   * @param <T> the type of each target custom field
   * @return passed in {@code setFunction} generalized to {@code EffectorSupport} type
   */
  public static <T> EffectorSupport<T> forCustomField(CreateCustomFieldEffectFunction<T> setFunction,
    Predicate<CustomFieldType<?, ?>> typeMatcher)
  {
    final CreateEffectInternal<T> mi = (issue, field, value, op) -> setFunction.createEffect(issue, (CustomField) field, value);
    return new EffectorSupport<>(mi, customFieldPredicate(typeMatcher), false, true);
  }

  /**
   * Creates supports for multi-valued (ADD, REMOVE, SET) system field.
   * @param addFunction function used for creating {@link StoredEffect}s for {@link AttributeToFieldEffector.CollectionOperation#ADD} collection operation
   * @param removeFunction function used for creating {@link StoredEffect}s for {@link AttributeToFieldEffector.CollectionOperation#REMOVE} collection operation
   * @param setFunction function used for creating {@link StoredEffect}s for {@link AttributeToFieldEffector.CollectionOperation#SET} collection operation
   * @param <T> type of the elements of the target multi-valued system fields
   * @return passed in {@code addFunction, removeFunction, setFunction} combined into {@code EffectorSupport}
   */
  public static <T> EffectorSupport<Collection<T>> forSystemField(CreateEffectFunction<Collection<T>> addFunction,
    CreateEffectFunction<Collection<T>> removeFunction, CreateEffectFunction<Collection<T>> setFunction)
  {
    // A null value is treated as an empty collection, so the add, remove and set functions never
    // receive null.
    final CreateEffectInternal<Collection<T>> mi = (issue, field, value, op) -> {
      if (value == null) {
        value = Collections.emptyList();
      }
      switch (op) {
        case ADD:
          return addFunction.createEffect(issue, value);
        case REMOVE:
          return removeFunction.createEffect(issue, value);
        case SET:
          return setFunction.createEffect(issue, value);
        // Reached only if CollectionOperation gains a constant that has no branch here. A null op
        // fails earlier, with a NullPointerException from the switch.
        default:
          throw new IllegalArgumentException("Unknown collection operation " + op);
      }
    };
    return new EffectorSupport<>(mi, f -> true, true, false);
  }

  /**
   * Creates supports for all multi-valued custom fields that are editable in their context.
   * @param addFunction function used for creating {@link StoredEffect}s for {@link AttributeToFieldEffector.CollectionOperation#ADD} collection operation
   * @param removeFunction function used for creating {@link StoredEffect}s for {@link AttributeToFieldEffector.CollectionOperation#REMOVE} collection operation
   * @param setFunction function used for creating {@link StoredEffect}s for {@link AttributeToFieldEffector.CollectionOperation#SET} collection operation
   * @param <T> type of the elements of the target multi-valued custom fields
   * @return passed in {@code addFunction, removeFunction, setFunction} combined into {@code EffectorSupport}
   */
  public static <T> EffectorSupport<Collection<T>> forCustomField(CreateCustomFieldEffectFunction<Collection<T>> addFunction,
    CreateCustomFieldEffectFunction<Collection<T>> removeFunction, CreateCustomFieldEffectFunction<Collection<T>> setFunction)
  {
    final CreateEffectInternal<Collection<T>> mi = (issue, field, value, op) -> {
      if (value == null) {
        value = Collections.emptyList();
      }
      CustomField customField = (CustomField) field;
      switch (op) {
        case ADD:
          return addFunction.createEffect(issue, customField, value);
        case REMOVE:
          return removeFunction.createEffect(issue, customField, value);
        case SET:
          return setFunction.createEffect(issue, customField, value);
        default:
          throw new IllegalArgumentException("Unknown collection operation " + op);
      }
    };
    return new EffectorSupport<>(mi, customFieldPredicate(t -> true), true, true);
  }

  /**
   * Requires isEditable, so custom fields that are not editable are never effect targets.
   * FieldInformationBuilder checks isEnabled instead.
   */
  private static Predicate<Field> customFieldPredicate(Predicate<CustomFieldType<?, ?>> typeMatcher) {
    return field -> {
      if (field instanceof CustomField) {
        CustomField customField = (CustomField) field;
        if (customField.isEditable()) {
          CustomFieldType<?, ?> type = customField.getCustomFieldType();
          return typeMatcher.test(type);
        }
      }
      return false;
    };
  }

  public boolean isFieldSupported(Field field) {
    return myFieldPredicate.test(field);
  }

  /**
   * collectionOperation is used only by multi-valued supports; single-valued ones ignore it.
   */
  public StoredEffect createEffect(Issue issue, Field field, T value,
    AttributeToFieldEffector.CollectionOperation collectionOperation)
  {
    return myCreateEffectInternal.createEffect(issue, field, value, collectionOperation);
  }

  public boolean isCustomField() {
    return myCustomField;
  }

  public boolean isMultiValuedField() {
    return myMultiValuedField;
  }

  private interface CreateEffectInternal<T> {
    StoredEffect createEffect(Issue issue, Field field, T value, AttributeToFieldEffector.CollectionOperation collectionOperation);
  }

  @FunctionalInterface
  interface CreateEffectFunction<T> {
    StoredEffect createEffect(Issue issue, T value);
  }

  @FunctionalInterface
  interface CreateCustomFieldEffectFunction<T> {
    StoredEffect createEffect(Issue issue, CustomField field, T value);
  }
}
