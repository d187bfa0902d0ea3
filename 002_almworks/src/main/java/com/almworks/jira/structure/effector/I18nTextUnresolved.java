/*
 * Keeps an i18n message whose arguments may contain Jira user keys wrapped as ${userkey}, together
 * with a display-name form of the same arguments. anonymize builds the wrapped form.
 * resolveUserParameter scans one argument and replaces each wrapped key with that user's display
 * name, or with a localized unknown-user text when the resolver finds no user. resolve builds a
 * plain I18nText from the stored wrapped arguments, so names can be worked out again later.
 * prepareUnresolved and toUnresolved compute the readable arguments at once and keep the wrapped
 * ones as well.
 */
package com.almworks.jira.structure.effector;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>This object is an I18n key and list of arguments, that can be resolved into a {@link I18nText} object, if the
 * {@link ItemResolver} is provided. It also contains information about what argument should be resolved as a Jira user.
 * </p>
 */
public class I18nTextUnresolved extends I18nText {

  private static final String ANONYM_PREFIX = "${";
  private static final String ANONYM_POSTFIX = "}";

  /**
   * Arguments with user keys still wrapped as ${userkey}; this is null only after the no-argument
   * constructor, and resolve hands the array to Arrays.stream.
   */
  private final Object[] myArgumentsWithUserKeys;

  public I18nTextUnresolved() {
    myArgumentsWithUserKeys = null;
  }

  /**
   * @param argumentsWithUserKeys argument list where user keys are anonymized as <code>${userkey}</code>,
   *                              while other arguments are left as they are
   */
  public I18nTextUnresolved(@JsonProperty("i18nKey") String i18nKey,
    @JsonProperty("arguments") Object[] arguments,
    @JsonProperty("argumentsWithUserKeys") Object[] argumentsWithUserKeys)
  {
    super(i18nKey, arguments);
    myArgumentsWithUserKeys = argumentsWithUserKeys;
  }

  public Object[] getArgumentsWithUserKeys() {
    return myArgumentsWithUserKeys;
  }

  public I18nText resolve(ItemResolver itemResolver) {
    // Display names come from the resolver at call time, so the result reflects users as the
    // resolver sees them at that moment.
    return new I18nText(getI18nKey(), resolve(itemResolver, myArgumentsWithUserKeys));
  }

  public static String anonymize(String userkey) {
    // For example, the user key "jdoe" becomes "${jdoe}".
    return ANONYM_PREFIX + userkey + ANONYM_POSTFIX;
  }

  public static String anonymize(ApplicationUser value) {
    return anonymize(value.getKey());
  }

  public static I18nTextUnresolved toUnresolved(ItemResolver itemResolver, I18nText text) {
    return prepareUnresolved(itemResolver, text.getI18nKey(), text.getArguments());
  }

  public static I18nTextUnresolved prepareUnresolved(ItemResolver itemResolver, String i18nKey, Object[] argumentsWithUserKeys) {
    // The resolved array becomes the parent's plain arguments and the wrapped array is kept for
    // later resolution.
    return new I18nTextUnresolved(i18nKey, resolve(itemResolver, argumentsWithUserKeys), argumentsWithUserKeys);
  }

  static Object[] resolve(ItemResolver itemResolver, Object[] argumentsWithUserKeys) {
    // Every argument must be a String; with assertions off, a non-String fails the cast with
    // ClassCastException. The output keeps the input's length and order.
    return Arrays.stream(argumentsWithUserKeys).map(o -> {
      assert o instanceof String;
      return resolveUserParameter(itemResolver, (String) o);
    }).toArray();
  }

  public static String resolveUserParameter(ItemResolver itemResolver, String userParameter) {
    return I18nTextUnresolved.resolveParameter(userParameter, s -> {
      String userkey = s;
      // An empty key, as in "${}", skips the user lookup and returns null.
      if (StringUtils.isEmpty(userkey)) {
        return null;
      }
      ApplicationUser myUser = itemResolver.resolveItem(CoreIdentities.user(userkey), ApplicationUser.class);
      return (myUser == null) ?
        StructureUtil.getTextInCurrentUserLocale("s.ext.effect.field.user-unknown") : myUser.getDisplayName();
    });
  }

  private static String resolveParameter(String str, Function<String, String> f) {
    // Copies the text between markers unchanged and replaces each ${key} with f(key). For example,
    // "by ${a} and ${b}" appends "by ", f("a"), " and ", f("b"), and then the empty tail.
    StringBuilder result = new StringBuilder();
    int prevEnd = 0;
    int nextStart = str.indexOf(ANONYM_PREFIX);
    while (nextStart >= 0) {
      result.append(str, prevEnd, nextStart);
      // prevEnd briefly holds the index of the closing brace, which is used to cut out the key,
      // and is moved past the brace at the end of the loop so the next copy starts after the
      // marker.
      prevEnd = str.indexOf(ANONYM_POSTFIX, nextStart);
      String key = str.substring(nextStart + ANONYM_PREFIX.length(), prevEnd);
      result.append(f.apply(key));
      // Searching from nextStart + 1 finds the next marker after the current one.
      nextStart = str.indexOf(ANONYM_PREFIX, nextStart + 1);
      prevEnd += ANONYM_POSTFIX.length();
    }
    // Appends what follows the last marker, or the whole string when there is no marker.
    result.append(str, prevEnd, str.length());
    return result.toString();
  }
}
