/*
 * Registers the built-in functions of the expression language under their canonical names and
 * answers lookups for them by name or alias. The constructor builds three tables once: name to
 * implementation, alias to canonical name (including underscore-free spellings), and name to info
 * bean for listing and documentation. getFunction and getFunctionInfo both turn an alias into its
 * canonical name before the lookup, so an alias never has an entry of its own in either table. The
 * Jira managers passed in go to the functions that resolve users, issues, fields and other Jira
 * objects; the provider keeps no field for them.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.ExprFunctionInfo;
import com.almworks.jira.structure.expr.ExprFunctionInfoBean;
import com.almworks.jira.structure.expr.ExprFunctionProvider;
import com.almworks.jira.structure.expr.ExprNuance;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.extension.field.CustomFieldResolver;
import com.almworks.jira.structure.util.FormatHelper;
import com.almworks.jira.structure.util.UserDisplayNameSearcher;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.EmailFormatter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No map is modified after the constructor returns, and getAvailableFunctions hands out a copy, so
 * a built instance needs no locking.
 */
public class DefaultFunctionsProvider implements ExprFunctionProvider {
  /**
   * Taken from ExprExecutorUtil so the BigDecimal arithmetic here (sum, mul, minus, div, sqr, abs,
   * the rounding and calendar_* functions) uses the executor's one precision setting.
   */
  private static final MathContext MC = ExprExecutorUtil.MATH_CONTEXT;

  /**
   * Divisors that turn a millisecond count into calendar units; calendar_seconds(90000) gives
   * 90000 / 1000 = 90.
   */
  private static final BigDecimal MILLIS_IN_SECOND = new BigDecimal(1000);
  private static final BigDecimal MILLIS_IN_MINUTE = new BigDecimal(60 * 1000);
  private static final BigDecimal MILLIS_IN_HOUR = new BigDecimal(3600 * 1000);
  /**
   * 86400 * 1000 = 86,400,000 still fits in an int, so the product does not overflow before it
   * becomes a BigDecimal; calendar_days(172800000) yields 2.
   */
  private static final BigDecimal MILLIS_IN_DAY = new BigDecimal(86400 * 1000);

  /**
   * Each function's canonical name is appended to this prefix to form the documentation link
   * stored in its info bean.
   */
  private static final String DOCUMENTATION_BASE_URL = "http://docs.example/structure/help/expr-documentation?function=";

  /**
   * Logical, comparison and arithmetic functions whose info beans get the hidden flag set to true;
   * every other name gets false.
   */
  private static final Set<String> HIDDEN = ImmutableSet.of("or", "and", "not", "eq", "ne", "lt", "le", "gt", "ge",
    "sum", "mul", "minus", "div");

  /**
   * Canonical name to implementation; the keys are the only names that have an implementation or
   * an info bean.
   */
  private final Map<String, ExprFunction> myFunctions;
  /**
   * Alias to canonical name, holding both the hand-written aliases and the derived underscore-free
   * spellings; each value must be a key of myFunctions, as the constructor's asserts check.
   */
  private final Map<String, String> myAliases;
  /**
   * Canonical name to info bean, one entry per key of myFunctions.
   */
  private final Map<String, ExprFunctionInfo> myFunctionInfos;

