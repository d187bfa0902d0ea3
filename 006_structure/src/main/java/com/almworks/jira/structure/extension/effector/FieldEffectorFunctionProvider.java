/*
 * Builds providers that turn an attribute value into a StoredEffect writing that value to a Jira
 * issue field. The static factories wrap a caller's effect functions into one internal signature
 * and fix whether the target is multi-valued and whether it is a custom field. The builder then
 * records which fields qualify (writeTo…) and how raw values are read and parsed (getValueAs), and
 * build bundles these into an implementation. A writeTo… call and a getValueAs call are expected
 * before build, since build copies the predicate, value format and parser factory as they stand.
 * At use time effectCreationFunction makes a parser for the spec and field, and the returned
 * function either emits a warning effect on a parse error or calls the effect function with the
 * chosen collection operation.
 */
package com.almworks.jira.structure.extension.effector;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.util.ExtendedValueTools;
import com.almworks.jira.structure.util.ExtendedValueTools.ExtendedValueVisitor;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import static com.almworks.jira.structure.util.ExtendedValueTools.accept;
import static java.util.Collections.singletonList;

interface FieldEffectorFunctionProvider<T> {
  /**
   * Effect function for fields that need only the issue and the parsed value.
   */
  @FunctionalInterface
  interface CreateEffectFunction<T> { // do we need the version with AttributeSpec here?
    StoredEffect createEffect(Issue issue, T value);
  }

  /**
   * Variant that also receives the target field, already cast to CustomField.
   */
  @FunctionalInterface
  interface CreateCustomFieldEffectFunction<T> {
    StoredEffect createEffect(Issue issue, CustomField customField, T value);
  }

  /**
   * The field and collection operation are ignored, and the flags mark the builder as
   * single-valued and system-field only, so writeToCustomField and the custom-field getValueAs
   * throw.
   */
  static <T> FieldEffectorFunctionProviderBuilder<T> singleValuedBuilder(CreateEffectFunction<T> setFunction) {
    FieldEffectorFunctionProviderBuilder.CreateEffectInternal<T> createEffectInternal = (issue, field, value, op) ->
      setFunction.createEffect(issue, value);
    return new FieldEffectorFunctionProviderBuilder<>(createEffectInternal, false, false);
  }

  /**
   * Marks the builder as custom-field only, so writeToSystemField throws.
   */
  static <T> FieldEffectorFunctionProviderBuilder<T> singleValuedBuilder(CreateCustomFieldEffectFunction<T> setFunction) {
    FieldEffectorFunctionProviderBuilder.CreateEffectInternal<T> createEffectInternal = (issue, field, value, op) ->
      setFunction.createEffect(issue, (CustomField) field, value);
    return new FieldEffectorFunctionProviderBuilder<>(createEffectInternal, false, true);
  }

  static <T> FieldEffectorFunctionProviderBuilder<Collection<T>>
  multiValuedBuilder(CreateEffectFunction<Collection<T>> addFunction,
                     CreateEffectFunction<Collection<T>> removeFunction,
                     CreateEffectFunction<Collection<T>> setFunction)
  {
    // Routes to the add, remove or set function by the collection operation chosen when the effect
    // function was created.
    FieldEffectorFunctionProviderBuilder.CreateEffectInternal<Collection<T>> createEffectInternal =
      (issue, field, value, op) -> {
        // A null parsed value becomes an empty collection, so the effect functions never receive
        // null. For example, a null attribute value parsed by the multi-valued visitor reaches
        // setFunction as an empty list.
        if (value == null)
          value = Collections.emptyList();

        switch (op) {
          case ADD:
            return addFunction.createEffect(issue, value);
          case REMOVE:
            return removeFunction.createEffect(issue, value);
          case SET:
            return setFunction.createEffect(issue, value);
          default:
            // Reached only by an operation other than ADD, REMOVE or SET.
            throw new IllegalArgumentException("Unknown collection operation " + op);
        }
      };
    return new FieldEffectorFunctionProviderBuilder<>(createEffectInternal, true, false);
  }


