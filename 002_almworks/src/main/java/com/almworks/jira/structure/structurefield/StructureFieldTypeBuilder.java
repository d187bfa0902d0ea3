package com.almworks.jira.structure.structurefield;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.extension.attribute.IssueFieldRenderingProvider;
import com.almworks.jira.structure.rest.v1.IssueFieldsPseudoAction;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldType;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldTypeInfo;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.TriFunction;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.ValueTextConverter;
import com.almworks.jira.structure.util.functions.QuadFunction;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.renderer.HackyRendererType;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptors;
import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;
import com.atlassian.jira.plugin.workflow.JiraWorkflowPluginConstants;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class StructureFieldTypeBuilder<T> {
  private final ValueTextConverter myTextConverter;
  private final StructurePluginHelper myStructurePluginHelper;
  private final VelocityRequestContextFactory myVelocityContextFactory;
  private final VelocityTemplatingEngine myTemplatingEngine;
  private final RendererManager myRendererManager;
  private final CustomFieldTypeModuleDescriptors myModuleDescriptors;
  private final ConstantsManager myConstantsManager;
  private final StructureFieldTypeInfo<T> myInfo;
  private ConverterPair<String, T, ?> myStorageConverter;
  private ConverterPair<Object, T, ?> myEditorConverter;
  private ConverterPair<Object, T, ?> myExternalConverter;
  private Function<T, String> myTextFunction;
  private BiFunction<T, StructureField<T>, String> myHtmlFunction;
  private BiFunction<T, StructureField<T>, String> myExcelFunction;
  private TriFunction<T, StructureField<T>, StructureFieldConfig, String> myEditFunction;
  private TriFunction<T, StructureField<T>, StructureFieldConfig, Map<String, Object>> mySerializedToResolutionValueMapper;
  private QuadFunction<Map<String, Object>, String, StructureField<T>, StructureFieldConfig, Response<T>> myValueResolver;
  private BiFunction<I18nText, StructureField<T>, I18nText> myErrorCorrection;
  private BiFunction<T, StructureFieldValueContext, Object> myExtendedValueFunction;
  private ValueFormat<?> myExtendedValueFormat;
  private TriFunction<T, StructureField<T>, StructureFieldConfig, Response<T>> myConfigValidation;
  private BiFunction<T, StructureField<T>, Map<String, Object>> myViewParametersFunction;
  private TriFunction<T, StructureField<T>, StructureFieldConfig, Map<String, Object>> myEditParametersFunction;
  private String myOptionSourceKey;
  private boolean myMultiValued;
  private BiFunction<Object, T, T> myPostParseCorrection = (input, value) -> value;

  public StructureFieldTypeBuilder(StructureFieldTypeInfo<T> info, ValueTextConverter textConverter,
                                   StructurePluginHelper structurePluginHelper, VelocityRequestContextFactory velocityContextFactory, VelocityTemplatingEngine templatingEngine,
                                   RendererManager rendererManager, CustomFieldTypeModuleDescriptors moduleDescriptors, ConstantsManager constantsManager) {
    myTextConverter = textConverter;
    myStructurePluginHelper = structurePluginHelper;
    myVelocityContextFactory = velocityContextFactory;
    myTemplatingEngine = templatingEngine;
    myRendererManager = rendererManager;
    myModuleDescriptors = moduleDescriptors;
    myConstantsManager = constantsManager;
    myInfo = info;

    // The default text ignores the custom field type by passing null; setCustomFieldType later
    // replaces this with a type-aware version.
    myTextFunction = (value) -> myTextConverter.getText(null, value, null);
    myErrorCorrection = (error, field) -> error;
    myViewParametersFunction = (value, field) -> Collections.emptyMap();
    myEditParametersFunction = (value, field, config) -> Collections.emptyMap();
    // This reads myTextFunction when it is called, not when it is set, so a later setTextFunction
    // also changes the default extended value.
    myExtendedValueFunction = (value, context) -> myTextFunction.apply(value);
    myExtendedValueFormat = ValueFormat.TEXT;
    // This is the default validation. An invisible field fails before the required check. An empty
    // value fails only when the field is required. Validations added by addConfigValidation run
    // only after this one passes.
    myConfigValidation = (value, field, config) -> {
      if (!config.isFieldVisible(field)) {
        return Response.error("s.ext.type.memo.error.invisible-field", field.getName());
      }
      if (ObjectUtils.isEmpty(value) && config.isFieldRequired(field)) {
        return Response.error("s.ext.type.memo.error.required-field", field.getName());
      }
      return Response.value(value);
    };
    mySerializedToResolutionValueMapper = (value, field, config) -> Collections.emptyMap();
    myValueResolver = (valueMapping, serializedValue, field, config) -> null;
  }

  /**
   * Sets single-valued {@link CustomFieldType} for the field. It is used for value conversions
   * and rendering.
   */
  @SuppressWarnings("unchecked")
  public StructureFieldTypeBuilder<T> setSingleValuedCustomFieldType(Function<StructureFieldTypeInfo<T>, String> keyGetter) {
    CustomFieldType<T, T> type = getCustomFieldType(keyGetter);
    // An unknown type key leaves the builder unchanged rather than failing.
    if (type == null) {
      return this;
    }
    // Editor and external share one converter instance. Generic text types are parsed through
    // custom field params instead of getSingularObjectFromString.
    myEditorConverter = myExternalConverter = ConverterPair.STRING.map(new ConverterPair.SimpleConverterPair<>(
        type::getStringFromSingularObject,
        (s) -> type instanceof GenericTextCFType ? type.getValueFromCustomFieldParams(new CustomFieldParamsImpl(null, (Object) s)) : type.getSingularObjectFromString(s)
    ));
    // Storage is set only for single-field types. For any other type it stays unset unless set
    // explicitly, so build() throws a NullPointerException and buildOptionally returns null.
    if (type instanceof AbstractSingleFieldType) {
      myStorageConverter = ConverterPair.JSON
          .map(new ConverterPair.CustomFieldDBValueConverterPair(
              type,
              "getDbValueFromObject",
              "getObjectFromDbValue",
              Object.class
          ))
          .map(ConverterPair.UnsafeCastConverterPair.instance());
    }
    return setCustomFieldType(type);
  }

  /**
   * Sets multi-valued {@link CustomFieldType} for the field. It is used for value conversions
   * and rendering.
   */
  @SuppressWarnings("unchecked")
  public <S> StructureFieldTypeBuilder<T> setMultiValuedCustomFieldType(Function<StructureFieldTypeInfo<T>, String> keyGetter) {
    CustomFieldType<T, S> type = getCustomFieldType(keyGetter);
    if (type == null) {
      return this;
    }
    myEditorConverter = myExternalConverter = ConverterPair.STRING_LIST.map(new ConverterPair.SimpleConverterPair<List<String>, List<S>>(
        (collection) -> collection.stream().map(type::getStringFromSingularObject).collect(Collectors.toList()),
        (collection) -> collection.stream().map(type::getSingularObjectFromString).collect(Collectors.toList())
    )).map(ConverterPair.UnsafeCastConverterPair.instance());
    // Storage is set only for AbstractMultiCFType. Other multi-valued types need
    // setStorageConverter, or build() fails.
    if (type instanceof AbstractMultiCFType) {
      myStorageConverter = ConverterPair.JSON
          .map(new ConverterPair.CustomFieldDBValueConverterPair(
              type,
              "convertTypesToDbObjects",
              "convertDbObjectToTypes",
              Collection.class
          ))
          .map(ConverterPair.UnsafeCastConverterPair.instance());
    }
    return setCustomFieldType(type);
  }

  private StructureFieldTypeBuilder<T> setCustomFieldType(CustomFieldType<?, ?> type) {
    String resourceType = JiraWorkflowPluginConstants.RESOURCE_TYPE_VELOCITY;
    final String template;
    // The column-view template is preferred when the type declares one. The choice is made once
    // here, not on each render.
    if (type.getDescriptor().getResourceDescriptor(resourceType, "column-view") != null) {
      template = "column-view";
    } else {
      template = "view";
    }
    myTextFunction = (value) -> myTextConverter.getText(type, value, null);
    BiFunction<T, StructureField<T>, Map<String, Object>> createParamsMap = (value, field) -> {
      String rendererType = field.getProperties().getRendererType();
      FakeJiraCustomField customField = new FakeJiraCustomField(field, rendererType != null);
      Map<String, Object> params = new HashMap<>(type.getVelocityParameters(null, null, null));
      params.put("customField", customField);
      return params;
    };
    // These lambdas read myViewParametersFunction when they render. The reassignment below
    // therefore takes effect, and so do later addViewParameters calls.
    myHtmlFunction = (value, field) -> type.getDescriptor().getHtml(template, buildViewParameters(value, field, myViewParametersFunction.apply(value, field)));
    myExcelFunction = (value, field) -> type.getDescriptor().getHtml(template, buildExcelViewParameters(value, field, myViewParametersFunction.apply(value, field)));
    // This replaces the view parameter function outright. Parameters added through
    // addViewParameters before this call are lost, so add them after setting the type.
    myViewParametersFunction = (value, field) -> {
      Map<String, Object> params = createParamsMap.apply(value, field);
      params.put("value", value);
      return params;
    };
    myEditFunction = (value, field, config) -> type.getDescriptor().getHtml("edit", buildEditParameters(value, field, config, myEditParametersFunction.apply(value, field, config)));
    // Like the view parameters above, this discards any edit parameters added earlier.
    myEditParametersFunction = (value, field, config) -> {
      Map<String, Object> params = createParamsMap.apply(value, field);
      // The editor converter is read at render time, so it may be changed after this call. A null
      // value skips formatting.
      params.put("value", value == null ? null : myEditorConverter.format(value));
      return params;
    };
    return this;
  }

  @SuppressWarnings("unchecked")
  private <F, S> CustomFieldType<F, S> getCustomFieldType(Function<StructureFieldTypeInfo<T>, String> keyGetter) {
    // The key getter must not return null. A missing module yields null, which callers treat as
    // "no change".
    String cftKey = Objects.requireNonNull(keyGetter.apply(myInfo));
    return (CustomFieldType<F, S>) myModuleDescriptors.getCustomFieldType(cftKey).getOrNull();
  }

  /**
   * Sets the provided {@link com.atlassian.jira.issue.IssueConstant} as the main value format
   * for the field: priority, resolution or issue type.
   *
   * @param constantType     the constant type ({@link ConstantsManager.CONSTANT_TYPE#PRIORITY},
   *                         {@link ConstantsManager.CONSTANT_TYPE#RESOLUTION}
   *                         or {@link ConstantsManager.CONSTANT_TYPE#ISSUE_TYPE})
   * @param constantTypeName name of the constant type used for resource paths: "priority",
   *                         "resolution" or "issuetype"
   * @return the builder
   */
  public <I extends IssueConstant> StructureFieldTypeBuilder<T> setIssueConstant(ConstantsManager.CONSTANT_TYPE constantType, String constantTypeName) {
    String constantTypeKey = constantType.getType();
    //noinspection unchecked
    StructureFieldTypeBuilder<I> b = (StructureFieldTypeBuilder<I>) this;
    // Constants are stored by id and resolved back through ConstantsManager.
    b.myStorageConverter = new ConverterPair.SimpleConverterPair<String, I>(IssueConstant::getId, (s) -> (I) myConstantsManager.getConstantObject(constantTypeKey, s));
    b.myEditorConverter = b.myExternalConverter = ConverterPair.STRING.map(b.myStorageConverter);
    b.myTextFunction = (value) -> value.getNameTranslation(myStructurePluginHelper.getI18n());
    // setViewTemplate is called before myViewParametersFunction is replaced. This works because
    // the template lambdas read that field at render time.
    b.setViewTemplate("templates/jira/issue/field/" + constantTypeName + "-columnview.vm");
    b.myViewParametersFunction = (value, field) -> {
      Map<String, Object> map = new HashMap<>();
      // iconurl holds an Optional that is empty for a null value, so the template receives an
      // Optional rather than a string.
      map.put("iconurl", Optional.ofNullable(value).map(IssueConstant::getCompleteIconUrl).map(Util::htmlEncode));
      map.put(constantTypeName, value);
      return map;
    };
    b.setEditTemplate("templates/jira/issue/field/" + constantTypeName + "-edit.vm");
    // This returns an immutable single-entry map. That is fine because mergeMaps and
    // buildParameters copy it.
    b.myEditParametersFunction = (value, field, config) -> Collections.singletonMap(constantTypeName, value == null ? null : value.getId());
    return this;
  }

  /**
   * @param template path to the view renderer template; also used to render the excel field value
   * @return the builder
   */
  public StructureFieldTypeBuilder<T> setViewTemplate(String template) {
    // This overrides both html and excel rendering. The parameter function is still taken from
    // myViewParametersFunction at render time.
    myHtmlFunction = (value, field) -> renderTemplate(template, buildViewParameters(value, field, myViewParametersFunction.apply(value, field)));
    myExcelFunction = (value, field) -> renderTemplate(template, buildExcelViewParameters(value, field, myViewParametersFunction.apply(value, field)));
    return this;
  }

  /**
   * @param template path to the edit renderer template
   * @return the builder
   */
  public StructureFieldTypeBuilder<T> setEditTemplate(String template) {
    myEditFunction = (value, field, config) -> renderTemplate(template, buildEditParameters(value, field, config, myEditParametersFunction.apply(value, field, config)));
    return this;
  }

  public String renderTemplate(String template, Map<String, Object> params) {
    TemplateSource source = TemplateSources.file(template);
    return myTemplatingEngine.render(source).applying(params).asHtml();
  }

  /**
   * Sets the select-based edit form.
   *
   * @param optionsFunction a function from {@link StructureFieldConfig} to the options
   * @param id              returns the id of the option value for the select HTML
   * @param text            returns the text of the option value for the select HTML
   * @return this builder
   */
  public StructureFieldTypeBuilder<T> setEditSelect(Function<StructureFieldConfig, Collection<T>> optionsFunction,
                                                    Function<T, Object> id, Function<T, Object> text) {
    // Options are computed again from the config on every render.
    setEditTemplate("/templates/structure/field/select-edit.vm");
    addEditParameters((value, field, config) -> {
      List<Object> list = optionsFunction.apply(config).stream().map((i) -> ImmutableMap.of("id", id.apply(i), "name", text.apply(i))).collect(Collectors.toList());
      Map<String, Object> map = new HashMap<>();
      // valueId is null when no value is set, so the template can show no selection.
      map.put("valueId", value == null ? null : id.apply(value));
      map.put("options", list);
      return map;
    });
    return this;
  }

  /**
   * Defines the converter pair between a string representation of the value as stored
   * and the {@link StructureFieldType}.
   * See also {@link #setAllConverters}.
   */
  public StructureFieldTypeBuilder<T> setStorageConverter(ConverterPair<String, T, ?> storageConverter) {
    myStorageConverter = storageConverter;
    return this;
  }

  /**
   * Defines the converter pair between a particular value as used by the field editing HTML
   * and the {@link StructureFieldType}.
   * See also {@link #setAllConverters}.
   */
  public StructureFieldTypeBuilder<T> setEditorConverter(ConverterPair<Object, T, ?> editorConverter) {
    myEditorConverter = editorConverter;
    return this;
  }

  /**
   * Defines the converter that maps serialized field value to the resolution map.
   * For example, <code>{id: 5}</code> may be mapped to <code>{name: "Epic 1", key: "PROJ-1", issueId: 5}</code>
   * to bulk-resolve it later along with all the other values.
   */
  public StructureFieldTypeBuilder<T> setSerializedToResolutionValueMapper(TriFunction<T, StructureField<T>, StructureFieldConfig, Map<String, Object>> serializedToResolutionValueMapper) {
    mySerializedToResolutionValueMapper = serializedToResolutionValueMapper;
    return this;
  }

  /**
   * Defines the converter pair between a representation of the value as used in external systems
   * and the {@link StructureFieldType}.
   * See also {@link #setAllConverters}.
   */
  public StructureFieldTypeBuilder<T> setExternalConverter(ConverterPair<Object, T, ?> externalConverter) {
    myExternalConverter = externalConverter;
    return this;
  }

  /**
   * Defines the converter that maps serialized field value to the actual value.
   * For example, <code>{id: 5}</code> may be mapped to <code>{name: "Epic 1", key: "PROJ-1" }</code>.
   */
  public StructureFieldTypeBuilder<T> setValueResolver(QuadFunction<Map<String, Object>, String, StructureField<T>, StructureFieldConfig, Response<T>> valueResolver) {
    myValueResolver = valueResolver;
    return this;
  }

  /**
   * Sets all converters: storage, editor and external.
   * Should be used when the value representation is compatible throughout all uses.
   */
  public StructureFieldTypeBuilder<T> setAllConverters(ConverterPair<Object, T, ?> converter) {
    // Storage wraps the shared converter in a JSON layer, so the stored string is the JSON form of
    // the converter's object.
    myStorageConverter = ConverterPair.JSON.map(converter);
    myEditorConverter = converter;
    myExternalConverter = converter;
    return this;
  }

  /**
   * Sets the function that formats the value as a text.
   * By default, the text is obtained from the {@link ValueTextConverter}.
   */
  public StructureFieldTypeBuilder<T> setTextFunction(Function<T, String> textFunction) {
    myTextFunction = textFunction;
    return this;
  }

  /**
   * Sets both html and excel view function to the provided one.
   */
  public StructureFieldTypeBuilder<T> setViewFunction(BiFunction<T, StructureField<T>, String> htmlFunction) {
    myHtmlFunction = htmlFunction;
    // Excel rendering uses the same function as html, with no excel-specific render parameters.
    myExcelFunction = myHtmlFunction;
    return this;
  }

  public StructureFieldTypeBuilder<T> setEditFunction(TriFunction<T, StructureField<T>, StructureFieldConfig, String> editFunction) {
    myEditFunction = editFunction;
    return this;
  }

  /**
   * Sets the function that may post-process the field error with the field information.
   */
  public StructureFieldTypeBuilder<T> setErrorCorrection(BiFunction<I18nText, StructureField<T>, I18nText> errorCorrection) {
    myErrorCorrection = errorCorrection;
    return this;
  }

  /**
   * Sets the function that produces the extended value for the client side.
   */
  public StructureFieldTypeBuilder<T> setExtendedValueFunction(Function<T, Object> valueFunction) {
    // The format switches to the extended-value format together with the function. The two must
    // stay paired.
    myExtendedValueFormat = ExtendedValueTools.VALUE_FORMAT;
    myExtendedValueFunction = (value, ctx) -> valueFunction.apply(value);
    return this;
  }

  /**
   * Sets the function that produces the extended value for the client side, in the given format.
   */
  @SuppressWarnings("unchecked")
  public <V> StructureFieldTypeBuilder<T> setExtendedValueFunction(ValueFormat<V> format,
      BiFunction<T, StructureFieldValueContext, V> valueFunction) {
    myExtendedValueFormat = format;
    // This unchecked cast is safe to rely on only because the format and function are set together
    // with the same V.
    myExtendedValueFunction = (BiFunction<T, StructureFieldValueContext, Object>) valueFunction;
    return this;
  }

  /**
   * Appends an additional view rendering parameter for the view renderer template.
   */
  public StructureFieldTypeBuilder<T> addViewParameter(String name, BiFunction<T, StructureField<T>, Object> parameters) {
    return addViewParameters((t, f) -> Collections.singletonMap(name, parameters.apply(t, f)));
  }

  /**
   * Appends an additional set of view rendering parameters for the view renderer template.
   * The parameter names must be unique.
   */
  public StructureFieldTypeBuilder<T> addViewParameters(BiFunction<T, StructureField<T>, Map<String, Object>> parameters) {
    BiFunction<T, StructureField<T>, Map<String, Object>> p = myViewParametersFunction;
    // The previous function is captured, so additions accumulate. On a duplicate key the later
    // addition wins, because mergeMaps puts map2 last.
    myViewParametersFunction = (t, f) -> mergeMaps(p.apply(t, f), parameters.apply(t, f));
    return this;
  }

  /**
   * Appends an additional edit rendering parameter for the edit renderer template.
   */
  public StructureFieldTypeBuilder<T> addEditParameter(String name, TriFunction<T, StructureField<T>, StructureFieldConfig, Object> parameter) {
    return addEditParameters((t, f, c) -> Collections.singletonMap(name, parameter.apply(t, f, c)));
  }

  /**
   * Appends an additional set of edit rendering parameters for the edit renderer template.
   * The parameter names must be unique.
   */
  public StructureFieldTypeBuilder<T> addEditParameters(TriFunction<T, StructureField<T>, StructureFieldConfig, Map<String, Object>> parameters) {
    TriFunction<T, StructureField<T>, StructureFieldConfig, Map<String, Object>> p = myEditParametersFunction;
    // The same chaining applies here: later additions override earlier keys.
    myEditParametersFunction = (t, f, c) -> mergeMaps(p.apply(t, f, c), parameters.apply(t, f, c));
    return this;
  }

  /**
   * Appends an additional config validation, applied to non-null values that passed the previous validations.
   */
  public StructureFieldTypeBuilder<T> addConfigValidation(TriFunction<T, StructureField<T>, StructureFieldConfig,
      Response<T>> configValidation) {
    TriFunction<T, StructureField<T>, StructureFieldConfig, Response<T>> p = myConfigValidation;
    myConfigValidation = (t, f, c) -> {
      Response<T> response = p.apply(t, f, c);
      // An error from an earlier validation stops the chain, so the added validation never sees
      // values that have already failed.
      if (response.isError()) {
        return response;
      }
      // Null values pass unchanged, so added validations may assume a non-null value.
      if (t == null) {
        return response;
      }
      return configValidation.apply(t, f, c);
    };
    return this;
  }

  private Map<String, Object> mergeMaps(Map<String, Object> map1, Map<String, Object> map2) {
    // The result is a new mutable map, so neither input is modified. Entries from map2 replace
    // entries from map1.
    Map<String, Object> map = new HashMap<>(map1);
    map.putAll(map2);
    return map;
  }

  /** Names the option source that offers this type's values (null: none). */
  public StructureFieldTypeBuilder<T> setOptionSourceKey(String optionSourceKey) {
    myOptionSourceKey = optionSourceKey;
    return this;
  }

  public StructureFieldTypeBuilder<T> setMultiValued(boolean multiValued) {
    myMultiValued = multiValued;
    return this;
  }

  /** Corrects a value parsed from the editor's input (the input given first). */
  public StructureFieldTypeBuilder<T> setPostParseCorrection(BiFunction<Object, T, T> postParseCorrection) {
    myPostParseCorrection = postParseCorrection;
    return this;
  }

  /** Applies a shared setup to this builder. */
  public StructureFieldTypeBuilder<T> withSetup(Consumer<StructureFieldTypeBuilder<T>> setup) {
    setup.accept(this);
    return this;
  }

  /**
   * Builds the {@link StructureFieldType} optionally (only when {@code condition} is true) and only if
   * all required parameters are set.
   *
   * @return {@code null} if {@code condition} is {@code false}
   */
  public StructureFieldType<T> buildOptionally(boolean condition) {
    if (!condition) {
      return null;
    }
    // Any NullPointerException is treated as a missing parameter. This includes one thrown inside
    // the StructureFieldTypeImpl constructor.
    try {
      return build();
    } catch (NullPointerException e) {
      // ignore: one of required fields is not initialized
      return null;
    }
  }

  /**
   * Builds the {@link StructureFieldType} with the provided configuration.
   * All required parameters must be set.
   */
  public StructureFieldType<T> build() {
    // Every function and converter must be non-null. The defaults from the constructor cover all
    // except the storage, editor and external converters and the html, excel and edit functions.
    return new StructureFieldTypeImpl<>(Objects.requireNonNull(myInfo), Objects.requireNonNull(myStorageConverter),
        Objects.requireNonNull(myEditorConverter), Objects.requireNonNull(myExternalConverter),
        Objects.requireNonNull(mySerializedToResolutionValueMapper),
        Objects.requireNonNull(myValueResolver),
        Objects.requireNonNull(myTextFunction), Objects.requireNonNull(myHtmlFunction),
        Objects.requireNonNull(myExcelFunction), Objects.requireNonNull(myEditFunction),
        Objects.requireNonNull(myErrorCorrection), Objects.requireNonNull(myExtendedValueFunction),
        Objects.requireNonNull(myExtendedValueFormat), Objects.requireNonNull(myConfigValidation),
        myOptionSourceKey, myMultiValued, Objects.requireNonNull(myPostParseCorrection));
  }

  private Map<String, Object> buildViewParameters(T value, StructureField<T> field, Map<String, Object> params) {
    Map<String, Object> displayParams = IssueFieldsPseudoAction.createDisplayParams();
    return buildParameters(value, field, params, displayParams);
  }

  private Map<String, Object> buildExcelViewParameters(T value, StructureField<T> field, Map<String, Object> params) {
    Map<String, Object> displayParams = IssueFieldsPseudoAction.createDisplayParams();
    // Excel rendering adds the rich-text render parameters on top of the normal display
    // parameters. Those parameters win on a key clash.
    Map<String, Object> mergedParams = mergeMaps(displayParams, IssueFieldRenderingProvider.EXCEL_RICH_TEXT_RENDER_PARAMS);
    return buildParameters(value, field, params, mergedParams);
  }

  private Map<String, Object> buildEditParameters(T value, StructureField<T> field, StructureFieldConfig config, Map<String, Object> params) {
    Map<String, Object> displayParams = IssueFieldsPseudoAction.createDisplayParams();
    // displayNone is true when the field is not required.
    displayParams.put("displayNone", !config.isFieldRequired(field));
    Map<String, Object> allParams = buildParameters(value, field, params, displayParams);
    String rendererType = field.getProperties().getRendererType();
    if (rendererType != null) {
      JiraRendererModuleDescriptor descriptor = myRendererManager.getRendererForType(rendererType).getDescriptor();
      allParams.put("rendererDescriptor", descriptor);
      allParams.put("rendererParams", new HashMap<>());
      // The frother flag is set only for that renderer key. Other renderer types get only the
      // descriptor and an empty parameter map.
      if (HackyRendererType.FROTHER_CONTROL.getKey().equals(rendererType)) {
        allParams.put("isFrotherControl", true);
      }
    }
    // The layout item is added even when rendererType is null.
    allParams.put("fieldLayoutItem", new FakeFieldLayoutItem(rendererType, config.isFieldRequired(field)));
    return allParams;
  }

  private Map<String, Object> buildParameters(T value, StructureField<T> field, Map<String, Object> params, Map<String, Object> displayParams) {
    Map<String, Object> allParams = new HashMap<>();
    addDefaultVelocityParams(allParams, value, field, displayParams);
    // Field-specific parameters are applied last, so they override defaults such as value, field
    // or issue.
    allParams.putAll(params);
    return allParams;
  }

  /**
   * Fills in the default Velocity parameters used by Jira field templates, without a real issue.
   */
  private void addDefaultVelocityParams(Map<String, Object> params, Object value, StructureField<?> field, Map<String, Object> displayParams) {
    // Order matters: velocity defaults come first, then the CustomFieldUtils params, then the
    // fixed keys below, so each later step overrides the earlier ones.
    params.putAll(myVelocityContextFactory.getDefaultVelocityParams(new HashMap<>(), myStructurePluginHelper.getAuthenticationContext()));
    IssueFieldsPseudoAction action = new IssueFieldsPseudoAction(IssueOperations.EDIT_ISSUE_OPERATION, myStructurePluginHelper);
    // There is no issue, field config or layout item here, so nulls are passed. The value comes
    // from the pseudo action in edit mode.
    params.putAll(CustomFieldUtils.buildParams(null, null, null, null, value,  action.getFieldValuesHolder(), action, displayParams));
    params.put("i18n", myStructurePluginHelper.getI18n());
    params.put("field", field);
    params.put("req", new FakeRequest());
    // The issue is a plain map with only a key entry, not a real issue, so templates may read
    // issue.key only.
    params.put("issue", Collections.singletonMap("key", ""));
    params.put("loggedInUser", StructureAuth.getUser());
  }
}