  /**
   * Builds the three tables in a fixed order: functions first, because both the alias derivation
   * and the info map read myFunctions' key set. Date functions work on LocalDateTime: weekday
   * counts Monday as 1 and Sunday as 7, weeknum is the ISO week of the week-based year, and
   * end_of_month uses the month's real length, so a date in February 2024 moves to the 29th.
   */
  public DefaultFunctionsProvider(UserManager userManager, FieldManager fieldManager, CustomFieldManager customFieldManager,
    EmailFormatter emailFormatter, CustomFieldResolver customFieldResolver, ConstantsManager constantsManager,
    IssueManager issueManager, ProjectComponentManager projectComponentManager, VersionManager versionManager,
    ProjectManager projectManager, OptionsManager optionsManager, IssueLinkTypeManager issueLinkTypeManager,
    UserDisplayNameSearcher userDisplayNameSearcher)
  {
    // Guava's builder throws at build() if a key is added twice, so each canonical name may appear
    // only once. Entries like div, text and __delay are cast to ExprFunction so the lambda gets
    // that target type. round uses HALF_UP, so 2.5 becomes 3 and -2.5 becomes -3. mod needs whole
    // operands: longValueExact throws ArithmeticException on a fraction or a value outside long
    // range, and Java's % takes the dividend's sign, so mod(7, 3) is 1 and mod(-7, 3) is -1. log
    // with no base uses log10; with a base it computes ln(v) / ln(b), so log(8, 2) is 3 up to
    // double rounding.
    myFunctions = ImmutableMap.<String, ExprFunction>builder()
      .put("or", new FirstMatchFunction(ExprValue::isTruthy))
      .put("and", new FirstMatchFunction(ExprValue::isFalsy))
      .put("not", new UnaryLogicalFunction(ExprValue::isFalsy))

      .put("eq", new EqualityComparisonFunction(true))
      .put("ne", new EqualityComparisonFunction(false))
      .put("lt", new ComparisonFunction(false, (a, b) -> a.compareTo(b) < 0))
      .put("le", new ComparisonFunction(true, (a, b) -> a.compareTo(b) <= 0))
      .put("gt", new ComparisonFunction(false, (a, b) -> a.compareTo(b) > 0))
      .put("ge", new ComparisonFunction(true, (a, b) -> a.compareTo(b) >= 0))

      .put("sum", NumberVarargsFunction.reducing(null, (a, b) -> a.add(b, MC)))
      .put("mul", NumberVarargsFunction.reducing(BigDecimal.ZERO, (a, b) -> a.multiply(b, MC)))
      .put("minus", new AntiCommutativeNumberFunction(BigDecimal.ZERO, (a, b) -> a.subtract(b, MC)))
      .put("div", (ExprFunction) args -> {
        // The argument count is checked before either operand is read.
        args.require(2);
        // Each operand falls back to zero when getNumberWithDefault has no number for it; the
        // quotient is rounded to MC's precision.
        return ExprValue.of(args.getNumberWithDefault(0, BigDecimal.ZERO).divide(
            args.getNumberWithDefault(1, BigDecimal.ZERO), MC));
      })

      .put("round", new RoundingFunction(MC, RoundingMode.HALF_UP))
      .put("ceiling", new RoundingFunction(MC, RoundingMode.CEILING))
      .put("floor", new RoundingFunction(MC, RoundingMode.FLOOR))
      .put("max", NumberVarargsFunction.reducing(null, BigDecimal::max))
      .put("min", NumberVarargsFunction.reducing(null, BigDecimal::min))
      .put("sqr", new UnaryNumberFunction(v -> ExprValue.of(v.pow(2, MC))))
      .put("sqrt", new UnaryNumberFunction(v -> ExprValue.of(Math.sqrt(v.doubleValue()))))
      .put("pow", new NumberBinaryFunction((v, p) -> ExprValue.of(Math.pow(v.doubleValue(), p.doubleValue()))))
      .put("abs", new UnaryNumberFunction(v -> ExprValue.of(v.abs(MC))))
      .put("sign", new UnaryNumberFunction(v -> ExprValue.of((long) v.signum())))
      .put("mod", new NumberBinaryFunction((p, q) -> ExprValue.of(p.longValueExact() % q.longValueExact())))
      .put("exp", new UnaryNumberFunction(v -> ExprValue.of(Math.exp(v.doubleValue()))))
      .put("log10", new UnaryNumberFunction(v -> ExprValue.of(Math.log10(v.doubleValue()))))
      .put("ln", new UnaryNumberFunction(v -> ExprValue.of(Math.log(v.doubleValue()))))
      .put("log", new LogFunction((value, base) ->
        value == null
          ? SpecialExprValue.UNDEFINED
          : base == null
            ? ExprValue.of(Math.log10(value.doubleValue()))
            : ExprValue.of(Math.log(value.doubleValue()) / Math.log(base.doubleValue()))))

      .put("concat", new ConcatFunction())
      .put("match", new StringBinaryFunction(ExprFunctionArguments::getStringRepresentation,
        (string, pattern) -> ExprValue.of(ExprExecutorUtil.match(pattern, string))))
      .put("replace", new ReplaceFunction())
      .put("replace_at", new ReplaceAtFunction())
      .put("search", new SearchFunction())
      .put("len", new SimpleStringFunction(value -> ExprValue.of((long) value.length())))
      .put("substring", new SubstringFunction())
      .put("left", new StringIntBinaryFunction(StringUtils::left, 1))
      .put("right", new StringIntBinaryFunction(StringUtils::right, 1))
      .put("mid", new MidFunction())
      .put("repeat", new StringIntBinaryFunction(StringUtils::repeat, null))
      .put("exact", new StringBinaryFunction((a, n) -> a.getStringRepresentationWithDefault(n, ""),
        (s1, s2) -> ExprValue.of(s1.equals(s2))))
      .put("lower", ExprFunction.withDependency(ExprNuance.Dependency.USER_LOCALE,
        new UnaryTextFunction(v -> ExprValue.of(v.toLowerCase(getUserLocale())))))
      .put("upper", ExprFunction.withDependency(ExprNuance.Dependency.USER_LOCALE,
        new UnaryTextFunction(v -> ExprValue.of(v.toUpperCase(getUserLocale())))))
      .put("trim", new UnaryTextFunction(value -> ExprValue.of(value.trim())))
      .put("url_encode", new UnaryTextFunction(v -> ExprValue.of(StructureUtil.encodeURIComponent(v))))
      .put("url_decode", new UnaryTextFunction(v -> ExprValue.of(StructureUtil.decodeURL(v))))
      .put("split", new SplitFunction())


      .put("now", new NowFunction())
      .put("today", new TodayFunction())
      .put("date", new ParseDateTimeFunction(false))
      .put("datetime", new ParseDateTimeFunction(true))
      .put("make_date", new DateTimeCreationFunction(3, v -> LocalDateTime.of(v[0], v[1], v[2], 0, 0)))
      .put("make_datetime", new DateTimeCreationFunction(6, v -> LocalDateTime.of(v[0], v[1], v[2], v[3], v[4], v[5])))
      .put("year", new DateTimeElementFunction(LocalDateTime::getYear))
      .put("month", new DateTimeElementFunction(LocalDateTime::getMonthValue))
      .put("day", new DateTimeElementFunction(LocalDateTime::getDayOfMonth))
      .put("hour", new DateTimeElementFunction(LocalDateTime::getHour))
      .put("minute", new DateTimeElementFunction(LocalDateTime::getMinute))
      .put("second", new DateTimeElementFunction(LocalDateTime::getSecond))
      .put("weekday", new DateTimeElementFunction(v -> v.getDayOfWeek().getValue()))
      .put("weeknum", new DateTimeElementFunction(v -> v.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)))
      .put("truncate_time", new DateTimeConversionFunction(t -> t.truncatedTo(ChronoUnit.DAYS)))
      .put("truncate_to_hours", new DateTimeConversionFunction(t -> t.truncatedTo(ChronoUnit.HOURS)))
      .put("truncate_to_minutes", new DateTimeConversionFunction(t -> t.truncatedTo(ChronoUnit.MINUTES)))
      .put("truncate_to_seconds", new DateTimeConversionFunction(t -> t.truncatedTo(ChronoUnit.SECONDS)))
      .put("start_of_month", new DateTimeConversionFunction(t -> t.withDayOfMonth(1)))
      .put("end_of_month", new DateTimeConversionFunction(t -> t.withDayOfMonth(t.toLocalDate().lengthOfMonth())))
      .put("date_set", new UpdateDateTimeFunction.Set())
      .put("date_add", new UpdateDateTimeFunction.Add())
      .put("date_subtract", new UpdateDateTimeFunction.Subtract())
      .put("hours_between", new BinaryDateTimeFunction((t1, t2) -> ExprValue.of(t1.until(t2, ChronoUnit.HOURS))))
      .put("days_between", new BinaryDateTimeFunction((t1, t2) -> ExprValue.of(t1.until(t2, ChronoUnit.DAYS))))
      .put("months_between", new BinaryDateTimeFunction((t1, t2) -> ExprValue.of(t1.until(t2, ChronoUnit.MONTHS))))
      .put("years_between", new BinaryDateTimeFunction((t1, t2) -> ExprValue.of(t1.until(t2, ChronoUnit.YEARS))))
      .put("parse_datetime", new AdvancedDateTimeFunction.Parse())
      .put("format_datetime", new AdvancedDateTimeFunction.Format())