  static <T> FieldEffectorFunctionProviderBuilder<Collection<T>>
  multiValuedBuilder(CreateCustomFieldEffectFunction<Collection<T>> addFunction,
                     CreateCustomFieldEffectFunction<Collection<T>> removeFunction,
                     CreateCustomFieldEffectFunction<Collection<T>> setFunction) {
    FieldEffectorFunctionProviderBuilder.CreateEffectInternal<Collection<T>> createEffectInternal =
      (issue, field, value, op) -> {
        if (value == null)
          value = Collections.emptyList();
        // The field is cast without a check; the writeToCustomField predicate admits only
        // CustomField instances.
        CustomField cf = (CustomField) field;

        switch (op) {
          case ADD:
            return addFunction.createEffect(issue, cf, value);
          case REMOVE:
            return removeFunction.createEffect(issue, cf, value);
          case SET:
            return setFunction.createEffect(issue, cf, value);
          default:
            throw new IllegalArgumentException("Unknown collection operation " + op);
        }
      };
    return new FieldEffectorFunctionProviderBuilder<>(createEffectInternal, true, true);
  }

  /**
   * The parser is built once for the given field and spec; the returned function is then applied
   * per issue and value.
   */
  BiFunction<Issue, T, StoredEffect> effectCreationFunction(Field field, AttributeSpec<T> attributeSpec, AttributeToFieldEffector.CollectionOperation collectionOperation);

  ValueFormat<T> getValueFormat();

  boolean isFieldSupported(Field field);

  boolean isMultiField();

  class FieldEffectorFunctionProviderBuilder<T> {
    private final CreateEffectInternal<T> myCreateEffect;
    private final boolean myMultiple;
    private final boolean myCustomField;

    /**
     * Set together with myCreateParser by each getValueAs; wildcards are used because the raw
     * input type differs between overloads.
     */
    private ValueFormat<?> myValueFormat;
    /**
     * Parser factory: given a spec and field, yields a function from a raw attribute value to a
     * Response holding the parsed value or an error.
     */
    private BiFunction<AttributeSpec<?>, Field, Function<?, T>> myCreateParser;
    private Predicate<Field> myFieldPredicate;

    public FieldEffectorFunctionProviderBuilder(CreateEffectInternal<T> createEffect, boolean multiple, boolean customField) {
      myCreateEffect = createEffect;
      myMultiple = multiple;
      myCustomField = customField;
    }

    public <F extends Field> FieldEffectorFunctionProviderBuilder<T> writeToSystemField(Class<F> fieldClass) {
      if (myCustomField)
        throw new IllegalArgumentException("This builder doesn't support system fields");

      // Any instance of fieldClass, including subclasses, qualifies.
      myFieldPredicate = fieldClass::isInstance;
      return this;
    }

    public <CFT> FieldEffectorFunctionProviderBuilder<T> writeToCustomField(Class<CFT> cfType) {
      return writeToCustomField(cfType, f -> true);
    }

    public <CFT> FieldEffectorFunctionProviderBuilder<T> writeToCustomField(Class<CFT> cfType, Predicate<CFT> test) {
      checkCustomField();

      // A field qualifies only when it is a CustomField that is enabled and editable, its custom
      // field type is a cfType, and the caller's test accepts that type.
      myFieldPredicate = field -> field instanceof CustomField &&
        ((CustomField) field).isEnabled() &&
        ((CustomField) field).isEditable() &&
        cfType.isInstance(((CustomField) field).getCustomFieldType()) &&
        test.test(cfType.cast(((CustomField) field).getCustomFieldType()));

      return this;
    }

