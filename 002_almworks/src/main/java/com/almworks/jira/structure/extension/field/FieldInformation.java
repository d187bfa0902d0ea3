/*
 * Describes how one kind of field, picked out by a system field ID or by custom field type, is
 * supported for effectors, attributes, access, history, value formatting and structure field
 * matching. Callers start from singleValued or multiValued, which fixes the multi-valued flag.
 * They then set a field matcher and add support components through the fluent builder. build
 * checks that the components agree with each other and with the builder's custom and multi-valued
 * flags, then freezes everything into an immutable FieldInformationImpl whose getters return null
 * for components never added.
 */
package com.almworks.jira.structure.extension.field;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Holder for all the support information for a field of type T.
 * <p>
 * The types of each of the components should match up.
 * @see EffectorSupport
 * @see AttributeSupport
 * @see AccessSupport
 * @see ValueFormatSupport
 * @see HistorySupport
 *
 */
public interface FieldInformation<T> {
  @Nullable EffectorSupport<T> getEffectorSupport();
  @Nullable AttributeSupport<T, ?> getAttributeSupport();
  @Nullable AccessSupport<T> getAccessSupport();
  @Nullable HistorySupport<T> getHistorySupport();
  @Nullable ValueFormatSupport<T> getValueFormatSupport();
  @Nullable StructureFieldMatching<T, ?> getStructureFieldMatching();

  /**
   * Delegates to the matcher set on the builder; custom-field matchers return false for fields
   * that are not CustomField instances or are disabled.
   */
  boolean isFieldSupported(Field field);
  boolean isMultiValuedField();
  boolean isCustomField();

  /**
   * T is the field value type itself, whereas multiValued wraps its T in a Collection.
   */
  static <T> FieldInformationBuilder<T> singleValued() {
    return new FieldInformationBuilder<>(false);
  }

  /**
   * Note that all types of support constructed from here don't type-check the contents of the collections.
   */
  static <T> FieldInformationBuilder<Collection<T>> multiValued() {
    return new FieldInformationBuilder<>(true);
  }

  /**
   * Basic builder for [multi-valued] field information.
   * @param <T> type of the field value
   */
  class FieldInformationBuilder<T> {
    private final boolean myMultiValued;

    /**
     * Boxed so that null means no matcher was chosen yet, a state that build rejects. systemField
     * and every customField variant overwrite both this and myFieldPredicate, so the last call
     * wins.
     */
    private Boolean myCustomField;
    private Predicate<Field> myFieldPredicate;
    private EffectorSupport<T> myEffectorSupport;
    private AttributeSupport<T, ?> myAttributeSupport;
    private AccessSupport<T> myAccessSupport;
    private HistorySupport<T> myHistorySupport;
    private ValueFormatSupport<T> myValueFormatSupport;
    private StructureFieldMatching<T, ?> myStructureFieldMatching;

    private FieldInformationBuilder(boolean multiValued) { myMultiValued = multiValued; }

    /**
     * @param id the identifier of a given field
     */
    public FieldInformationBuilder<T> systemField(String id) {
      myCustomField = false;
      // Matches by exact, case-sensitive ID equality, and expects the field's ID to be non-null.
      myFieldPredicate = f -> f.getId().equals(id);
      return this;
    }

    /**
     * @param c the custom field type class
     * @param <CFT> the custom field type class
     */
    public <CFT> FieldInformationBuilder<T> customField(Class<CFT> c) {
      return customField(c, f -> true);
    }

    /**
     * @param c the custom field type class
     * @param predicate custom field type matcher
     * @param <CFT> the custom field type class
     */
    public <CFT> FieldInformationBuilder<T> customField(Class<CFT> c, Predicate<CFT> predicate) {
      // isInstance runs before the cast, so the caller's predicate only sees types of class c; any
      // other type is rejected without calling it.
      return customField(type -> c.isInstance(type) && predicate.test(c.cast(type)));
    }