      .put("calendar_seconds", new UnaryNumberFunction(v -> ExprValue.of(v.divide(MILLIS_IN_SECOND, MC))))
      .put("calendar_minutes", new UnaryNumberFunction(v -> ExprValue.of(v.divide(MILLIS_IN_MINUTE, MC))))
      .put("calendar_hours", new UnaryNumberFunction(v -> ExprValue.of(v.divide(MILLIS_IN_HOUR, MC))))
      .put("calendar_days", new UnaryNumberFunction(v -> ExprValue.of(v.divide(MILLIS_IN_DAY, MC))))
      .put("jira_days", new JiraDurationFunction.Days())
      .put("jira_weeks", new JiraDurationFunction.Weeks())
      .put("duration", new ParseDurationFunction(false))
      .put("jira_duration", new ParseDurationFunction(true))
      .put("format_duration", new UnaryNumberFunction(v -> ExprValue.of(FormatHelper
        .formatDurationAsCalendarTime(v.longValue()))))
      .put("calendar_duration", new CalendarDurationFunction())

      .put("user_name", new UserFunction(userManager, user -> ExprValue.of(user.getUsername())))
      .put("user_display_name", new UserFunction(userManager, user -> ExprValue.of(user.getDisplayName())))
      .put("user_email", new UserFunction(
          userManager, user -> ExprValue.of(emailFormatter.formatEmail(user, StructureAuth.getUser())),
          ExprNuance.Dependency.USER))
      .put("user_is_active", new UserFunction(userManager, user -> ExprValue.of(user.isActive())))
      .put("me", ExprFunction.withArgumentCount(0, ExprFunction.withDependency(ExprNuance.Dependency.USER, args -> {
        // The current user is read at call time, which is why this function declares the USER
        // dependency and takes no arguments.
        ApplicationUser user = StructureAuth.getUser();
        // With no logged-in user the result is UNDEFINED rather than an error; otherwise the user
        // becomes an item identity.
        return user == null ? SpecialExprValue.UNDEFINED : ExprValue.of(CoreIdentities.user(user));
      })))
      .put("historical_value", new HistoricalValueFunction(fieldManager, customFieldManager, customFieldResolver))
      .put("user", ResolveFunction.user(userManager, userDisplayNameSearcher))
      .put("issue", new ResolveFunction<>(issueManager::getIssueObject, CoreIdentities::issue, CoreIdentities::isIssue))
      .put("component", new ResolveFunction<>(
          projectComponentManager::findAll, ProjectComponent::getName, CoreIdentities::component, CoreIdentities::isComponent))
      .put("version", new ResolveFunction<>(versionManager::getAllVersions, Version::getName, CoreIdentities::version, CoreIdentities::isVersion))
      .put("project", new ResolveFunction<>(projectManager::getProjects, Project::getName, CoreIdentities::project, CoreIdentities::isProject))
      .put("option", new ResolveFunction<>(optionsManager::getAllOptions, Option::getValue, CoreIdentities::option, CoreIdentities::isOption))
      .put("issue_link_type", new ResolveFunction<>(
          issueLinkTypeManager::getIssueLinkTypes, IssueLinkType::getName, CoreIdentities::issueLinkType, CoreIdentities::isIssueLinkType))
      .put("status", ResolveFunction.issueConstant(constantsManager, "com.almworks.jira.structure:type-status"))
      .put("priority", ResolveFunction.issueConstant(constantsManager, "com.almworks.jira.structure:type-priority"))
      .put("resolution", ResolveFunction.issueConstant(constantsManager, "com.almworks.jira.structure:type-resolution"))
      .put("issue_type", ResolveFunction.issueConstant(constantsManager, "com.almworks.jira.structure:type-issuetype"))

