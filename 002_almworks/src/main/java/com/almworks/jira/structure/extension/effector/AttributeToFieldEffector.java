/*
 * Turns a configured Structure attribute into write effects on a Jira issue field or on a generic
 * item's structure field. getEffectorFunction reads the stored parameters: attribute JSON, field
 * id, optional JQL, notification flag and collection operation. It collects every problem as an
 * i18n error, and only when none remain does it ask the FieldInformationProvider how the field is
 * parsed and written. The resulting function pairs an issue lambda built on EffectorSupport with a
 * generic-item lambda built on StructureFieldMatching, either of which may be null. The remaining
 * public methods move parameters between storage, the edit form and the summary, and FormParser
 * validates the required form values.
 */
package com.almworks.jira.structure.extension.effector;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.effector.Effector;
import com.almworks.jira.structure.api.effector.EffectorContext;
import com.almworks.jira.structure.api.effector.EffectorFunction;
import com.almworks.jira.structure.api.effector.EffectorFunctionResponse;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.GenericItemFieldEffectProvider;
import com.almworks.jira.structure.extension.JQLUtil;
import com.almworks.jira.structure.extension.field.AttributeSupport;
import com.almworks.jira.structure.extension.field.AuthIssueFieldContext;
import com.almworks.jira.structure.extension.field.EffectorSupport;
import com.almworks.jira.structure.extension.field.FieldInformation;
import com.almworks.jira.structure.extension.field.FieldInformationProvider;
import com.almworks.jira.structure.extension.field.IssueFieldContext;
import com.almworks.jira.structure.extension.field.StructureFieldMatching;
import com.almworks.jira.structure.extension.field.parser.GenericItemParserContext;
import com.almworks.jira.structure.extension.field.parser.IssueParserContext;
import com.almworks.jira.structure.extension.field.parser.ParserContext;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.util.functions.FunctionE;
import com.almworks.structure.commons.lucene.StructureLuceneHelper;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeToFieldEffector implements Effector {
  private static final Logger logger = LoggerFactory.getLogger(AttributeToFieldEffector.class);

  /**
   * Default attributeJson for a new form; FormParser treats this exact string as no value, so an
   * untouched form reports a missing attribute rather than trying to parse an empty spec.
   */
  private static final String EMPTY_SPEC = "{}";

  private final FieldManager myFieldManager;
  private final JqlQueryParser myQueryParser;
  private final SearchService mySearchService;
  private final StructureLuceneHelper myLuceneHelper;
  private final StructurePluginHelper myPluginHelper;
  private final FieldInformationProvider myFieldInformationProvider;
  private final ExtendedValueTools myExtendedValueTools;
  private final TimeZoneManager myTimeZoneManager;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemManager myGenericItemManager;
  private final GenericItemFieldAccessorManager myGenericItemFieldAccessorManager;
  /**
   * One mapper serves getEffectorFunction, getAttributeJson and the attributeJson form parser, so
   * all three read RestAttributeSpec the same way.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();

  public AttributeToFieldEffector(FieldManager fieldManager,
                                  JqlQueryParser queryParser, SearchService searchService,
                                  StructureLuceneHelper luceneHelper, StructurePluginHelper helper,
                                  FieldInformationProvider fieldInformationProvider,
                                  ExtendedValueTools extendedValueTools,
                                  TimeZoneManager timeZoneManager, StructureFieldManager structureFieldManager,
                                  GenericItemManager genericItemManger, GenericItemFieldAccessorManager genericItemFieldAccessorManager) {
    myFieldManager = fieldManager;
    myQueryParser = queryParser;
    mySearchService = searchService;
    myLuceneHelper = luceneHelper;
    myPluginHelper = helper;
    myFieldInformationProvider = fieldInformationProvider;
    myExtendedValueTools = extendedValueTools;
    myTimeZoneManager = timeZoneManager;
    myStructureFieldManager = structureFieldManager;
    myGenericItemManager = genericItemManger;
    myGenericItemFieldAccessorManager = genericItemFieldAccessorManager;
  }

  /**
   * Every parameter is checked before anything returns, so a single response can carry several
   * errors at once, for example a bad field id and unparsable JQL together.
   */
  @Override
  @NotNull
  public EffectorFunctionResponse getEffectorFunction(@NotNull Map<String, Object> parameters, @NotNull EffectorContext context) {
    List<I18nText> errors = new ArrayList<>();

    AttributeSpec<?> attrSpec = null;
    String attributeJson = StructureUtil.getSingleParameter(parameters, "attributeJson");
    RestAttributeSpec restSpec = StructureUtil.fromJson(attributeJson, RestAttributeSpec.class, myObjectMapper);
    // An IllegalArgumentException from fromRestSpec becomes an illegal-attribute error quoting the
    // raw JSON and the exception message, and attrSpec stays null.
    try {
      attrSpec = fromRestSpec(restSpec);
    } catch (IllegalArgumentException e) {
      errors.add(new I18nText("s.ext.eff.attribute-to-field.error.illegal-attribute", attributeJson, e.getLocalizedMessage()));
    }

    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    Field field = myFieldManager.getField(fieldId);
    if (field == null) {
      logger.warn("Failed to find custom field for id: {}", fieldId);
      errors.add(new I18nText("s.ext.eff.attribute-to-field.error.illegal-field", fieldId));
    }

    Query query = null;
    String jqlParam = StructureUtil.getSingleParameter(parameters, "jql");
    // JQL is optional; when the parameter is absent the query stays null and is passed on as null.
    if (jqlParam != null) {
      try {
        query = myQueryParser.parseQuery(jqlParam);
      } catch (JqlParseException e) {
        errors.add(new I18nText("s.ext.eff.attribute-to-field.error.illegal-jql", jqlParam, e.getLocalizedMessage()));
      }
    }

    boolean sendNotifications = StructureUtil.getSingleParameterBoolean(parameters, "sendNotifications");

    String collectionOperationString = StructureUtil.getSingleParameter(parameters, "collectionOperation");
    // SET is used when no operation is stored. The value is upper-cased first, so "add" and "Add"
    // both give ADD, while an unknown word such as "merge" adds an illegal-action error.
    CollectionOperation op = CollectionOperation.SET;
    if (collectionOperationString != null) {
      try {
        op = CollectionOperation.valueOf(collectionOperationString.toUpperCase());
      } catch (IllegalArgumentException ex) {
        errors.add(new I18nText("s.ext.eff.attribute-to-field.error.illegal-action", collectionOperationString));
      }
    }

    // Returning here is what makes the asserts below hold: attrSpec is null only after a caught
    // exception, and a null field always adds an error.
    if (!errors.isEmpty())
      return EffectorFunctionResponse.errors(errors);

    assert attrSpec != null;
    assert field != null;

    // A null result here, because the provider does not know the field or createFunction finds no
    // usable support, ends in an unsupported-field error that names the attribute format and the
    // field name.
    FieldInformation<?> fi = myFieldInformationProvider.getFieldInformation(field);
    EffectorFunction effectorFunction = fi == null ? null :
      createFunction(fi, field, attrSpec, op, query, sendNotifications, context);
    if (effectorFunction != null)
      return EffectorFunctionResponse.valid(effectorFunction);

    errors.add(new I18nText("s.ext.eff.attribute-to-field.error.unsupported-field", attrSpec.getFormat(), field.getName()));
    return EffectorFunctionResponse.errors(errors);
  }


  /**
   * Offers the navigable fields plus the comment field, keeping only those the
   * FieldInformationProvider knows, sorted by name without regard to case.
   */
  @SuppressWarnings("UnusedDeclaration")
  public Collection<Field> getSupportedFields() {
    return Stream.concat(myFieldManager.getNavigableFields().stream(), Stream.of(myFieldManager.getOrderableField("comment")))
      .filter(field -> myFieldInformationProvider.getFieldInformation(field) != null)
      .sorted(Comparator.comparing(Field::getName, String::compareToIgnoreCase))
      .collect(Collectors.toList());
  }

  @SuppressWarnings("UnusedDeclaration")
  public String getFormatForFiltering(Field field) {
    FieldInformation<?> efp = myFieldInformationProvider.getFieldInformation(field);
    if (efp == null)
      return null;
    AttributeSupport<?, ?> attributeSupport = efp.getAttributeSupport();
    if (attributeSupport == null)
      return null;
    ValueFormat<?> format = attributeSupport.getValueFormat();
    if (ExtendedValueTools.VALUE_FORMAT.equals(format))
      format = ValueFormat.TEXT;
    return format.getFormatId();
  }

  @SuppressWarnings("UnusedDeclaration")
  public boolean isMultiField(Field field) {
    FieldInformation<?> efp = myFieldInformationProvider.getFieldInformation(field);
    if (efp == null)
      return false;
    EffectorSupport<?> effectorSupport = efp.getEffectorSupport();
    if (effectorSupport == null)
      return false;
    return effectorSupport.isMultiValuedField();
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private AttributeSpec<?> fromRestSpec(@Nullable RestAttributeSpec restSpec) {
    Util.requireNonNull(restSpec, "attribute");
    Util.requireNonNull(restSpec.id, "attribute.id");
    ValueFormat<?> format = restSpec.format == null ? ValueFormat.TEXT : ValueFormat.getStandardFormat(restSpec.format);
    Util.requireNonNull(format, "attribute.format");
    return new AttributeSpec(restSpec.id, (ValueFormat) format, (Map) restSpec.params);
  }

  /**
   * Returns null without attribute support. If effector support is missing or rejects this field,
   * a structure field matching is required instead. Effector support that rejects the field is
   * still passed on, and the issue lambda then checks again for each issue and returns null.
   */
  @SuppressWarnings("unchecked")
  private <T> EffectorFunction createFunction(FieldInformation<T> fieldInformation, Field field,
    AttributeSpec<?> initialAttributeSpec, CollectionOperation op, Query query,
    boolean withNotification, EffectorContext context)
  {
    EffectorSupport<T> effectorSupport = fieldInformation.getEffectorSupport();
    AttributeSupport<T, ?> attributeSupport = fieldInformation.getAttributeSupport();
    StructureFieldMatching<T, ?> structureFieldMatching = fieldInformation.getStructureFieldMatching();
    if (attributeSupport == null) {
      return null;
    }

    if (effectorSupport == null || !effectorSupport.isFieldSupported(field)) {
      // generic item field
      if (structureFieldMatching == null)
        return null;
    }
    return createFunction(attributeSupport, effectorSupport, structureFieldMatching, field, initialAttributeSpec, op, query, withNotification, context);
  }

  /**
   * T is the parsed field value, S the attribute value type from the attribute support, and U the
   * value type of the matching structure field.
   */
  private <T, S, U> EffectorFunction createFunction(AttributeSupport<T, S> attributeSupport,
    EffectorSupport<T> effectorSupport, StructureFieldMatching<T, U> structureFieldMatching, Field field, AttributeSpec<?> initialAttributeSpec, CollectionOperation op, Query query,
    boolean withNotification, EffectorContext context)
  {
    ValueFormat<S> format = attributeSupport.getValueFormat();

    // For the extended-value format the spec is transformed before as(format), so the attribute
    // requested from the context matches what the attribute support parses.
    if (ExtendedValueTools.VALUE_FORMAT.equals(format))
      initialAttributeSpec = myExtendedValueTools.transformAttributeSpec(initialAttributeSpec);

    AttributeSpec<S> attributeSpec = initialAttributeSpec.as(format);
    // The converted spec, not the one from the parameters, is registered with the context and also
    // handed to the parser contexts and the resulting function.
    context.requireAttribute(attributeSpec);

    // One field context is shared by both lambdas and by every item they are called for.
    IssueFieldContext issueFieldContext = new AuthIssueFieldContext(myTimeZoneManager);

    // Null when there is no effector support. For each issue, a parse error becomes a warning
    // effect naming that issue instead of an exception, and a parsed value becomes an effect that
    // applies the collection operation.
    BiFunction<Issue, S, StoredEffect> issueEffectFunction = effectorSupport == null ? null : (BiFunction<Issue, S, StoredEffect>) (issue, value) -> {
      if (!effectorSupport.isFieldSupported(field))
        return null;

      IssueParserContext parserContext = new IssueParserContext(issue, attributeSpec, field, issueFieldContext);
      Response<T> response = attributeSupport.parse(value, parserContext);

      if (response.isError()) {
        return CoreEffects.emitWarning(response.getError(), Collections.singletonList(CoreIdentities.issue(issue)));
      }

      return effectorSupport.createEffect(issue, field, response.getValue(), op);
    };

    // The structure field, the generic item and its field accessor are looked up on every call,
    // and any of them missing gives a null effect for that item. The accessor's project and issue
    // type drive parsing, and the parsed value is converted forward into the structure field's
    // type before the effect is built.
    BiFunction<ItemIdentity, S, StoredEffect> genericItemEffectFunction = structureFieldMatching == null ? null : (BiFunction<ItemIdentity, S, StoredEffect>) (itemId, value) -> {
      StructureField<U> structureField = structureFieldMatching.matchStructureField(field, myStructureFieldManager);
      if (structureField == null)
        return null;

      GenericItem genericItem = myGenericItemManager.getItem(itemId);
      if (genericItem == null)
        return null;

      GenericItemFieldAccessor accessor = myGenericItemFieldAccessorManager.getFieldAccessor(itemId);
      if (accessor == null)
        return null;

      Project project = accessor.getProject();
      IssueType issueType = accessor.getIssueType();
      ParserContext parserContext = new GenericItemParserContext(project, issueType, attributeSpec, field, issueFieldContext);
      Response<T> response = attributeSupport.parse(value, parserContext);

      if (response.isError())
        return CoreEffects.emitWarning(response.getError(), Collections.singletonList(itemId));

      U fieldValue = structureFieldMatching.convertForward(response.getValue(), issueFieldContext);
      return GenericItemFieldEffectProvider.createEffect(itemId, structureField, fieldValue);
    };

    // The function also receives the field name, the optional query, the notification flag and the
    // Lucene helper; the issue lambda, the item lambda or both may be null.
    return new AttributeToFieldEffectorFunction<>(issueEffectFunction, genericItemEffectFunction, attributeSpec, field.getName(), query, withNotification, myLuceneHelper);
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) {
    form.put("attributeJson", EMPTY_SPEC);
    form.put("sendNotifications", true);
    form.put("collectionOperation", "set");
  }

  @Override
  public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
    form.put("fieldId", StructureUtil.getSingleParameter(parameters, "fieldId"));
    form.put("attributeJson", StructureUtil.getSingleParameter(parameters, "attributeJson"));
    form.put("jql", StructureUtil.getSingleParameter(parameters, "jql"));
    form.put("sendNotifications", StructureUtil.getSingleParameterBoolean(parameters, "sendNotifications"));
    String collectionOperation = StructureUtil.getSingleParameter(parameters, "collectionOperation");
    form.put("collectionOperation", collectionOperation == null ? "set" : collectionOperation);
  }

  @Override
  @NotNull
  public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
    I18nHelper i18n = myPluginHelper.getI18n();
    Map<String, Object> parameters = new HashMap<>();

    // The prefix ends in "+" and FormParser appends the parameter name and a suffix, so a missing
    // field id looks up "s.ext.eff.attribute-to-field.error.+fieldId+.no-value".
    FormParser formParser = new FormParser(form, parameters, "s.ext.eff.attribute-to-field.error.+", errors, i18n);
    formParser.parse("fieldId", "fieldId", myFieldManager::getField, null, null);
    // "{}" counts as no value, and a spec that parses but has an empty id counts as illegal.
    formParser.parse("attributeJson", "attributeJson", json -> myObjectMapper.readValue(json, RestAttributeSpec.class), EMPTY_SPEC, spec -> StringUtils.isEmpty(spec.id));
    parameters.put("jql", JQLUtil.getJQLParameter(form, "jql", errors, i18n, myQueryParser, mySearchService, true));
    parameters.put("sendNotifications", StructureUtil.getSingleParameterBoolean(form, "sendNotifications"));
    parameters.put("collectionOperation", StructureUtil.getSingleParameter(form, "collectionOperation"));

    return parameters;
  }

  @Override
  public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
    summaryParameters.put("collectionOperation", parameters.getOrDefault("collectionOperation", "set"));
    summaryParameters.put("fieldName", getFieldName(parameters));
    summaryParameters.put("attributeJson", getAttributeJson(parameters));
    summaryParameters.put("attributeName", "{attribute}");
  }

  @Override
  public void addPlaceholdersForSummaryTemplate(@NotNull Map<String, String> templatePlaceholders) {
    templatePlaceholders.put("isEditForm", "true");
    templatePlaceholders.put("attributeJson", "{attributeJson}");
    templatePlaceholders.put("summaryText", "{summaryText}");
  }

  @Nullable
  private String getAttributeJson(@NotNull Map<String, Object> parameters) {
    String attributeJson = StructureUtil.getSingleParameter(parameters, "attributeJson");
    RestAttributeSpec restSpec = StructureUtil.fromJson(attributeJson, RestAttributeSpec.class, myObjectMapper);
    return restSpec == null ? null : StructureUtil.toJson(restSpec);
  }

  @NotNull
  private String getFieldName(@NotNull Map<String, Object> parameters) {
    String fieldId = StructureUtil.getSingleParameter(parameters, "fieldId");
    Field field = fieldId == null ? null : myFieldManager.getField(fieldId);
    return field == null ? myPluginHelper.getI18n().getText("s.ext.eff.entity.unknown") : field.getName();
  }

  /**
   * Parsed case-insensitively in getEffectorFunction and passed to EffectorSupport.createEffect
   * for issue fields.
   */
  public enum CollectionOperation {ADD, REMOVE, SET}

  /**
   * Validates single form values into the parameters map and records failures in the shared
   * ErrorCollection, keyed by form parameter name.
   */
  private static class FormParser {
    @NotNull
    final Map<String, Object> form;
    @NotNull
    final Map<String, Object> parameters;
    @NotNull
    final String prefix;
    @NotNull
    final ErrorCollection errors;
    private final I18nHelper i18n;

    public FormParser(@NotNull Map<String, Object> form, @NotNull Map<String, Object> parameters, @NotNull String prefix, @NotNull ErrorCollection errors, @NotNull I18nHelper i18n) {
      this.form = form;
      this.parameters = parameters;
      this.prefix = prefix;
      this.errors = errors;
      this.i18n = i18n;
    }

    /**
     * A missing or empty value, or one equal to empty, records a no-value error and stores
     * nothing. A null parse result or one that isIllegal accepts records an illegal-value error,
     * yet the raw string is still stored. For example, fieldId "x" with no such field gives an
     * error and parameters fieldId "x". A thrown exception is logged, records illegal-value and
     * stores nothing.
     */
    public <T> void parse(String formParam, String effectorParam, FunctionE<String, T, Exception> parserFunction, String empty, Predicate<T> isIllegal) {
      String value = StructureUtil.getSingleParameter(form, formParam);
      if (value == null || value.isEmpty() || empty != null && empty.equals(value)) {
        errors.addError(formParam, i18n.getText(prefix + formParam + "+.no-value", formParam));
        return;
      }
      try {
        T parsed = parserFunction.apply(value);
        if (parsed == null || isIllegal != null && isIllegal.test(parsed))
          errors.addError(formParam, i18n.getText(prefix + formParam + "+.illegal-value", value, formParam));
        parameters.put(effectorParam, value);
      } catch (Exception ex) {
        logger.warn("Cannot parse " + formParam, ex);
        errors.addError(formParam, i18n.getText(prefix + formParam + "+.illegal-value", value, formParam));
      }
    }
  }
}
