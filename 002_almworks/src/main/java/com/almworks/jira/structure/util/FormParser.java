package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.functions.FunctionE;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the values of a configuration form into parameters, checking each and reporting problems
 * per form field; error texts are under {@code prefix + field + ".no-value"} and
 * {@code ".illegal-value"}.
 */
public class FormParser {
  private static final Logger logger = LoggerFactory.getLogger(FormParser.class);

  @NotNull
  private final Map<String, Object> myForm;
  @NotNull
  private final Map<String, Object> myParameters;
  @NotNull
  private final String myPrefix;
  @NotNull
  private final ErrorCollection myErrors;
  @NotNull
  private final I18nHelper myI18n;

  public FormParser(@NotNull Map<String, Object> form, @NotNull Map<String, Object> parameters, @NotNull String prefix,
    @NotNull ErrorCollection errors, @NotNull I18nHelper i18n)
  {
    myForm = form;
    myParameters = parameters;
    myPrefix = prefix;
    myErrors = errors;
    myI18n = i18n;
  }

  /**
   * Stores the form value as it was entered.
   *
   * @see #parse(String, String, FunctionE, String, Predicate, boolean)
   */
  public <T> void parse(String formParam, String param, @Nullable FunctionE<String, T, Exception> parser,
    @Nullable String empty, @Nullable Predicate<T> isIllegal)
  {
    parse(formParam, param, parser, empty, isIllegal, false);
  }

  /**
   * An input that is null, empty or equal to {@code empty} is reported as missing and not stored.
   * Otherwise the parser (if any) checks it: a null result or one that {@code isIllegal} accepts is
   * reported as illegal, but still stored; a thrown exception is reported and nothing is stored.
   *
   * @param storeParsed store the parsed value (as a map of its properties) instead of the text
   */
  public <T> void parse(String formParam, String param, @Nullable FunctionE<String, T, Exception> parser,
    @Nullable String empty, @Nullable Predicate<T> isIllegal, boolean storeParsed)
  {
    String value = StructureUtil.getSingleParameter(myForm, formParam);
    // Input equal to the given sentinel text counts as missing, the same as blank input.
    if (value == null || value.isEmpty() || empty != null && empty.equals(value)) {
      myErrors.addError(formParam, myI18n.getText(myPrefix + formParam + "+.no-value", formParam));
      return;
    }
    if (parser == null) {
      // Without a parser the text is stored unchecked.
      myParameters.put(param, value);
      return;
    }
    try {
      T parsed = parser.apply(value);
      // An illegal value is reported, yet stored below, so the parameters may hold a value that
      // also has an error.
      if (parsed == null || isIllegal != null && isIllegal.test(parsed))
        myErrors.addError(formParam, myI18n.getText(myPrefix + formParam + "+.illegal-value", value, formParam));
      // A null parse result is stored as the raw text, even when storeParsed is set.
      myParameters.put(param, storeParsed && parsed != null ? StructureUtil.toMap(parsed) : value);
    } catch (Exception ex) {
      logger.warn("Cannot parse " + formParam, ex);
      // After an exception nothing is put under param, so an earlier value there stays.
      myErrors.addError(formParam, myI18n.getText(myPrefix + formParam + "+.illegal-value", value, formParam));
    }
  }
}