      .put("array", new ArrayFunction())
      .put("map", new MapFunction())
      .put("filter", new FilterFunction())
      .put("flatten", new UnaryStreamFunction((s, a) -> s.flatMap(e -> e.toArrayValue().stream())))
      .put("recursive_flatten", new UnaryStreamFunction((s, a) -> s.flatMap(ExprValue::recursiveFlattenAndCompact)))
      .put("unique", new UnaryStreamFunction((s, a) -> s.distinct()))
      .put("reverse", new ReverseFunction())
      .put("compact", new UnaryStreamFunction((s, a) -> s.filter(e -> !e.isUndefined())))
      .put("sort", new UnaryStreamFunction((s, a) -> s.sorted(Comparator.comparing(a::getOrderInternal))))
      .put("sort_by", new SortByFunction())
      .put("without", new BinaryStreamFunction((s, a) -> {
        // target is argument 0 of the arguments given to this lambda, read once before the stream
        // is filtered.
        ExprValue target = a.get(0);
        // One comparer is built per call and reused for every element.
        ExprEqualityComparer comparer = new ExprEqualityComparer(a);
        // Keeps only elements the comparer finds unequal to target, so every matching occurrence
        // is dropped, not just the first.
        return s.filter(e -> !comparer.compareTwo(e, target));
      }))
      .put("reduce", new ReduceFunction())
      .put("group", new GroupByFunction())
      .put("join", new JoinFunction())
      .put("access", new DereferenceFunction())
      .put("average", new NumberVarargsFunction(null, stream -> {
        // Averages in double, not BigDecimal, so the result has double precision; numbers 1 and 2
        // give 1.5.
        OptionalDouble average = stream.mapToDouble(BigDecimal::doubleValue).average();
        // With no numbers the OptionalDouble is empty and the result is undefined rather than zero
        // or NaN.
        return average.isPresent() ? ExprValue.of(average.getAsDouble()) : ExprValue.undefined();
      }))
      .put("subarray", new SubarrayFunction())
      .put("percentile", new PercentileBasedFunction.Percentile())
      .put("quartile", new PercentileBasedFunction.Quartile())
      .put("median", new PercentileBasedFunction.Median())
      .put("stdev", StandardDeviationFunction.sampleBased())
      .put("stdevp", StandardDeviationFunction.entirePopulationBased())
      .put("get", new GetFunction())
      .put("first", new UnaryTerminalFunction.First())
      .put("last", new UnaryTerminalFunction.Last())
      .put("size", new UnaryTerminalFunction.Size())
      .put("is_empty", new UnaryTerminalFunction.IsEmpty())
      .put("index_of", IndexOfFunction.findFirst())
      .put("last_index_of", IndexOfFunction.findLast())
      .put("contains", new ContainsFunction())
      .put("contains_any", new ContainsAnyFunction())
      .put("contains_all", new ContainsAllFunction())
      .put("any", new BooleanTerminalFunction(Stream::anyMatch))
      .put("all", new BooleanTerminalFunction(Stream::allMatch))
      .put("none", new BooleanTerminalFunction(Stream::noneMatch))
      .put("indexes", new IndexesFunction())
      .put("merge_arrays", new MergeArraysFunction())
      .put("umax", UMinMaxFunction.max())
      .put("umin", UMinMaxFunction.min())
      .put("umax_by", UMinMaxByFunction.max())
      .put("umin_by", UMinMaxByFunction.min())
      .put("sequence", new SequenceFunction())

