/*
 * Wraps a function call's arguments as unevaluated suppliers and turns each one into a checked
 * value only when it is read. get() runs the supplier, maps null to UNDEFINED and throws
 * ErrorValueException for an error value. The typed accessors all go through the private getTyped,
 * which gives null for undefined values and for falsy values that cannot be converted, and raises
 * a type error for any other value that cannot be converted. shift and addArgument build new
 * instances over a changed supplier list and pass on the same context, cache, services and lambda
 * executor. Locale and time zone lookups go through the services, either for the current user or
 * for the system.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;
import com.almworks.jira.structure.expr.ExprContext;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.ExprValueType;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.LambdaExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.user.ApplicationUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprFunctionArgumentsImpl implements ExprFunctionSupport  {
  /**
   * get calls the supplier each time an index is read, so reading the same index twice evaluates
   * it twice unless the supplier caches its result.
   */
  private final List<Supplier<ExprValue>> myArguments;
  private final String myFunctionName;
  private final ExprContext myExprContext;
  private final ExprCacheAccessor myExprCacheAccessor;
  private final ExprFunctionServices myServices;
  /**
   * Evaluates a lambda node with a list of argument suppliers; executeLambda uses it, and every
   * derived instance receives the same executor.
   */
  private final BiFunction<ExprNode.Lambda, List<Supplier<ExprValue>>, ExprValue> myExecuteLambdaFunction;

  public ExprFunctionArgumentsImpl(List<Supplier<ExprValue>> arguments, String functionName, ExprContext exprContext, ExprCacheAccessor exprCacheAccessor,
      ExprFunctionServices services, BiFunction<ExprNode.Lambda, List<Supplier<ExprValue>>, ExprValue> executeLambdaFunction)
  {
    myArguments = arguments;
    myFunctionName = functionName;
    myExprContext = exprContext;
    myExprCacheAccessor = exprCacheAccessor;
    myServices = services;
    myExecuteLambdaFunction = executeLambdaFunction;
  }

  @NotNull
  private static ExprValue validate(@Nullable ExprValue v) {
    if (v == null)
      v = SpecialExprValue.UNDEFINED;
    if (v.isError())
      throw new ErrorValueException((SpecialExprValue)v);
    return v;
  }

  /**
   * The candidate is fetched through get, so an error argument is thrown before the type check.
   * Any RuntimeException from the check or from the lambda, including the ErrorValueExceptions
   * raised here, is wrapped in LambdaExecutionException along with the function name.
   */
  private ExprValue executeLambda(int index, List<Supplier<ExprValue>> arguments) {
    ExprValue lambdaCandidate = get(index);
    try {
      if (!(lambdaCandidate instanceof LambdaExprValue)) {
        throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
      } else {
        ExprNode.Lambda lambda = ((LambdaExprValue) lambdaCandidate).getLambda();
        ExprValue result = myExecuteLambdaFunction.apply(lambda, arguments);
        // An error result from the lambda body becomes an exception instead of being returned as a
        // value.
        if (result.isError()) {
          throw new ErrorValueException((SpecialExprValue) result);
        } else {
          return result;
        }
      }
    } catch (RuntimeException e) {
      throw new LambdaExecutionException(e, myFunctionName);
    }
  }

  @Override
  public String getStringRepresentationInternal(@NotNull ExprValue value) {
    return myExprContext.getStringRepresentation(value);
  }

  @Override
  public String getStringValueInternal(@NotNull ExprValue value) {
    return myExprContext.getStringValue(value);
  }

  @Override
  public BigDecimal getNumberValueInternal(@NotNull ExprValue value) {
    // Unlike the other Internal methods, this one goes through getTyped: an error throws,
    // UNDEFINED gives null, and a truthy value with no number form raises VALUE_TYPE_ERROR.
    return getTyped(value, myExprContext::getNumberValue);
  }

  @Override @NotNull
  public ComparableTuple getOrderInternal(@NotNull ExprValue value) {
    return myExprContext.getOrder(value);
  }

  @Override @NotNull
  public ExprValue getFieldValue(@NotNull ItemIdentity item, @NotNull String fieldName) {
    // This lookup canonicalizes the field name; getFieldValues does the same.
    return myExprContext.getFieldValue(item, ExprExecutorUtil.canonicalName(fieldName));
  }

  @NotNull
  @Override
  public List<ExprValue> getFieldValues(@NotNull List<ItemIdentity> items, @NotNull String fieldName) {
    return myExprContext.getFieldValues(items, ExprExecutorUtil.canonicalName(fieldName));
  }

  @Override
  public ExprFunctionArguments shift(int skip) {
    // A skip equal to or above the size gives an empty list, so subList is never asked to start
    // past the end. For example, with 3 arguments shift(1) leaves the old indexes 1 and 2 as 0 and
    // 1, and shift(5) leaves none.
    int n = myArguments.size();
    List<Supplier<ExprValue>> args = skip < n ? myArguments.subList(skip, n) : Collections.emptyList();
    return new ExprFunctionArgumentsImpl(args, myFunctionName, myExprContext, myExprCacheAccessor, myServices, myExecuteLambdaFunction);
  }

  @Override
  public ExprFunctionArguments addArgument(int pos, ExprValue value) {
    // The list is copied, so this instance keeps its own arguments. pos must lie between 0 and
    // size, as ArrayList.add requires.
    List<Supplier<ExprValue>> args = new ArrayList<>(myArguments);
    args.add(pos, () -> value);
    return new ExprFunctionArgumentsImpl(args, myFunctionName, myExprContext, myExprCacheAccessor, myServices, myExecuteLambdaFunction);
  }

  @NotNull
  @Override
  public ExprFunctionServices services() {
    return myServices;
  }

  @Override
  public int size() {
    return myArguments.size();
  }

  @Override
  public void require(int minCount, int maxCount) {
    int count = size();
    // Both bounds are inclusive: require(1, 2) passes for one or two arguments and throws
    // INVALID_ARGUMENT_COUNT for zero or three.
    if (count < minCount || count > maxCount) {
      throw new ErrorValueException(SpecialExprValue.INVALID_ARGUMENT_COUNT);
    }
  }

  @Override @NotNull
  public ExprValue get(int index) {
    // An index out of range throws from List.get, not as an ErrorValueException; only the
    // WithDefault accessors check the size first.
    return validate(myArguments.get(index).get());
  }

  @Override @Nullable
  public String getStringRepresentation(int index) {
    return getTyped(get(index), this::getStringRepresentationInternal);
  }

  @Override
  @NotNull
  public String getStringRepresentationWithDefault(int index, @NotNull String defaultValue) {
    return getTypedWithDefault(index, this::getStringRepresentationInternal, defaultValue);
  }

  @Override @Nullable
  public BigDecimal getNumber(int index) {
    return getTyped(get(index), myExprContext::getNumberValue);
  }

  @NotNull
  @Override
  public BigDecimal getNumberWithDefault(int index, @NotNull BigDecimal defaultValue) {
    return getTypedWithDefault(index, myExprContext::getNumberValue, defaultValue);
  }

  @Override
  public int getInt(int index) {
    return ExprExecutorUtil.requireInt(getNumber(index));
  }

  @Override
  public long getLong(int index) {
    return ExprExecutorUtil.requireLong(getNumber(index));
  }

  @Override
  public int getIntWithDefault(int index, int defaultValue) {
    // Past the end the default is returned without evaluating anything. An undefined or falsy
    // non-number argument also gives the default, while requireInt decides what happens to a
    // number that does not fit an int.
    if (index >= size()) return defaultValue;
    BigDecimal r = getNumber(index);
    return r == null ? defaultValue : ExprExecutorUtil.requireInt(r);
  }

  @Override @Nullable
  public String getString(int index) {
    return getTyped(get(index), this::getStringValueInternal);
  }

  @NotNull
  @Override
  public String getStringWithDefault(int index, @NotNull String defaultValue) {
    return getTypedWithDefault(index, this::getStringValueInternal, defaultValue);
  }

  @Override @Nullable
  public <T> T getTyped(int index, @NotNull ExprValueType<T> type) {
    return getTyped(get(index), type::toTypedValue);
  }

  @Override @NotNull
  public <T> T getTypedWithDefault(int index, @NotNull ExprValueType<T> type, @NotNull T defaultValue) {
    return getTypedWithDefault(index, type::toTypedValue, defaultValue);
  }

  /**
   * All WithDefault accessors share this shape. With two arguments, index 5 returns the default,
   * and so does index 1 when it holds UNDEFINED.
   */
  private <T> T getTypedWithDefault(int index, Function<ExprValue, T> getter, @NotNull T defaultValue) {
    if (index >= size()) return defaultValue;
    T r = getTyped(get(index), getter);
    return r == null ? defaultValue : r;
  }

  /**
   * A value the getter turns into null counts as unconvertible. It gives null when falsy and
   * VALUE_TYPE_ERROR otherwise. Values coming from get have already had errors thrown, so the
   * error branch matters for direct callers such as getNumberValueInternal.
   */
  private <T> T getTyped(ExprValue value, Function<ExprValue, T> getter) {
    if (value.isError()) {
      throw new ErrorValueException((SpecialExprValue) value);
    } else if (value.isUndefined()) {
      return null;
    } else {
      T r = getter.apply(value);
      if (r == null) {
        if (value.isFalsy()) {
          return null;
        } else {
          throw new ErrorValueException(SpecialExprValue.VALUE_TYPE_ERROR);
        }
      } else {
        return r;
      }
    }
  }

  @Override @NotNull
  public List<ExprValue> getArray(int index) {
    return get(index).toArrayValue();
  }

  @Override
  public ExprValue executeLambda(int index, ExprValue... arguments) {
    // Each plain value is wrapped in a constant supplier to match the executor's signature.
    return executeLambda(index, Arrays.stream(arguments).map(e -> (Supplier<ExprValue>) () -> e).collect(Collectors.toList()));
  }

  /**
   * A non-lambda is reported here as INVALID_VALUE_ERROR, whereas executeLambda reports it as
   * VALUE_TYPE_ERROR.
   */
  public void requireLambda(int index) {
    ExprValue value = get(index);
    if (!(value instanceof LambdaExprValue)) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
  }

  /**
   * get already throws for error values; the added rule here is that a lambda is rejected where a
   * plain value is required.
   */
  public void requireValue(int index) {
    ExprValue value = get(index);
    if (value.isError()) {
      throw new ErrorValueException((SpecialExprValue) value);
    }
    if (value instanceof LambdaExprValue) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
    if (value.isError()) {
      throw new ErrorValueException((SpecialExprValue) value);
    }
  }

  @Override
  public Stream<ExprValue> stream() {
    // Lazy: each supplier runs only when the stream reaches it, and the first error value ends the
    // stream with ErrorValueException.
    return myArguments.stream().map(Supplier::get).map(ExprFunctionArgumentsImpl::validate);
  }

  @NotNull
  @Override
  public Iterator<ExprValue> iterator() {
    return stream().iterator();
  }

  @NotNull
  public Locale getSystemLocale() {
    // Passes a null user to the i18n factory; the locale that comes back is what this class
    // reports as the system locale.
    return getLocaleForUser(null);
  }

  @NotNull
  public Locale getUserLocale() {
    // The user is taken from StructureAuth at call time, not when the instance was built.
    return getLocaleForUser(StructureAuth.getUser());
  }

  private Locale getLocaleForUser(ApplicationUser user) {
    return services().getI18n().getInstance(user).getLocale();
  }

  public @NotNull TimeZone getUserTimeZone() {
    return services().getTimeZoneManager().getTimeZoneforUser(StructureAuth.getUser());
  }

  public @NotNull TimeZone getSystemTimeZone() {
    return services().getTimeZoneManager().getDefaultTimezone();
  }

  @NotNull
  public ExprCacheAccessor getCacheAccessor() {
    return myExprCacheAccessor;
  }

}