    /**
     * @param predicate custom field type matcher
     */
    public FieldInformationBuilder<T> customField(Predicate<CustomFieldType<?, ?>> predicate) {
      myCustomField = true;
      myFieldPredicate = field -> {
        if (field instanceof CustomField) {
          CustomField customField = (CustomField) field;
          // Disabled custom fields never match, whatever their type.
          if (customField.isEnabled()) {
            CustomFieldType<?, ?> type = customField.getCustomFieldType();
            return predicate.test(type);
          }
        }
        return false;
      };
      return this;
    }

    /**
     * Specialized version of {@link #customField(Predicate)} that matches the custom field type key.
     */
    public FieldInformationBuilder<T> customField(String typeKey) {
      myCustomField = true;
      // Uses CustomFieldTypePredicate instead of a lambda because it has value equality, which
      // build relies on to recognise one particular type key.
      myFieldPredicate = new CustomFieldTypePredicate(typeKey);
      return this;
    }

    /**
     * Each add overload replaces any earlier component of the same kind.
     */
    public FieldInformationBuilder<T> add(EffectorSupport<T> effectorSupport) {
      myEffectorSupport = effectorSupport;
      return this;
    }


    public <S> FieldInformationBuilder<T> add(AttributeSupport<T, S> attributeSupport) {
      myAttributeSupport = attributeSupport;
      return this;
    }
    
    public FieldInformationBuilder<T> add(AccessSupport<T> accessSupport) {
      myAccessSupport = accessSupport;
      return this;
    }

    public FieldInformationBuilder<T> add(HistorySupport<T> historySupport) {
      myHistorySupport = historySupport;
      return this;
    }

    public FieldInformationBuilder<T> add(ValueFormatSupport<T> valueFormatSupport) {
      myValueFormatSupport = valueFormatSupport;
      return this;
    }

    public FieldInformationBuilder<T> add(StructureFieldMatching<T, ?> structureFieldMatching) {
      myStructureFieldMatching = structureFieldMatching;
      return this;
    }

    /**
     * Compatibility failures throw IllegalStateException, while a missing matcher makes build
     * throw IllegalArgumentException instead.
     */
    private void check(boolean assertion) {
      if (!assertion) {
        throw new IllegalStateException("Field information type is not compatible with a support class type");
      }
    }

    public FieldInformation<?> build() {
      if (myCustomField == null || myFieldPredicate == null) {
        throw new IllegalArgumentException("No field type set");
      }
      boolean isCustomField = myCustomField;
      if (myEffectorSupport != null) {
        check(myEffectorSupport.isCustomField() == isCustomField);
        // The multi-valued agreement check is skipped only when the matcher came from
        // customField(String) with this exact type key, since only CustomFieldTypePredicate
        // instances can compare equal here; a lambda matcher for the same type is still checked.
        if (!myFieldPredicate.equals(new CustomFieldTypePredicate("com.pyxis.greenhopper.jira:gh-sprint"))) {
          check(myEffectorSupport.isMultiValuedField() == myMultiValued);
        }
      }
      if (myAttributeSupport != null) {
        // Attribute support that requires a custom field is allowed only on custom-field
        // information; attribute support that doesn't require one fits either kind.
        check(!myAttributeSupport.isCustomFieldRequired() || isCustomField);
        check(myAttributeSupport.isMultiValued() == myMultiValued);
      }
      if (myAccessSupport != null) {
        check(myAccessSupport.isCustomField() == isCustomField);
        check(myAccessSupport.isMultiValued() == myMultiValued);
        // Access support needs value format support with the same item-based flag. The null check
        // comes first, so a missing format fails with the compatibility exception instead of a
        // NullPointerException.
        check(myValueFormatSupport != null);
        check(myValueFormatSupport.isItemBased() == myAccessSupport.isItemBased());
      }
      if (myValueFormatSupport != null) {
        check(myValueFormatSupport.isMultiValued() == myMultiValued);
      }

      // History support must agree on the multi-valued flag and needs value format support to be
      // present.
      if (myHistorySupport != null) {
        check(myHistorySupport.isMultiValued() == myMultiValued);
        //TODO: add format support
        check(myValueFormatSupport != null);
      }

      // Structure field matching is only valid alongside attribute support.
      if (myStructureFieldMatching != null) {
        check(myAttributeSupport != null);
      }

      // The wildcard return type means callers receive FieldInformation<?> and need a cast to use
      // the typed components.
      return new FieldInformationImpl<>(myFieldPredicate, myEffectorSupport, myAttributeSupport, myAccessSupport,
        myHistorySupport, myValueFormatSupport, myStructureFieldMatching, myMultiValued, isCustomField);
    }