      .put("if", new IfFunction())
      .put("case", new CaseFunction())
      .put("choose", new ChooseFunction())
      .put("number", new NumberConversionFunction())
      .put("text", (ExprFunction) args -> {
        // The argument count is checked before the conversion.
        args.require(1);
        // Any value is turned into its string form through getStringRepresentation, so text works
        // on numbers, dates and arrays alike.
        return ExprValue.of(args.getStringRepresentation(0));
      })

      .put("ifdefined", new IfDefinedFunction())
      .put("isdefined", new UnaryLogicalFunction(e -> !(e instanceof SpecialExprValue)))
      .put("iferr", new IfErrFunction())
      .put("iserr", new IsErrFunction())
      .put("isarray", new UnaryLogicalFunction(e -> e instanceof ArrayExprValue))
      .put("default", ExprFunction.withArgumentCount(2, args -> args.get(0) instanceof SpecialExprValue ? args.get(1) : args.get(0)))
      .put("is_number", new IsNumberFunction())
      .put("__delay", (ExprFunction) args -> {
        // Sleeps on the evaluating thread; nothing else happens here, so the result is always
        // UNDEFINED.
        try {
          // The delay is clamped to 0..30000 ms and defaults to 10: an argument of 50000 sleeps
          // 30000 ms, and -5 does not sleep at all.
          Thread.sleep(Math.max(0, Math.min(30 * 1000, args.getIntWithDefault(0, 10))));
        } catch (InterruptedException e) {
          // Restores the interrupt flag that sleep cleared, so code further up can still see the
          // interruption; the function then returns normally.
          Thread.currentThread().interrupt();
        }
        return SpecialExprValue.UNDEFINED;
      })
      .build();

