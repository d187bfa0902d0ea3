/*
 * Builds a field type for values of T entirely from functions passed to the constructor. Each
 * interface method either hands its arguments to one of those functions or wraps a converter with
 * null and failure handling. The storage converter turns values into stored strings and back,
 * while the editor and external converters read editor input and produce editor and details-editor
 * values. Parsing editor input tries the editor converter, then the external converter, then
 * applies the post-parse correction to whichever succeeded. All fields are final and set only in
 * the constructor, so an instance holds no changing state.
 */
package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldProperties;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.TriFunction;
import com.almworks.jira.structure.util.functions.QuadFunction;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything related to conversion of StructureField[Type][Info] values and editors
 */
public class StructureFieldTypeImpl<T> implements StructureFieldType<T> {
  private static final Logger log = LoggerFactory.getLogger(StructureFieldTypeImpl.class);

  @NotNull
  private final StructureFieldTypeInfo<T> myInfo;

  /**
   * Used only by serializeValue and deserializeValue; it never receives null, because both methods
   * return null before calling it.
   */
  @NotNull
  private final ConverterPair<String, T, ?> myStorageConverter;
  /**
   * Its parse is the first attempt in parseEditorValue, and its format produces getEditorValue.
   */
  @NotNull
  private final ConverterPair<Object, T, ?> myEditorConverter;
  /**
   * Used as the fallback parser and by getDetailsEditorValue; when it is the same instance as the
   * editor converter, the fallback is skipped.
   */
  @NotNull
  private final ConverterPair<Object, T, ?> myExternalConverter;
  @NotNull
  private final TriFunction<T, StructureField<T>, StructureFieldConfig, Map<String, Object>>
      mySerializedToResolutionValueMapper;
  @NotNull
  private final QuadFunction<Map<String, Object>, String, StructureField<T>,
      StructureFieldConfig, Response<T>> myValueResolver;
  @NotNull
  private final Function<T, String> myTextFunction;
  @NotNull
  private final BiFunction<T, StructureField<T>, String> myHtmlFunction;
  @NotNull
  private final BiFunction<T, StructureField<T>, String> myExcelFunction;
  @NotNull
  private final TriFunction<T, StructureField<T>, StructureFieldConfig, String> myEditFunction;
  /**
   * Rewrites the editor converter's parse error for a given field before it is returned to the
   * caller.
   */
  @NotNull
  private final BiFunction<I18nText, StructureField<T>, I18nText> myErrorCorrectionFunction;
  @NotNull
  private final BiFunction<T, StructureFieldValueContext, Object> myExtendedValueFunction;
  /**
   * Besides being returned as is, it decides isItemBasedFieldType by comparison with
   * ExtendedValueTools.VALUE_FORMAT.
   */
  @NotNull
  private final ValueFormat<?> myExtendedValueFormat;
  @NotNull
  private final TriFunction<T, StructureField<T>, StructureFieldConfig, Response<T>> myConfigValidation;
  /**
   * May be null; it is returned unchanged by getOptionSourceKey.
   */
  @Nullable
  private final String myOptionSourceKey;
  private final boolean myMultiValued;
  /**
   * Receives the raw editor input and the parsed value, and returns the value to keep; it is
   * applied only after a parse succeeds.
   */
  @NotNull
  private final BiFunction<Object, T, T> myPostParseCorrection;

  public StructureFieldTypeImpl(@NotNull StructureFieldTypeInfo<T> info,
                                @NotNull ConverterPair<String, T, ?> storageConverter,
                                @NotNull ConverterPair<Object, T, ?> editorConverter,
                                @NotNull ConverterPair<Object, T, ?> externalConverter,
                                @NotNull TriFunction<T, StructureField<T>, StructureFieldConfig, Map<String, Object>>
                                    serializedToResolutionValueMapper,
                                @NotNull QuadFunction<Map<String, Object>, String, StructureField<T>,
                                    StructureFieldConfig, Response<T>> valueResolver, @NotNull
                                Function<T, String> textFunction, @NotNull BiFunction<T, StructureField<T>,
                                String> htmlFunction,
                                @NotNull BiFunction<T, StructureField<T>, String> excelFunction,
                                @NotNull TriFunction<T, StructureField<T>, StructureFieldConfig, String>
                                    editFunction,
                                @NotNull BiFunction<I18nText, StructureField<T>, I18nText> errorCorrectionFunction,
                                @NotNull BiFunction<T, StructureFieldValueContext, Object> extendedValueFunction,
                                @NotNull ValueFormat<?> extendedValueFormat,
                                @NotNull TriFunction<T, StructureField<T>, StructureFieldConfig, Response<T>>
                                    configValidation,
                                @Nullable final String optionSourceKey, final boolean multiValued,
                                @NotNull BiFunction<Object, T, T> postParseCorrection)
  {
    myInfo = info;
    myStorageConverter = storageConverter;
    myEditorConverter = editorConverter;
    myExternalConverter = externalConverter;
    mySerializedToResolutionValueMapper = serializedToResolutionValueMapper;
    myValueResolver = valueResolver;
    myTextFunction = textFunction;
    myHtmlFunction = htmlFunction;
    myExcelFunction = excelFunction;
    myEditFunction = editFunction;
    myErrorCorrectionFunction = errorCorrectionFunction;
    myExtendedValueFunction = extendedValueFunction;
    myExtendedValueFormat = extendedValueFormat;
    myConfigValidation = configValidation;
    myOptionSourceKey = optionSourceKey;
    myMultiValued = multiValued;
    myPostParseCorrection = postParseCorrection;
  }

  @NotNull
  @Override
  public StructureFieldTypeInfo<T> getInfo() {
    return myInfo;
  }