    public FieldEffectorFunctionProviderBuilder<T> getValueAs(ValueFormat<T> valueFormat) {
      // Values are taken as they are: each raw value becomes a successful response, with no error
      // path.
      BiFunction<AttributeSpec<T>, Field, Function<T, Response<T>>> createParser = (spec, field) -> Response::value;
      //noinspection unchecked,RedundantCast
      myCreateParser = (BiFunction<AttributeSpec<?>, Field, Function<?, T>>) (BiFunction) createParser;
      myValueFormat = valueFormat;
      return this;
    }

    public <I> FieldEffectorFunctionProviderBuilder<T> getValueAs(ValueFormat<I> valueFormat, Function<AttributeSpec<I>, Function<I, T>> parserSupplier) {
      BiFunction<AttributeSpec<I>, Field, Function<I, Response<T>>> createParser = (spec, field) -> {
        // The supplier runs once per effectCreationFunction call, not once per value.
        Function<I, T> f = parserSupplier.apply(spec);

        return value -> Response.value(f.apply(value));
      };

      //noinspection unchecked,RedundantCast
      myCreateParser = (BiFunction<AttributeSpec<?>, Field, Function<?, T>>) (BiFunction) createParser;
      myValueFormat = valueFormat;
      return this;
    }

    public <A> FieldEffectorFunctionProviderBuilder<T> getValueAs(Function<String, A> stringConverter,
                                                                  Function<ItemIdentity, A> itemIdConverter,
                                                                  Predicate<ItemIdentity> itemIdTest,
                                                                  String parseError) {
      // Conversion goes through an extended-value visitor chosen by myMultiple, with the field
      // name used in error messages.
      BiFunction<AttributeSpec<Object>, Field, Function<Object, Response<T>>> createParser = (spec, field) ->
        createResponseFunction(stringConverter, itemIdConverter, itemIdTest, parseError, field);
      //noinspection unchecked,RedundantCast
      myCreateParser = (BiFunction<AttributeSpec<?>, Field, Function<?, T>>) (BiFunction) createParser;
      // Extended-value format is required because the visitors dispatch on the kinds of extended
      // values.
      myValueFormat = ExtendedValueTools.VALUE_FORMAT;
      return this;
    }

    public <A> FieldEffectorFunctionProviderBuilder<T> getValueAs(BiFunction<String, CustomField, A> parser,
                                                                  Function<ItemIdentity, A> itemIdConverter,
                                                                  Predicate<ItemIdentity> itemIdTest,
                                                                  String parseError) {
      // Needs a custom-field builder, since the parser gets the field as a CustomField.
      checkCustomField();

      BiFunction<AttributeSpec<Object>, Field, Function<Object, Response<T>>> createParser = (spec, field) -> {
        CustomField customField = (CustomField) field;

        // Binds the custom field into the string parser, so the shared conversion sees a plain
        // string-to-value function.
        return createResponseFunction(string -> parser.apply(string, customField), itemIdConverter, itemIdTest, parseError, field);
      };
      //noinspection unchecked,RedundantCast
      myCreateParser = (BiFunction<AttributeSpec<?>, Field, Function<?, T>>) (BiFunction) createParser;
      myValueFormat = ExtendedValueTools.VALUE_FORMAT;
      return this;
    }

    public FieldEffectorFunctionProvider<?> build() {
      //noinspection unchecked
      return new FieldEffectorFunctionProviderImpl(myValueFormat, myCreateParser, myCreateEffect, myFieldPredicate, myMultiple);
    }


    /**
     * T is the raw input type of the value format and X is the parsed type passed to the effect
     * function.
     */
    private static class FieldEffectorFunctionProviderImpl<T, X> implements FieldEffectorFunctionProvider<T> {
      private final ValueFormat<T> myValueFormat;
      private final BiFunction<AttributeSpec<T>, Field, Function<T, Response<X>>> myCreateParser;
      private final CreateEffectInternal<X> myCreateEffect;

      private final Predicate<Field> myFieldPredicate;
      private final boolean myMultiple;