    // Hand-written aliases map a spelling to a canonical name; addUnderscoreless then adds the
    // underscore-free forms. Guava's builder rejects a duplicate alias at build(), so each may be
    // listed only once.
    myAliases = addUnderscoreless(myFunctions.keySet(), ImmutableMap.<String, String>builder()
      .put("rept", "repeat")
      .put("ceil", "ceiling")
      .put("iferror", "iferr")
      .put("iserror", "iserr")
      .put("if_error", "iferr")
      .put("is_error", "iserr")
      .put("if_defined", "ifdefined")
      .put("is_defined", "isdefined")
      .put("is_array", "isarray")
      .put("defined", "isdefined")
      .put("lowercase", "lower")
      .put("uppercase", "upper")
      .put("string", "text")
      .put("datevalue", "date")
      .put("datetimevalue", "datetime")
      .put("truncate_to_days", "truncate_time")
      .put("datetime_set", "date_set")
      .put("datetime_add", "date_add")
      .put("datetime_subtract", "date_subtract")
      .put("date_time_set", "date_set")
      .put("date_time_add", "date_add")
      .put("date_time_subtract", "date_subtract")
      .put("jira_hours", "calendar_hours")
      .put("jira_minutes", "calendar_minutes")
      .put("jira_seconds", "calendar_seconds")
      .put("date_time", "datetime")
      .put("make_date_time", "make_datetime")
      .put("parse_date_time", "parse_datetime")
      .put("format_date_time", "format_datetime")
      .put("avg", "average")
      .put("distinct", "unique")
      .build());

    // only canonical names get infos; getFunctionInfo() resolves aliases first
    myFunctionInfos = myFunctions.keySet().stream()
      .collect(Collectors.toMap(n -> n, name -> new ExprFunctionInfoBean(
        name, "s.expr.fun.desc.+" + name, DOCUMENTATION_BASE_URL + name, HIDDEN.contains(name))));

