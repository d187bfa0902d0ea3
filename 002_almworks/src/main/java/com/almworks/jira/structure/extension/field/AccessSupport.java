/*
 * Reads a field's value from an issue and records three flags that describe the field: item-based,
 * multi-valued and custom field. Each static factory pairs those flags with a LoadingFunction, and
 * getIssueValue only delegates to it. System-field factories ignore the Field argument and pass
 * the issue and context to an extractor. Custom-field factories cast the Field to CustomField and
 * then either convert the issue's stored custom field value or hand issue and field to a raw
 * getter. The date variants shift the timestamp by the context's time zone whenever a context is
 * supplied.
 */
package com.almworks.jira.structure.extension.field;

import com.almworks.jira.structure.StructureDateTimeService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * @param <T> return type
 */
public class AccessSupport<T> {
  /**
   * The three flags are fixed at construction and only reported through the getters; they play no
   * part in loading.
   */
  private final boolean myItemBased;
  private final boolean myMultiValued;
  private final boolean myCustomField;

  /**
   * Holds all reading behaviour; it is chosen by the factory and never replaced.
   */
  private final LoadingFunction<T> myLoadingFunction;

  private AccessSupport(boolean itemBased, boolean multiValued, boolean customField, LoadingFunction<T> loadingFunction) {
    myItemBased = itemBased;
    myMultiValued = multiValued;
    myCustomField = customField;
    myLoadingFunction = loadingFunction;
  }

  /**
   * The Field passed at load time is discarded here, so one instance works for any system field;
   * the custom-field flag is always false.
   */
  private static <T> AccessSupport<T> forSystemField(boolean itemBased, boolean multiValued, IssueValueExtractor<T> extractor) {
    return new AccessSupport<T>(itemBased, multiValued, false, (issue, field, context) -> extractor.apply(issue, context));
  }

  /**
   * The cast to J is unchecked, so a wrong value type is only caught where it meets a concrete
   * parameter type, such as the Date converter. Such a ClassCastException, or one from the
   * CustomField cast, makes the load return null instead of throwing. A null stored value also
   * yields null, without calling the converter.
   */
  private static <T, J> AccessSupport<T> forCustomField(boolean itemBased, boolean multiValued, CustomFieldValueConverter<J, T> converter) {
    return new AccessSupport<>(itemBased, multiValued, true, (issue, field, context) -> {
      try {
        // Casting to the erased type J performs no runtime check here.
        J fieldValue = (J)issue.getCustomFieldValue((CustomField)field);
        return fieldValue == null ? null : converter.apply(fieldValue, context);
      } catch (ClassCastException e) {
        //handling faulty objects in CF
        return null;
      }
    });
  }

  /**
   * The getter receives the issue and the field cast to CustomField, and the context is dropped.
   * There is no try/catch, so a Field that is not a CustomField throws.
   */
  private static <T> AccessSupport<T> forRawCustomField(boolean itemBased, boolean multiValued, BiFunction<Issue, CustomField, T> getter) {
    return new AccessSupport<>(itemBased, multiValued, true, (issue, field, context) -> getter.apply(issue, (CustomField)field));
  }

  public static  <T> AccessSupport<T> forPlainValue(Function<Issue, T> extractor) {
    return forSystemField(false, false, (issue, context) -> extractor.apply(issue));
  }

  public static AccessSupport<Date> forDateValue(Function<Issue, Date> extractor) {
    return forSystemField(false, false, (issue, context) -> {
      // Without a context the extracted date is returned unshifted.
      if (context == null)
        return extractor.apply(issue);
      else {
        //do timezone convert
        return shiftedDate(extractor.apply(issue), context.getTimeZone());
      }
    });
  }

  public static <T> AccessSupport<T> forItemValue(Function<Issue, T> extractor) {
    return forSystemField(true, false, (issue, context) -> extractor.apply(issue));
  }

  public static <T> AccessSupport<Collection<T>> forItemValues(Function<Issue, Collection<T>> extractor) {
    return forSystemField(true, true, (issue, context) -> extractor.apply(issue));
  }

  /**
   * Cast and return plain field type.
   *
   * @param <T> plain type.
   * @return new support.
   */
  public static <T> AccessSupport<T> forPlainValue() {
    // The identity converter leaves the value's real type unchecked until the caller uses it as T.
    return AccessSupport.<T, T>forCustomField(false, false, (value, context) -> value);
  }

  public static <T> AccessSupport<T> forPlainValue(BiFunction<Issue, CustomField, T> getter) {
    return forRawCustomField(false, false, getter);
  }


  public static AccessSupport<Date> forDateValue() {
    // The lambda's Date parameter type forces a runtime cast, so a non-Date stored value is caught
    // by forCustomField and becomes null.
    return forCustomField(false, false, (Date value, IssueFieldContext context) -> {
      //do timezone convert
      if (context == null)
        return value;
      else
        return shiftedDate(value, context.getTimeZone());
    });
  }

  public static <T, J> AccessSupport<T> forNonStandardItemValue(Function<J, T> conversion) {
    // The conversion never sees the context.
    return AccessSupport.<T, J>forCustomField(true, false, (value, context) -> conversion.apply(value));
  }

  public static <T> AccessSupport<T> forItemValue() {
    return AccessSupport.<T, T>forCustomField(true, false, (value, context) -> value);
  }

  public static <T> AccessSupport<T> forItemValue(BiFunction<Issue, CustomField, T> getter) {
    return forRawCustomField(true, false, getter);
  }
  public static <T> AccessSupport<Collection<T>> forItemValues() {
    // The stored collection is returned as is, with an identity converter.
    return AccessSupport.<Collection<T>, Collection<T>>forCustomField(true, true, (values, context) -> values);
  }

  public static <T, J> AccessSupport<Collection<T>> forNonStandardItemValues(Function<J, Collection<T>> conversion) {
    return AccessSupport.<Collection<T>, J>forCustomField(true, true, (value, context) -> conversion.apply(value));
  }
  /**
   * A null date passes through as null. Otherwise the epoch milliseconds are rewritten by the
   * correction function that StructureDateTimeService returns for the given zone.
   */
  private static Date shiftedDate(Date date, TimeZone timeZone) {
    if (date == null) return null;
    else {
      long millis = StructureDateTimeService.getTimestampCorrectionFunctionFromJVMTZ(timeZone).applyAsLong(date.getTime());
      return new Date(millis);
    }
  }

  /**
   * May return null when a casting error occurs in a Custom Field
   *
   * @param issue issue where value is gotten
   * @param field field whose value is gotten
   * @return cast value in appropriate plain type.
   */
  public T getIssueValue(Issue issue, Field field, IssueFieldContext context) {
    // The context may be null; only the date factories look at it.
    return myLoadingFunction.load(issue, field, context);
  }

  public boolean isItemBased() {
    return myItemBased;
  }

  public boolean isMultiValued() {
    return myMultiValued;
  }

  public boolean isCustomField() {
    return myCustomField;
  }

  private interface LoadingFunction<T> {
    /**
     * The single shape every factory reduces to: issue, field and an optional context in, a value
     * out.
     */
    T load(Issue issue, Field field, @Nullable IssueFieldContext context);
  }

  private interface IssueValueExtractor<T> {
    T apply(Issue issue, @Nullable IssueFieldContext context);
  }

  private interface CustomFieldValueConverter<J, T> {
    /**
     * forCustomField only calls this with a non-null value.
     */
    T apply(J value, @Nullable IssueFieldContext context);
  }
}