      private FieldEffectorFunctionProviderImpl(ValueFormat<T> valueFormat,
                                                BiFunction<AttributeSpec<T>, Field, Function<T, Response<X>>> createParser,
                                                CreateEffectInternal<X> createEffect,
                                                Predicate<Field> fieldPredicate,
                                                boolean multiple) {
        myValueFormat = valueFormat;
        myCreateParser = createParser;
        myCreateEffect = createEffect;
        myFieldPredicate = fieldPredicate;
        myMultiple = multiple;
      }

      @Override
      public BiFunction<Issue, T, StoredEffect> effectCreationFunction(Field field, AttributeSpec<T> attributeSpec, AttributeToFieldEffector.CollectionOperation collectionOperation) {
        // Built once and reused for each issue and value passed to the returned function.
        Function<T, Response<X>> parser = myCreateParser.apply(attributeSpec, field);

        return (issue, value) -> {
          Response<X> response = parser.apply(value);
          // A parse error writes nothing; it becomes a warning effect attached to this issue.
          if (response.isError()) {
            return CoreEffects.emitWarning(response.getError(), singletonList(CoreIdentities.issue(issue)));
          }

          // Single-valued effect functions ignore the operation.
          return myCreateEffect.createEffect(issue, field, response.getValue(), collectionOperation);
        };
      }

      @Override
      public ValueFormat<T> getValueFormat() {
        return myValueFormat;
      }

      @Override
      public boolean isFieldSupported(Field field) {
        return myFieldPredicate.test(field);
      }

      @Override
      public boolean isMultiField() {
        return myMultiple;
      }
    }

    private <A> Function<Object, Response<T>> createResponseFunction(Function<String, A> stringConverter,
                                                                     Function<ItemIdentity, A> itemIdConverter,
                                                                     Predicate<ItemIdentity> itemIdTest,
                                                                     String parseError,
                                                                     Field field) {
      // Multi-valued builders wrap the single-valued visitor so that each element is converted the
      // same way.
      AbstractConvertingVisitor<?> avv = myMultiple
        ? new MultiValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, field.getName())
        : new SingleValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, field.getName());