    private static class FieldInformationImpl<T> implements FieldInformation<T> {
      private final Predicate<Field> myFieldPredicate;
      private final EffectorSupport<T> myEffectorSupport;
      private final AttributeSupport<T, ?> myAttributeSupport;
      private final AccessSupport<T> myAccessSupport;
      private final HistorySupport<T> myHistorySupport;
      private final ValueFormatSupport<T> myValueFormatSupport;
      private final StructureFieldMatching<T, ?> myStructureFieldMatching;
      private final boolean myMultiValuedField;
      private final boolean myCustomField;

      private FieldInformationImpl(Predicate<Field> fieldPredicate, EffectorSupport<T> effectorSupport, AttributeSupport<T, ?> attributeSupport,
        AccessSupport<T> accessSupport, HistorySupport<T> historySupport, ValueFormatSupport<T> valueFormatSupport,
        StructureFieldMatching<T, ?> structureFieldMatching, boolean multiValuedField, boolean customField)
      {
        myFieldPredicate = fieldPredicate;
        myEffectorSupport = effectorSupport;
        myAttributeSupport = attributeSupport;
        myAccessSupport = accessSupport;
        myHistorySupport = historySupport;
        myValueFormatSupport = valueFormatSupport;
        myStructureFieldMatching = structureFieldMatching;
        myMultiValuedField = multiValuedField;
        myCustomField = customField;
      }

      @Override
      public EffectorSupport<T> getEffectorSupport() {
        return myEffectorSupport;
      }

      @Override
      public AttributeSupport<T, ?> getAttributeSupport() {
        return myAttributeSupport;
      }

      @Nullable
      @Override
      public AccessSupport<T> getAccessSupport() {
        return myAccessSupport;
      }

      @Nullable
      @Override
      public HistorySupport<T> getHistorySupport() {
        return myHistorySupport;
      }

      @Nullable
      @Override
      public ValueFormatSupport<T> getValueFormatSupport() {
        return myValueFormatSupport;
      }

      @Nullable
      @Override
      public StructureFieldMatching<T, ?> getStructureFieldMatching() {
        return myStructureFieldMatching;
      }

      @Override
      public boolean isFieldSupported(Field field) {
        return myFieldPredicate.test(field);
      }

      @Override
      public boolean isMultiValuedField() {
        return myMultiValuedField;
      }

      @Override
      public boolean isCustomField() {
        return myCustomField;
      }
    }

    /**
     * Equality and hash code depend only on the type key, so two instances built from the same key
     * compare equal.
     */
    private static class CustomFieldTypePredicate implements Predicate<Field> {
      private final String myTypeKey;

      private CustomFieldTypePredicate(String typeKey) { myTypeKey = typeKey; }

      @Override
      public boolean test(Field field) {
        if (field instanceof CustomField) {
          CustomField customField = (CustomField) field;
          if (customField.isEnabled()) {
            CustomFieldType<?, ?> type = customField.getCustomFieldType();
            // Exact match on the type's key, tested only after the enabled check passes.
            return myTypeKey.equals(type.getKey());
          }
        }
        return false;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomFieldTypePredicate that = (CustomFieldTypePredicate) o;
        return Objects.equals(myTypeKey, that.myTypeKey);
      }

      @Override
      public int hashCode() {
        return Objects.hash(myTypeKey);
      }
    }
  }
}