    // Asserts run only with -ea; this one checks that each function key is already in the form
    // ExprExecutorUtil.canonicalName produces, since lookups compare names exactly.
    myFunctions.keySet().forEach(name -> {
      assert name.equals(ExprExecutorUtil.canonicalName(name)) : name;
    });
    // Each alias key must itself be canonical, and each alias must point straight at a function,
    // never at another alias, because getFunction resolves only one step.
    myAliases.entrySet().forEach(e -> {
      assert e.getKey().equals(ExprExecutorUtil.canonicalName(e.getKey())) : e.getKey();
      assert myFunctions.containsKey(e.getValue()) : e.getValue();
    });
  }

  /**
   * Returns the given aliases plus, for every function name and alias that contains underscores,
   * the same name with them removed, mapped to the canonical target. A removed-underscore form is
   * skipped if it already names a function or alias, or was derived earlier.
   */
  private static Map<String, String> addUnderscoreless(Set<String> functions, Map<String, String> aliases) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    // Hand-written aliases go in first and always survive, because their keys are seeded into
    // knownNames below.
    builder.putAll(aliases);

    // Every name already taken; Set.add returning false is what blocks a second entry with the
    // same key, which would make build() throw.
    Set<String> knownNames = new HashSet<>(200);
    knownNames.addAll(functions);
    knownNames.addAll(aliases.keySet());

    // Function names are walked before alias keys, so a spelling derived from a function wins over
    // the same spelling derived from an alias.
    Stream.concat(functions.stream(), aliases.keySet().stream()).forEach(key -> {
      // "replace_at" becomes "replaceat"; "date_time_set" becomes "datetimeset".
      String u = key.replace("_", "");
      // A name without underscores is skipped, and so is a derived spelling already known:
      // "is_array" gives "isarray", which is a function, and "date_time_set" gives "datetimeset",
      // already taken by the earlier "datetime_set".
      if (!u.equals(key) && knownNames.add(u)) {
        // For an alias the derived spelling points to the alias's target, not the alias, so
        // "if_defined" gives "ifdefined" mapping to "ifdefined", keeping every alias one step from
        // a function.
        String n = aliases.get(key);
        if (n == null)
          n = key;
        builder.put(u, n);
      }
    });

    return builder.build();
  }

  /**
   * Resolves an alias one step, then looks up the implementation; the name is not canonicalized
   * here, so it must already be in canonical form.
   */
  @Override
  public ExprFunction getFunction(String name) {
    String unaliased = myAliases.get(name);
    if (unaliased != null)
      name = unaliased;
    // Guava's ImmutableMap returns null for an unknown name, so callers must handle a missing
    // function.
    return myFunctions.get(name);
  }

  /**
   * Same alias resolution as getFunction, so an alias gets the info bean of the function it names.
   */
  @Override
  @Nullable
  public ExprFunctionInfo getFunctionInfo(String name) {
    String unaliased = myAliases.get(name);
    if (unaliased != null)
      name = unaliased;
    // Returns null for an unknown name.
    return myFunctionInfos.get(name);
  }

  /**
   * Lists one info per canonical function, hidden ones included; aliases are not listed.
   */
  @Override
  @NotNull
  public List<ExprFunctionInfo> getAvailableFunctions() {
    // A fresh list on each call, so the caller may change it without touching the provider; order
    // is whatever the collected map yields, not registration order.
    return new ArrayList<>(myFunctionInfos.values());
  }

  /**
   * Applies the function only to a non-null value and passes null through: nn(null, f) is null,
   * and f is never called.
   */
  private static <I, O> O nn(I value, Function<I, O> function) {
    return value == null ? null : function.apply(value);
  }

  private static Locale getUserLocale() {
    // Read at call time from the Jira authentication context, so lower and upper follow the locale
    // of whoever evaluates the expression; that is why both are wrapped with the USER_LOCALE
    // dependency.
    return JiraComponents.getJiraAuthenticationContext().getLocale();
  }
}