      //noinspection unchecked
      return value -> (Response<T>) accept(value, avv);
    }

    private void checkCustomField() {
      if (!myCustomField) {
        throw new IllegalArgumentException("This builder doesn't support custom fields");
      }
    }

    private interface CreateEffectInternal<T> {
      StoredEffect createEffect(Issue issue, Field field, T value, AttributeToFieldEffector.CollectionOperation operation);
    }

    private abstract static class AbstractConvertingVisitor<T> implements ExtendedValueVisitor<Response<T>> {
      protected final String myFieldName;

      protected AbstractConvertingVisitor(String fieldName) {
        myFieldName = fieldName;
      }

      @Override
      public Response<T> visitNull() {
        // Null is a successful empty result, not an error.
        return Response.value(null);
      }

      @Override
      public Response<T> visitBoolean(@NotNull Boolean bool) {
        return Response.error("s.ext.effect.error.not-boolean", myFieldName);
      }

      @Override
      public Response<T> visitMap(@NotNull Map<?, ?> map) {
        return Response.error("s.ext.effect.error.not-map", myFieldName);
      }
    }

    private static class SingleValuedConvertingVisitor<T> extends AbstractConvertingVisitor<T> {
      private final Function<String, T> myStringConverter;
      private final Function<ItemIdentity, T> myItemIdConverter;
      private final Predicate<ItemIdentity> myItemIdTest;
      private final String myParseError;

      public SingleValuedConvertingVisitor(Function<String, T> stringConverter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError, String fieldName) {
        super(fieldName);
        myStringConverter = stringConverter;
        myItemIdConverter = itemIdConverter;
        myItemIdTest = itemIdTest;
        myParseError = parseError;
      }

      @Override
      public Response<T> visitString(@NotNull String string) {
        // A null from the converter counts as a parse failure only when a parse error message is
        // set; otherwise null is passed on as the value.
        T value = myStringConverter.apply(string);

        if (value == null && myParseError != null) {
          return Response.error(myParseError, string);
        }

        return Response.value(value);
      }

      @Override
      public Response<T> visitNumber(@NotNull Number number) {
        // Numbers are turned into plain decimal strings for the string converter. For example, the
        // Double 1500.0 becomes BigDecimal 1500.0, which stripTrailingZeros turns into 1.5E+3 and
        // toPlainString prints as "1500", while the Integer 42 gives "42".
        BigDecimal bigDecimal = (number instanceof Double || number instanceof Float)
          ? BigDecimal.valueOf(number.doubleValue())
          : BigDecimal.valueOf(number.longValue());

        T v = myStringConverter.apply(bigDecimal.stripTrailingZeros().toPlainString());

        // Unlike strings, a null result here is always an error, whether or not a parse error
        // message is set.
        if (v == null) {
          return Response.error("s.ext.effect.error.not-number", myFieldName);
        }

        return Response.value(v);
      }

      @Override
      public Response<T> visitItemIdentity(@NotNull ItemIdentity itemIdentity) {
        // Only identities that pass the test are converted; any other identity gives a not-item
        // error naming its simplified type and the field.
        if (myItemIdTest.test(itemIdentity)) {
          T correctItem = myItemIdConverter.apply(itemIdentity);

          if (correctItem == null && myParseError != null) {
            // The error reports the long id when the identity has one, otherwise its string id.
            return Response.error(myParseError, itemIdentity.isLongId() ? itemIdentity.getLongId() : itemIdentity.getStringId());
          }

          return Response.value(correctItem);
        }

        return Response.error("s.ext.effect.error.not-item",
          CoreItemTypes.simplifyType(itemIdentity.getItemType()), myFieldName);
      }

      @Override
      public Response<T> visitList(@NotNull List<?> list) {
        // An empty list means no value; a one-element list is unwrapped, so [x] converts exactly
        // like x; any longer list is rejected for a single-valued field.
        if (list.isEmpty()) {
          return Response.value(null);
        }

        if (list.size() == 1) {
          return accept(list.get(0), this);
        }

        return Response.error("s.ext.effect.error.not-multiple", myFieldName);
      }
    }

    /**
     * Scalars are wrapped as one-element lists, and each list element is converted by the
     * single-valued visitor.
     */
    private static class MultiValuedConvertingVisitor<T> extends AbstractConvertingVisitor<Collection<T>> {
      private final SingleValuedConvertingVisitor<T> mySingleValuedVisitor;

      protected MultiValuedConvertingVisitor(Function<String, T> stringConverter, Function<ItemIdentity, T> itemIdConverter, Predicate<ItemIdentity> itemIdTest, String parseError, String fieldName) {
        super(fieldName);
        mySingleValuedVisitor = new SingleValuedConvertingVisitor<>(stringConverter, itemIdConverter, itemIdTest, parseError, fieldName);
      }

      @Override
      public Response<Collection<T>> visitString(@NotNull String string) {
        return visitList(singletonList(string));
      }

      @Override
      public Response<Collection<T>> visitNumber(@NotNull Number number) {
        return visitList(singletonList(number));
      }

      @Override
      public Response<Collection<T>> visitItemIdentity(@NotNull ItemIdentity itemIdentity) {
        return visitList(singletonList(itemIdentity));
      }

      @Override
      public Response<Collection<T>> visitList(@NotNull List<?> list) {
        List<T> result = new ArrayList<>();

        for (Object value : list) {
          // An element that is itself a list goes through the single-valued visitList, so [[a]]
          // converts like [a] but [[a, b]] fails.
          Response<T> response = accept(value, mySingleValuedVisitor);

          if (response.isError()) {
            // The first failing element aborts the whole conversion with that element's error.
            return Response.error(response.getError());
          }

          // Elements that convert to null, such as null or an empty nested list, are kept as null
          // entries.
          result.add(response.getValue());
        }

        return Response.value(result);
      }
    }
  }
}
