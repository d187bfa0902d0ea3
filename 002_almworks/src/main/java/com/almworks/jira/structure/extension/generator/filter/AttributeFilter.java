/*
 * Filters structure rows by turning a chosen attribute, an operator and an optional value into a
 * boolean "expr" formula attribute, computing it for every row of the preview forest, and keeping
 * rows whose value is true. getFilterFunction builds that spec through the inner builder,
 * registers a recording item change filter, loads the formula values for all rows at once, and
 * returns a predicate that also records each row it is asked about. The form and summary methods
 * move the same three parameters between stored form (attribute as a map, operator as an enum
 * constant name) and form fields (attribute as JSON, plus the operator catalogue written by
 * OperatorSerializer). Operator is shared by the form, the summary and the formula builder, and
 * its constant names are what gets stored and read back with valueOf.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api.generator.util.GenerationUtil;
import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.util.FormParser;
import com.almworks.structure.commons.util.AttributeUtil;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.lang.Pair;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AttributeFilter extends AbstractGenerator.Filter {
    /**
     * Operator message keys are this prefix plus the lowercased constant name, so DATE_BEFORE
     * gives "s.w.gen.filter.attribute.param.operator.+date_before".
     */
    private static final String KEY_PREFIX = "s.w.gen.filter.attribute.param.operator.+";
    /**
     * Passed to FormParser as the prefix for the error messages it reports while parsing the form.
     */
    private static final String ERROR_KEY_PREFIX = "s.ext.gen.filter.attribute.param.error.+";

    /**
     * The attribute is stored as a map under ATTRIBUTE_PARAM, but the form carries it as a JSON
     * string under this name.
     */
    private static final String ATTRIBUTE_JSON_PARAM = "attributeJson";
    private static final String ATTRIBUTE_PARAM = "attribute";
    private static final String OPERATOR_PARAM = "operator";
    private static final String VALUE_PARAM = "value";

    /**
     * Form-only field holding the JSON catalogue of every operator; it is never read back from the
     * form.
     */
    private static final String OPERATORS_PARAM = "operators";

    /**
     * Default attribute JSON when nothing is selected; buildParametersFromForm rejects it because
     * it has no id.
     */
    private static final String EMPTY_SPEC = "{}";

    /**
     * Reads the attribute JSON from the form and converts the stored attribute map back into
     * RestAttributeSpec inside the builder.
     */
    private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();

    @NotNull
    private final StructureAttributeService myAttributeService;
    @NotNull
    private final StructurePluginHelper myStructurePluginHelper;
    @NotNull
    private final FieldManager myFieldManager;
    @NotNull
    private final JiraDurationUtils myDurationUtils;

    public AttributeFilter(
        @NotNull StructureAttributeService attributeService,
        @NotNull StructurePluginHelper structurePluginHelper,
        @NotNull FieldManager fieldManager)
    {
        myAttributeService = attributeService;
        myStructurePluginHelper = structurePluginHelper;
        myFieldManager = fieldManager;
        // Taken from ComponentAccessor rather than passed in; it is used only to check duration
        // values typed into the form.
        myDurationUtils = ComponentAccessor.getJiraDurationUtils();
    }

    @Override
    @NotNull
    public StructureGenerator.Filter.FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull StructureGenerator.GenerationContext context)
    {
        final AttributeSpec<Boolean> formulaAttrSpec = new FormulaAttributeSpecBuilder(myFieldManager).
            attributeSpec(Objects.requireNonNull(
                (Map<String, Object>) parameters.get(ATTRIBUTE_PARAM))
            ).operator(Objects.requireNonNull(StructureUtil.getSingleParameter(parameters, OPERATOR_PARAM))).
            attributeValue(StructureUtil.getSingleParameter(parameters, VALUE_PARAM)).
            build();

        // Ids of every row in the preview forest, so the formula is computed in one batch instead
        // of row by row.
        LongArray allRows = new LongArray();

        // Registered with the context before any values are computed; the returned predicate fills
        // it as issue rows are evaluated.
        RecordingItemChangeFilter issueEventFilter = BasicItemChangeFilter.createRecording();
        context.addItemChangeFilter(issueEventFilter);

        ItemForest itemForest = context.previewForest();
        itemForest.scanAllRows(itemForest.getForest().getRows(), row -> allRows.add(row.getRowId()));

        // With an empty forest nothing is computed and both halves are null, so the predicate
        // finds no values and answers false.
        Pair<RowValues, RecordingAttributeUpdateChecker> valuesCheckerPair =
            allRows.isEmpty() ? Pair.nicePairOf(null, null) : GenerationUtil.getValuesFromSubjectForest(context,
                Collections.singletonList(formulaAttrSpec), allRows, myAttributeService);

        return createFilterFunction(formulaAttrSpec, valuesCheckerPair.first(), valuesCheckerPair.second(),
            issueEventFilter);
    }

    private StructureGenerator.Filter.FilterFunction createFilterFunction(@NotNull AttributeSpec<Boolean> expression,
        @Nullable RowValues values,
        @Nullable RecordingAttributeUpdateChecker nonissueChecker,
        @NotNull RecordingItemChangeFilter issueEventFilter)
    {
        // Each row is recorded before it is evaluated: issue rows go to the item change filter,
        // any other row goes to the update checker returned with the values.
        return row -> {
            if (CoreIdentities.isIssue(row.getItemId())) {
                issueEventFilter.recordItem(row);
            } else {
                assert nonissueChecker != null;
                nonissueChecker.record(row);
            }

            // A row is kept only for Boolean.TRUE; a null value, whether missing or because no
            // values were loaded, counts as false.
            final Boolean formulaValue = values != null ? values.get(row.getRowId(), expression) : null;
            return formulaValue != null && formulaValue;
        };
    }

    @Override
    public void addParametersToForm(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> form) {
        // A raw attributeJson parameter takes priority; otherwise the stored attribute map is
        // serialized to JSON for the form.
        String attributeJsonParam = StructureUtil.getSingleParameter(parameters, ATTRIBUTE_JSON_PARAM);
        if (attributeJsonParam == null) {
            attributeJsonParam = StructureUtil.toJson(parameters.get(ATTRIBUTE_PARAM));
        }
        form.put(ATTRIBUTE_JSON_PARAM, attributeJsonParam);

        form.put(OPERATOR_PARAM, StructureUtil.getSingleParameter(parameters, OPERATOR_PARAM));
        form.put(VALUE_PARAM, StructureUtil.getSingleParameter(parameters, VALUE_PARAM));

        // The operator catalogue is always put into the form, even when an operator is already
        // chosen.
        form.put(OPERATORS_PARAM, StructureUtil.toJson(Operator.values()));
    }

    @Override
    @NotNull
    public Map<String, Object> buildParametersFromForm(@NotNull Map<String, Object> form, @NotNull ErrorCollection errors) {
        final I18nHelper i18n = myStructurePluginHelper.getI18n();

        final Map<String, Object> parameters = new HashMap<>();
        final FormParser formParser = new FormParser(form, parameters, ERROR_KEY_PREFIX, errors, i18n);

        // The attribute JSON becomes a RestAttributeSpec and is stored under ATTRIBUTE_PARAM; a
        // missing field defaults to "{}", and a spec whose id is empty is reported as an error.
        formParser.parse(ATTRIBUTE_JSON_PARAM, ATTRIBUTE_PARAM,
            json -> myObjectMapper.readValue(json, RestAttributeSpec.class),
            EMPTY_SPEC,
                spec -> StringUtils.isEmpty(spec.id), // attr id should be not empty
            true);

        formParser.parse(OPERATOR_PARAM, OPERATOR_PARAM, null, null, null);

        String operator = StructureUtil.getSingleParameter(form, OPERATOR_PARAM);
        if (StringUtils.isNotEmpty(operator)) {
            // valueOf throws IllegalArgumentException for any name that is not an Operator
            // constant.
            Operator attrOperator = Operator.valueOf(operator);
            // The value is parsed only for operators that need one, so for EMPTY or IS_TRUE a
            // typed value is dropped.
            if (attrOperator.isValueRequired()) {
                formParser.parse(VALUE_PARAM, VALUE_PARAM,
                    value -> {
                        if (attrOperator.isOperatorOfGroup(OperatorGroup.DURATION)) {
                            JiraFieldUtils.parseDuration(myDurationUtils, value, myStructurePluginHelper.getLocale());
                        }
                        if (attrOperator.isOperatorOfGroup(OperatorGroup.DATE)) {
                            DateTimeFormatter.ISO_LOCAL_DATE.parse(value);
                        }
                        return value;
                    }, null, null);
            }
        }

        // toMap can return null; an empty map is used instead so the result is never null.
        Map<String, Object> params = StructureUtil.toMap(parameters);
        if (params == null) {
            params = Collections.emptyMap();
        }
        return params;
    }

    @Override
    public void addDefaultFormParameters(@NotNull Map<String, Object> form) {
        // A fresh form starts with the empty attribute spec and the operator catalogue, and no
        // operator or value.
        form.put(ATTRIBUTE_JSON_PARAM, EMPTY_SPEC);
        form.put(OPERATORS_PARAM, StructureUtil.toJson(Operator.values()));
    }

    @Override
    public void addParametersForSummary(@NotNull Map<String, Object> parameters, @NotNull Map<String, Object> summaryParameters) {
        // The real attribute goes in as JSON, while ATTRIBUTE_PARAM becomes the literal
        // "{attribute}" placeholder.
        summaryParameters.put(ATTRIBUTE_JSON_PARAM, StructureUtil.toJson(parameters.get(ATTRIBUTE_PARAM)));
        summaryParameters.put(ATTRIBUTE_PARAM, "{attribute}");

        // The stored operator must be a valid constant name, because valueOf throws on null or
        // unknown names.
        final Operator operator = Operator.valueOf(StructureUtil.getSingleParameter(parameters, OPERATOR_PARAM));
        if (operator.isValueRequired()) {
            summaryParameters.put(VALUE_PARAM, StructureUtil.getSingleParameter(parameters, VALUE_PARAM));
        }
        // The summary gets the operator's message key rather than its constant name.
        summaryParameters.put(OPERATOR_PARAM, operator.getKey());
    }

    /**
     * Groups decide the form's extra checks on the value (only DATE and DURATION are checked) and
     * are written into the operator JSON.
     */
    enum OperatorGroup {
        BOOLEAN,
        STRING,
        DATE,
        DURATION,
        NUMERIC
    }

    /**
     * Constants built with just a group require a value; only the BOOLEAN operators and
     * EMPTY/NOT_EMPTY pass false.
     */
    @JsonSerialize(using = OperatorSerializer.class)
    enum Operator {
        IS_TRUE(OperatorGroup.BOOLEAN, false),
        IS_FALSE(OperatorGroup.BOOLEAN, false),

        EMPTY(OperatorGroup.STRING, false),
        NOT_EMPTY(OperatorGroup.STRING, false),
        CONTAINS(OperatorGroup.STRING),
        NOT_CONTAINS(OperatorGroup.STRING),
        START_WITH(OperatorGroup.STRING),
        END_WITH(OperatorGroup.STRING),
        EXACTLY(OperatorGroup.STRING),

        DATE_BEFORE(OperatorGroup.DATE),
        DATE_AFTER(OperatorGroup.DATE),
        DATE_IS(OperatorGroup.DATE),

        DURATION_LESS(OperatorGroup.DURATION),
        DURATION_LONGER(OperatorGroup.DURATION),
        DURATION_IS(OperatorGroup.DURATION),

        GREATER(OperatorGroup.NUMERIC),
        GREATER_EQUAL(OperatorGroup.NUMERIC),
        LESS(OperatorGroup.NUMERIC),
        LESS_EQUAL(OperatorGroup.NUMERIC),
        EQUAL(OperatorGroup.NUMERIC),
        NOT_EQUAL(OperatorGroup.NUMERIC);

        private final boolean myIsValueRequired;
        private final OperatorGroup myGroup;

        Operator(@NotNull final OperatorGroup group) {
            this(group, true);
        }

        Operator(@NotNull final OperatorGroup group, final boolean isValueRequired) {
            myGroup = group;
            myIsValueRequired = isValueRequired;
        }

        @NotNull
        public String getKey() {
            return KEY_PREFIX + this.name().toLowerCase();
        }

        @NotNull
        public OperatorGroup getGroup() {
            return myGroup;
        }

        public boolean isValueRequired() {
            return myIsValueRequired;
        }

        public boolean isOperatorOfGroup(@NotNull OperatorGroup group) {
            return group.equals(myGroup);
        }
    }

    /**
     * Each operator becomes an object with id, key, group and isValueRequired, for example DATE_IS
     * gives
     * {"id":"DATE_IS","key":"s.w.gen.filter.attribute.param.operator.+date_is","group":"DATE","isValueRequired":true}.
     */
    private static class OperatorSerializer extends JsonSerializer<Operator> {
        @Override
        public void serialize(
            @NotNull Operator value, @NotNull JsonGenerator generator, @NotNull SerializerProvider provider) throws IOException
        {
            generator.writeStartObject();
            generator.writeStringField("id", value.name());
            generator.writeStringField("key", value.getKey());
            generator.writeStringField("group", value.getGroup().name());
            generator.writeBooleanField("isValueRequired", value.isValueRequired());
            generator.writeEndObject();
        }
    }

    /**
     * Non-static so it can reuse the outer object mapper; attributeSpec and operator must be set
     * before build, or the map and valueOf calls fail.
     */
    private class FormulaAttributeSpecBuilder {
        /**
         * Name of the single formula variable, bound in build to the selected attribute spec.
         */
        private static final String VARIABLE_NAME = "x";

        @NotNull
        private Map<String, Object> myAttributeSpec;

        @NotNull
        private String myOperator;

        @Nullable
        private String myAttributeValue;

        @NotNull
        private final FieldManager myFieldManager;

        public FormulaAttributeSpecBuilder(@NotNull final FieldManager fieldManager) {
            myFieldManager = fieldManager;
        }

        public FormulaAttributeSpecBuilder attributeSpec(@NotNull Map<String, Object> attributeSpec) {
            myAttributeSpec = attributeSpec;
            return this;
        }

        public FormulaAttributeSpecBuilder operator(@NotNull String operator) {
            myOperator = operator;
            return this;
        }

        public FormulaAttributeSpecBuilder attributeValue(@Nullable String attributeValue) {
            myAttributeValue = attributeValue;
            return this;
        }

        /**
         * Maps the attribute spec to an issue field id and asks the field manager whether that
         * field is a user field; false when the map does not convert or no field is found.
         */
        private boolean isUserFieldAttribute(){
            final RestAttributeSpec restAttributeSpec = StructureUtil.
                fromMap(myAttributeSpec, RestAttributeSpec.class, myObjectMapper);
            if (restAttributeSpec != null){
                final String fieldId = AttributeUtil.convertAttributeSpecToIssueFieldId(RestAttributeSpec.fromRestNotNull(restAttributeSpec));
                final Field field = myFieldManager.getField(fieldId);
                return field != null && JiraFieldUtils.isUserField(field);
            }
            return false;
        }

        @NotNull
        private String buildAttributeValueExtractorFormula() {
            // For user-field attributes the comparisons work on USER_NAME(x) instead of x.
            return isUserFieldAttribute() ? String.format("USER_NAME(%s)", VARIABLE_NAME) : VARIABLE_NAME;
        }

        @Nullable
        private String buildExpectedAttributeValue() {
            // The expected value becomes a formula literal through ExprNode.Literal, so its
            // quoting comes from that class; null when no value was given.
            return myAttributeValue != null ? new ExprNode.Literal(ExprValue.of(myAttributeValue)).toString() : null;
        }

        /**
         * The string and numeric operators compare the extractor (x or USER_NAME(x)), while the
         * empty, boolean, date and duration operators use bare x.
         */
        @NotNull
        private String buildFormulaExpr() {
            final String attributeValue = buildExpectedAttributeValue();
            final String attribute = buildAttributeValueExtractorFormula();
            Operator operator = Operator.valueOf(myOperator);
            switch (operator) {
                case NOT_EMPTY:
                case IS_TRUE:
                    return String.format("%s", VARIABLE_NAME);

                case EMPTY:
                case IS_FALSE:
                    return String.format("NOT(%s)", VARIABLE_NAME);

                case CONTAINS:
                    return String.format("DEFINED(SEARCH(%s, %s))", attributeValue, attribute);

                case NOT_CONTAINS:
                    return String.format("NOT(DEFINED(SEARCH(%s, %s)))", attributeValue, attribute);

                case START_WITH:
                    // The length comes from the raw value, not the literal: for value "abc" this
                    // gives EQ(LEFT(x, 3), <literal abc>).
                    return String.format("EQ(LEFT(%s, %d), %s)", attribute, myAttributeValue.length(), attributeValue);

                case END_WITH:
                    return String.format("EQ(RIGHT(%s, %d), %s)", attribute, myAttributeValue.length(), attributeValue);

                case EXACTLY:
                    return String.format("EXACT(%s, %s)", attribute, attributeValue);

                case DATE_BEFORE:
                    // DATE_BEFORE compares x with its time, but DATE_AFTER and DATE_IS truncate
                    // the time first, so a timestamp on the given day counts as equal, not after.
                    return String.format("LT(%s, DATE(%s))", VARIABLE_NAME, attributeValue);

                case DATE_AFTER:
                    return String.format("GT(TRUNCATE_TIME(%s), DATE(%s))", VARIABLE_NAME, attributeValue);

                case DATE_IS:
                    return String.format("EQ(TRUNCATE_TIME(%s), DATE(%s))", VARIABLE_NAME, attributeValue);

                case DURATION_LESS:
                    return String.format("LT(%s, JIRA_DURATION(%s))", VARIABLE_NAME, attributeValue);

                case DURATION_LONGER:
                    return String.format("GT(%s, JIRA_DURATION(%s))", VARIABLE_NAME, attributeValue);

                case DURATION_IS:
                    return String.format("EQ(%s, JIRA_DURATION(%s))", VARIABLE_NAME, attributeValue);

                case GREATER:
                    return String.format("GT(%s, %s)", attribute, attributeValue);

                case GREATER_EQUAL:
                    return String.format("GE(%s, %s)", attribute, attributeValue);

                case LESS:
                    return String.format("LT(%s, %s)", attribute, attributeValue);

                case LESS_EQUAL:
                    return String.format("LE(%s, %s)", attribute, attributeValue);

                case EQUAL:
                    return String.format("EQ(%s, %s)", attribute, attributeValue);

                case NOT_EQUAL:
                    return String.format("NE(%s, %s)", attribute, attributeValue);

                default:
                    throw new StructureRuntimeException("Not supported operator type for Attribute Filter");
            }
        }

        @NotNull
        public AttributeSpec<Boolean> build() {
            final String formula = buildFormulaExpr();

            // ImmutableMap rejects null values, so myAttributeSpec must be set; the result is an
            // "expr" spec in BOOLEAN format whose variable x is the selected attribute.
            final Map<String, Object> variables = ImmutableMap.<String, Object>builder().put(VARIABLE_NAME, myAttributeSpec).
                                                                             build();
            final Map<String, Object> params = ImmutableMap.<String, Object>builder().
                                                         put("formula", formula).
                                                         put("variables", variables).
                                                         build();
            return new AttributeSpec<>("expr", ValueFormat.BOOLEAN, params);
        }
    }

}