  @Nullable
  @Override
  public String serializeValue(@Nullable T value) {
    return value == null ? null : myStorageConverter.format(value);
  }

  @Nullable
  @Override
  public T deserializeValue(@Nullable String text) {
    if(text == null) {
      return null;
    }

    // Any parse failure is logged and read as a null value, so bad stored text yields an empty
    // value instead of an exception reaching the caller.
    try {
      return myStorageConverter.parse(text);
    } catch(Exception e) {
      log.warn("cannot deserialize value " + text, e);
      return null;
    }
  }

  @NotNull
  @Override
  public Response<T> parseEditorValue(@Nullable Object input, @NotNull StructureField<T> field) {
    // Null input is a successful parse to a null value, not an error, so an empty editor clears
    // the field.
    if(input == null) {
      return Response.value(null);
    }
    // safeResponse turns any exception thrown by the converter into an error response, so the
    // checks below only inspect isError.
    Response<T> r1 = safeResponse(() -> myEditorConverter.parse(input));
    if(!r1.isError()) {
      return r1.map(x -> myPostParseCorrection.apply(input, x));
    }
    // This compares references, not equality: when one converter instance fills both roles, a
    // second identical parse is not attempted.
    if(myExternalConverter != myEditorConverter) {
      Response<T> r2 = safeResponse(() -> myExternalConverter.parse(input));
      if(!r2.isError()) {
        return r2.map(x -> myPostParseCorrection.apply(input, x));
      }
    }

    // If both converters fail, only the editor converter's error is reported, adjusted for the
    // field; the fallback converter's error is discarded.
    final I18nText error = myErrorCorrectionFunction.apply(r1.getError(), field);
    return Response.error(error);
  }

  /**
   * Runs the callable and wraps its result as a value, or wraps the exception's localized message
   * as an error; it catches every Exception subtype.
   */
  private <V> Response<V> safeResponse(Callable<V> callable) {
    try {
      return Response.value(callable.call());
    } catch (Exception e) {
      return Response.error(e.getLocalizedMessage());
    }
  }

  @Nullable
  @Override
  public String serializeProperties(@NotNull StructureFieldProperties properties)
    throws IllegalArgumentException
  {
    // Only StructureFieldPropertiesImpl is written as JSON; any other implementation gives null.
    if(properties instanceof StructureFieldPropertiesImpl) {
      return StructureUtil.toJson(properties);
    }
    return null;
  }

  @NotNull
  @Override
  public StructureFieldProperties deserializeProperties(@Nullable String text)
    throws IllegalArgumentException
  {
    StructureFieldPropertiesImpl props = StructureUtil.fromJson(text,
      StructureFieldPropertiesImpl.class);
    // Never returns null: when parsing yields no object, the shared NoProperties instance stands
    // in.
    return props == null ? NoProperties.INSTANCE : props;
  }

  @Nullable
  @Override
  public String getViewText(@Nullable T value) {
    // A null value gives null text without calling the text function.
    return value == null ? null : myTextFunction.apply(value);
  }

  @NotNull
  @Override
  public String getViewHtml(@Nullable T value, @NotNull StructureField<T> field) {
    // Unlike getViewText, a null value is passed through, so the HTML function must accept null;
    // the Excel and edit functions below receive it the same way.
    return myHtmlFunction.apply(value, field);
  }

  @NotNull
  @Override
  public String getViewExcel(@Nullable T value, @NotNull StructureField<T> field) {
    return myExcelFunction.apply(value, field);
  }

  @NotNull
  @Override
  public String getEditHtml(@Nullable T value, @NotNull StructureField<T> field,
    @NotNull StructureFieldConfig config)
  {
    return myEditFunction.apply(value, field, config);
  }

  @Nullable
  @Override
  public Object getEditorValue(@Nullable T value) {
    // Produces the editor form of the value with the editor converter; null stays null.
    return value == null ? null : myEditorConverter.format(value);
  }

  @Nullable
  @Override
  public Object getDetailsEditorValue(@Nullable T value) {
    // The same as getEditorValue, but it formats with the external converter.
    return value == null ? null : myExternalConverter.format(value);
  }

  @Nullable
  @Override
  public String getOptionSourceKey() {
    return myOptionSourceKey;
  }

  @NotNull
  @Override
  public Map<String, Object> getSerializedToResolutionFieldValue(T value, StructureField<T> field,
      StructureFieldConfig config) {
    return mySerializedToResolutionValueMapper.apply(value, field, config);
  }

  @NotNull
  @Override
  public Response<T> resolveFieldValue(Map<String, Object> valueMappings, String serializedFieldValue,
      StructureField<T> field, StructureFieldConfig config) {
    return myValueResolver.apply(valueMappings, serializedFieldValue, field, config);
  }

  @Nullable
  @Override
  public Object getExtendedValue(@Nullable T value, @NotNull StructureFieldValueContext context) {
    // A null value returns null without calling the extended value function.
    return value == null ? null : myExtendedValueFunction.apply(value, context);
  }

  @NotNull
  @Override
  public ValueFormat<?> getExtendedValueFormat() {
    return myExtendedValueFormat;
  }

  @Override
  public boolean isItemBasedFieldType() {
    // A type counts as item-based exactly when its extended value format equals
    // ExtendedValueTools.VALUE_FORMAT.
    return ExtendedValueTools.VALUE_FORMAT.equals(myExtendedValueFormat);
  }

  @NotNull
  @Override
  public Response<T> validateWithConfig(@Nullable T value, @NotNull StructureField<T> field, @NotNull StructureFieldConfig config) {
    // The value may be null, so validation functions must handle a missing value, for example to
    // enforce a required field.
    return myConfigValidation.apply(value, field, config);
  }

  @Override
  public boolean isMultiValued() {
    return myMultiValued;
  }
}
