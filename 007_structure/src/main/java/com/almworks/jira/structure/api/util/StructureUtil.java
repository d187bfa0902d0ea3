package com.almworks.jira.structure.api.util;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.item.ImmutableItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl;
import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.almworks.jira.structure.api.row.StructureRow;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Utility methods used throughout the Structure plug-in and its extensions: request parameters,
 * null-safe conversions, JSON, users, i18n texts and debug strings.
 */
public class StructureUtil {
  /**
   * Gives null for null or unparsable text rather than throwing.
   */
  public static final La<String, Long> STRING_LONG = new La<String, Long>() {
    public Long la(String argument) {
      return lvn(argument);
    }
  };

  /**
   * These mappers are shared by every caller, so the returned instances must not be reconfigured;
   * their settings are fixed once in the static block below.
   */
  private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper();
  private static final ObjectMapper UNKNOWN_PROPERTIES_MAPPER = new ObjectMapper();
  private static final ObjectMapper DEBUG_MAPPER = new ObjectMapper();
  static {
    UNKNOWN_PROPERTIES_MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    DEBUG_MAPPER.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
    DEBUG_MAPPER.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
  }
  private static final SecureRandom RANDOM = new SecureRandom();

  // ---------------- null-safe values

  @NotNull
  public static String nn(@Nullable String s) {
    return s == null ? "" : s;
  }

  @NotNull
  public static <T> T nn(@Nullable T value, @NotNull T defaultValue) {
    return value == null ? defaultValue : value;
  }

  /**
   * Unlike nn, the default may be null.
   */
  public static <T> T nnv(@Nullable T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static long nnl(@Nullable Long value) {
    return value == null ? 0L : value;
  }

  public static int nni(@Nullable Integer value) {
    return value == null ? 0 : value;
  }

  /** Parses a long, giving the default for null or malformed text. */
  public static long lv(@Nullable String s, long defaultValue) {
    Long v = lvn(s);
    return v == null ? defaultValue : v;
  }

  @Nullable
  public static Long lvn(@Nullable String s) {
    if (s == null) return null;
    try {
      // Surrounding whitespace is allowed (" 12 " gives 12); fractions and values beyond the long
      // range give null.
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public static int iv(@Nullable String s, int defaultValue) {
    Integer v = ivn(s);
    return v == null ? defaultValue : v;
  }

  @Nullable
  public static Integer ivn(@Nullable String s) {
    if (s == null) return null;
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Returns the string if it has other characters than whitespace, else throws. */
  @NotNull
  public static String nonBlank(@Nullable String s) {
    if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException("blank string");
    // The string is returned untrimmed.
    return s;
  }

  // ---------------- parameters

  /**
   * Reads a single value from a parameter map where a value may be a string, an array or a collection
   * (as in form parameters and JSON objects). Gives the first element of an array or collection.
   */
  @Nullable
  public static String getSingleParameter(@Nullable Map<?, ?> parameters, @Nullable String name) {
    if (parameters == null || name == null) return null;
    return getSingleString(parameters.get(name));
  }

  @Nullable
  public static String getSingleString(@Nullable Object value) {
    if (value == null) return null;
    if (value instanceof Object[]) {
      Object[] array = (Object[]) value;
      // Nested arrays and collections are unwrapped to their first element, recursively.
      return array.length == 0 ? null : getSingleString(array[0]);
    }
    if (value instanceof Collection) {
      Collection<?> c = (Collection<?>) value;
      return c.isEmpty() ? null : getSingleString(c.iterator().next());
    }
    // Any other value, a number for example, becomes its text.
    return String.valueOf(value);
  }

  public static boolean getSingleParameterBoolean(@Nullable Map<String, ?> parameters, @Nullable String name) {
    Object value = parameters == null || name == null ? null : parameters.get(name);
    if (value instanceof Boolean) return (Boolean) value;
    String s = getSingleString(value);
    // Accepts "true", "on" (as sent by HTML checkboxes) and "yes" in any case; anything else is
    // false.
    return s != null && ("true".equalsIgnoreCase(s.trim()) || "on".equalsIgnoreCase(s.trim()) || "yes".equalsIgnoreCase(s.trim()));
  }

  @Nullable
  public static Long getSingleParameterLong(@Nullable Map<String, ?> parameters, @Nullable String name) {
    Object value = parameters == null || name == null ? null : parameters.get(name);
    if (value instanceof Number) return ((Number) value).longValue();
    return lvn(getSingleString(value));
  }

  @Nullable
  public static Integer getSingleParameterInteger(@Nullable Map<String, ?> parameters, @Nullable String name) {
    Object value = parameters == null || name == null ? null : parameters.get(name);
    // Narrowing conversion: a long beyond the int range wraps.
    if (value instanceof Number) return ((Number) value).intValue();
    return ivn(getSingleString(value));
  }

  /** All values of a parameter as strings; empty if there are none. */
  @NotNull
  public static List<String> getMultiParameter(@Nullable Map<String, ?> parameters, @Nullable String name) {
    Object value = parameters == null || name == null ? null : parameters.get(name);
    return getStringList(value);
  }

  @NotNull
  public static List<Long> getMultiParameterLong(@Nullable Map<String, ?> parameters, @Nullable String name) {
    List<Long> r = new ArrayList<>();
    Object value = parameters == null || name == null ? null : parameters.get(name);
    if (value instanceof Number) {
      r.add(((Number) value).longValue());
      return r;
    }
    // Arrays and collections are read element by element; anything else is parsed as one text
    // value.
    Iterable<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : value instanceof Collection ? (Collection<?>) value : null;
    if (values == null) {
      Long v = lvn(getSingleString(value));
      if (v != null) r.add(v);
      return r;
    }
    for (Object o : values) {
      // Elements that cannot be parsed are skipped silently: ["1", "x", 2] gives [1, 2].
      Long v = o instanceof Number ? Long.valueOf(((Number) o).longValue()) : lvn(getSingleString(o));
      if (v != null) r.add(v);
    }
    return r;
  }

  /** Splits a single parameter by commas and converts each non-empty part; parts that fail to convert are skipped. */
  @NotNull
  public static <T> List<T> getCommaSeparatedParameter(@Nullable Map<String, ?> parameters, @Nullable String name, @NotNull Function<String, T> converter) {
    List<T> r = new ArrayList<>();
    String s = getSingleParameter(parameters, name);
    if (s == null) return r;
    // Empty parts are skipped, so "1,,2" gives two values. A converter returning null or throwing
    // drops just that part.
    for (String part : s.split(",")) {
      part = part.trim();
      if (part.isEmpty()) continue;
      try {
        T v = converter.apply(part);
        if (v != null) r.add(v);
      } catch (RuntimeException e) {
        // skip malformed part
      }
    }
    return r;
  }

  @NotNull
  public static List<String> getStringList(@Nullable Object value) {
    if (value == null) return new ArrayList<>();
    // A single value becomes a one-element list; null elements are dropped.
    Iterable<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
    List<String> r = new ArrayList<>();
    for (Object o : values) {
      if (o != null) r.add(String.valueOf(o));
    }
    return r;
  }

  public static boolean getBooleanSystemProperty(@NotNull String name, boolean defaultValue) {
    String v = System.getProperty(name);
    // A property set to anything other than "true" (any case) gives false, not the default.
    return v == null ? defaultValue : "true".equalsIgnoreCase(v.trim());
  }

  public static boolean isDevMode() {
    return Boolean.getBoolean("atlassian.dev.mode") || Boolean.getBoolean("jira.dev.mode");
  }

  // ---------------- JSON

  @NotNull
  public static ObjectMapper defaultMapper() {
    return DEFAULT_MAPPER;
  }

  /** A mapper that skips JSON properties unknown to the target class. */
  @NotNull
  public static ObjectMapper withUnknownPropertiesMapper() {
    return UNKNOWN_PROPERTIES_MAPPER;
  }

  /** Null for null (its callers hand it values, so the result is not marked nullable). */
  public static String toJson(@Nullable Object object) {
    return toJson(object, DEFAULT_MAPPER);
  }

  @Nullable
  public static String toJson(@Nullable Object object, @NotNull ObjectMapper mapper) {
    // Null gives null; a serialization failure surfaces as IllegalArgumentException.
    if (object == null) return null;
    try {
      return mapper.writeValueAsString(object);
    } catch (IOException e) {
      throw new IllegalArgumentException("cannot serialize " + object.getClass(), e);
    }
  }

  /** JSON for logs: never throws, gives the exception text instead. */
  @NotNull
  public static String toDebugJson(@Nullable Object object) {
    try {
      // DEBUG_MAPPER indents and does not fail on beans without properties; a null object gives
      // "null".
      return String.valueOf(DEBUG_MAPPER.writeValueAsString(object));
    } catch (IOException | RuntimeException e) {
      return String.valueOf(object) + " (" + e + ")";
    }
  }

  /** Reads a JSON object; null or malformed text gives null. */
  @Nullable
  public static Map<String, Object> fromJson(@Nullable String json) {
    return fromJson(json, mapType(), DEFAULT_MAPPER);
  }

  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull Class<T> valueClass) {
    return fromJson(json, valueClass, DEFAULT_MAPPER);
  }

  /** Reads a JSON object with the given mapper; null or malformed text gives null. */
  @Nullable
  public static Map<String, Object> fromJson(@Nullable String json, @NotNull ObjectMapper mapper) {
    return fromJson(json, mapType(), mapper);
  }

  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull Class<T> valueClass, @NotNull ObjectMapper mapper) {
    // Empty text is treated like null; malformed JSON also gives null, so callers cannot tell
    // absent from malformed.
    if (json == null || json.isEmpty()) return null;
    try {
      return mapper.readValue(json, valueClass);
    } catch (IOException e) {
      return null;
    }
  }

  @Nullable
  public static <T> T fromJson(@Nullable String json, @NotNull TypeReference<T> type, @NotNull ObjectMapper mapper) {
    if (json == null || json.isEmpty()) return null;
    try {
      return mapper.readValue(json, type);
    } catch (IOException e) {
      return null;
    }
  }

  /** Converts a bean to a map through its JSON form. */
  @Nullable
  public static Map<String, Object> toMap(@Nullable Object object) {
    return toMap(object, DEFAULT_MAPPER);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public static Map<String, Object> toMap(@Nullable Object object, @NotNull ObjectMapper mapper) {
    if (object == null) return null;
    try {
      // An object that cannot be converted gives null.
      return mapper.convertValue(object, Map.class);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  @Nullable
  public static <T> T fromMap(@Nullable Map<String, ?> map, @NotNull Class<T> valueClass, @NotNull ObjectMapper mapper) {
    if (map == null) return null;
    try {
      return mapper.convertValue(map, valueClass);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  public static Class<Map<String, Object>> mapType() {
    // The cast goes through Class<?> because Class<Map> cannot be cast to a parameterized Class
    // directly.
    return (Class<Map<String, Object>>) (Class<?>) Map.class;
  }

  @SuppressWarnings("unchecked")
  public static <T> Class<List<T>> listType() {
    return (Class<List<T>>) (Class<?>) List.class;
  }

  /** Builds a map from alternating keys and values. */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <K, V> Map<K, V> mapOf(Object... keysAndValues) {
    // An odd count would leave a key without a value. A repeated key keeps its first position and
    // the last value; the casts are unchecked, so wrong types show only where the values are used.
    if (keysAndValues.length % 2 != 0) throw new IllegalArgumentException("odd number of arguments");
    Map<K, V> r = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      r.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
    }
    return r;
  }

  /** True if every entry of the first map is in the second. */
  public static boolean isSubMap(@Nullable Map<?, ?> sub, @Nullable Map<?, ?> map) {
    if (sub == null || sub.isEmpty()) return true;
    if (map == null) return false;
    for (Map.Entry<?, ?> e : sub.entrySet()) {
      // containsKey tells a missing key from one mapped to null.
      if (!map.containsKey(e.getKey()) || !Objects.equals(e.getValue(), map.get(e.getKey()))) return false;
    }
    return true;
  }

  /** Whether the two lists have no value in common; a null list has none. */
  public static boolean isMutuallyExclusive(@Nullable com.almworks.integers.LongList l1, @Nullable com.almworks.integers.LongList l2) {
    if (l1 == null || l2 == null) return true;
    // Only the smaller list is hashed; the larger one is scanned.
    com.almworks.integers.LongList small = l1.size() <= l2.size() ? l1 : l2;
    com.almworks.integers.LongList large = small == l1 ? l2 : l1;
    com.almworks.integers.LongOpenHashSet values = new com.almworks.integers.LongOpenHashSet();
    values.addAll(small);
    for (int i = 0; i < large.size(); i++) {
      if (values.contains(large.get(i))) return false;
    }
    return true;
  }

  /**
   * The level the rules give the user, starting from {@code pass}: a rule setting a level for a subject that matches the
   * user sets it; a rule applying another structure's rules applies those the resolver gives for it (none without a
   * resolver; structures already on the call stack are skipped).
   */
  @NotNull
  public static com.almworks.jira.structure.api.permissions.PermissionLevel applyPermissions(
    @Nullable List<com.almworks.jira.structure.api.permissions.PermissionRule> rules, @Nullable ApplicationUser user,
    @Nullable List<Long> callStack, @Nullable Function<Long, List<com.almworks.jira.structure.api.permissions.PermissionRule>> resolver,
    @NotNull com.almworks.jira.structure.api.permissions.PermissionLevel pass)
  {
    // No rules leave the incoming level unchanged.
    if (rules == null) return pass;
    for (com.almworks.jira.structure.api.permissions.PermissionRule rule : rules) {
      if (rule instanceof com.almworks.jira.structure.api.permissions.PermissionRule.SetLevel) {
        com.almworks.jira.structure.api.permissions.PermissionRule.SetLevel set = (com.almworks.jira.structure.api.permissions.PermissionRule.SetLevel) rule;
        // Rules apply in order, so the last matching SetLevel wins, also over levels set by
        // structures applied earlier.
        if (set.getSubject() != null && set.getLevel() != null && set.getSubject().matches(user)) pass = set.getLevel();
      } else if (rule instanceof com.almworks.jira.structure.api.permissions.PermissionRule.ApplyStructure && resolver != null) {
        Long id = ((com.almworks.jira.structure.api.permissions.PermissionRule.ApplyStructure) rule).getStructureId();
        // A structure already on the stack is skipped, so A applying B applying A ends.
        if (id == null || callStack != null && callStack.contains(id)) continue;
        // The caller's stack is used as is, so it must be mutable; the id is pushed for the nested
        // call and popped after it.
        List<Long> stack = callStack == null ? new ArrayList<>() : callStack;
        stack.add(id);
        pass = applyPermissions(resolver.apply(id), user, stack, resolver, pass);
        // id is a Long, so this is remove(Object), not removal by index.
        stack.remove(id);
      }
    }
    return pass;
  }

  /** Copies of the rules (each cloned), in order; null gives an empty list. */
  @NotNull
  public static List<com.almworks.jira.structure.api.permissions.PermissionRule> copyPermissions(
    @Nullable List<com.almworks.jira.structure.api.permissions.PermissionRule> permissions)
  {
    List<com.almworks.jira.structure.api.permissions.PermissionRule> r = new ArrayList<>();
    if (permissions != null) {
      for (com.almworks.jira.structure.api.permissions.PermissionRule rule : permissions) {
        if (rule != null) r.add(rule.clone());
      }
    }
    return r;
  }

  public static boolean isMutuallyExclusive(@Nullable com.almworks.integers.LongSet s1, @Nullable com.almworks.integers.LongSet s2) {
    if (s1 == null || s2 == null) return true;
    for (com.almworks.integers.LongIterator it : s1) {
      if (s2.contains(it.value())) return false;
    }
    return true;
  }

  public static <T> boolean isMutuallyExclusive(@Nullable Collection<? extends T> c1, @Nullable Collection<? extends T> c2) {
    if (c1 == null || c2 == null) return true;
    // contains runs on the larger collection, so the cost depends on that collection's type.
    Collection<? extends T> small = c1.size() <= c2.size() ? c1 : c2;
    Collection<? extends T> large = small == c1 ? c2 : c1;
    for (T t : small) {
      if (large.contains(t)) return false;
    }
    return true;
  }

  /** The last element of the list, or 0 if it is null or empty. */
  public static long lastOrZero(@Nullable com.almworks.integers.LongList list) {
    // A last element of 0 gives the same result as an empty list.
    return list == null || list.isEmpty() ? 0L : list.get(list.size() - 1);
  }

  /** Null and empty lists are equal. */
  public static boolean listsEqual(@Nullable com.almworks.integers.LongList a, @Nullable com.almworks.integers.LongList b) {
    if (a == null || a.isEmpty()) return b == null || b.isEmpty();
    if (b == null || a.size() != b.size()) return false;
    for (int i = 0; i < a.size(); i++) {
      // Compared position by position: the same values in another order are unequal.
      if (a.get(i) != b.get(i)) return false;
    }
    return true;
  }

  public static <T> void swap(@NotNull List<T> list, int a, int b) {
    T t = list.get(a);
    list.set(a, list.get(b));
    list.set(b, t);
  }

  /** A supplier that calls the given one once, on first use, and keeps the result. */
  @NotNull
  public static <T> Supplier<T> memoize(@NotNull Supplier<T> supplier) {
    return new Supplier<T>() {
      // Double-checked locking: myValue is written before the volatile myDone, so a reader that
      // sees myDone true also sees the value. A null result is kept too; the supplier is not
      // called again.
      private volatile boolean myDone;
      private T myValue;

      public T get() {
        if (!myDone) {
          synchronized (this) {
            if (!myDone) {
              myValue = supplier.get();
              myDone = true;
            }
          }
        }
        return myValue;
      }
    };
  }

  /** A random non-zero signature that tells apart the data of this run from that of other runs. */
  public static int createRuntimeSignature() {
    int r;
    do {
      r = RANDOM.nextInt();
    } while (r == 0);
    return r;
  }

  // ---------------- URLs

  public static String encodeURL(@Nullable String s) {
    if (s == null) return "";
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every JVM supports UTF-8, so this cannot happen.
      throw new AssertionError(e);
    }
  }

  public static String decodeURL(@Nullable String s) {
    if (s == null) return "";
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      // Malformed escapes such as "%zz" give the input back unchanged.
      return s;
    }
  }

  /** Encodes like JavaScript's encodeURIComponent. */
  public static String encodeURIComponent(@Nullable String s) {
    // URLEncoder writes a space as "+" and escapes !'()~; these replacements undo that. "a b!"
    // becomes "a+b%21", then "a%20b!". A literal "+" is encoded as "%2B", so only spaces are
    // replaced.
    return encodeURL(s).replace("+", "%20").replace("%21", "!").replace("%27", "'")
      .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
  }

  /** The host's base URL without the trailing slash. */
  @NotNull
  public static String getBaseUrl() {
    String url = null;
    try {
      url = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    } catch (RuntimeException e) {
      // host not available
    }
    url = nn(url);
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    return url;
  }

  // ---------------- application properties

  @NotNull
  public static String getLongProperty(@NotNull ApplicationProperties properties, @NotNull String key) {
    return nn(properties.getText(key));
  }

  public static void setLongProperty(@NotNull ApplicationProperties properties, @NotNull String key, @Nullable String value) {
    properties.setText(key, value);
  }

  // ---------------- users

  @Nullable
  public static String getUserKey(@Nullable ApplicationUser user) {
    return user == null ? null : user.getKey();
  }

  @Nullable
  public static ApplicationUser getUserByKey(@Nullable String userKey) {
    if (userKey == null) return null;
    return ComponentAccessor.getUserManager().getUserByKey(userKey);
  }

  @Nullable
  public static ApplicationUser getApplicationUserByName(@Nullable String userName) {
    if (userName == null) return null;
    return ComponentAccessor.getUserManager().getUserByName(userName);
  }

  @Nullable
  public static String getUserName(@Nullable ApplicationUser user) {
    return user == null ? null : user.getName();
  }

  @Nullable
  public static String getUserNameByKey(@Nullable String userKey) {
    return getUserName(getUserByKey(userKey));
  }

  /** The key of the user with this name; the name itself if there is no such user. */
  @Nullable
  public static String migrateUserNameToUserKey(@Nullable String userName) {
    if (userName == null) return null;
    ApplicationUser user = getApplicationUserByName(userName);
    // Falls back to the name, so callers cannot tell a migrated key from an unknown name.
    return user == null ? userName : user.getKey();
  }

  @Nullable
  public static User getUserObject(@Nullable ApplicationUser user) {
    return user == null ? null : user.getDirectoryUser();
  }

  @Nullable
  public static User getUserOldObject(@Nullable ApplicationUser user) {
    return getUserObject(user);
  }

  /** User name for logs. */
  @NotNull
  public static String username(@Nullable ApplicationUser user) {
    return user == null ? "anonymous" : nn(user.getName());
  }

  // ---------------- i18n

  @NotNull
  public static String getTextInCurrentUserLocale(@NotNull String key, Object... arguments) {
    ApplicationUser user = null;
    try {
      JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
      if (context != null) user = context.getLoggedInUser();
    } catch (RuntimeException e) {
      // host not available: default locale
    }
    // A null user here makes getText use the authentication context's helper, or the bare key when
    // there is no host.
    return getText(null, user, key, arguments);
  }

  @NotNull
  public static String getTextInCurrentUserLocale(@NotNull I18nText text) {
    return getTextInCurrentUserLocale(text.getI18nKey(), text.getArguments());
  }

  /**
   * The text for the key in the given locale; if the locale is null, in the user's locale (the current user's
   * locale if the user is null too). If the host cannot give the text, the key is formatted with the arguments.
   */
  @NotNull
  public static String getText(@Nullable Locale locale, @Nullable ApplicationUser user, @NotNull String key, Object... arguments) {
    try {
      I18nHelper i18n;
      if (locale != null) {
        i18n = ComponentAccessor.getI18nHelperFactory().getInstance(locale);
      } else if (user != null) {
        I18nHelper.BeanFactory factory = ComponentAccessor.getI18nHelperFactory();
        JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
        // Only the logged-in user's locale is known here; any other user gets the default locale.
        i18n = factory.getInstance(context != null && user.equals(context.getLoggedInUser()) ? context.getLocale() : getJiraDefaultLocale());
      } else {
        i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
      }
      if (i18n != null) {
        String text = arguments == null || arguments.length == 0 ? i18n.getText(key) : i18n.getText(key, arguments);
        if (text != null) return text;
      }
    } catch (RuntimeException e) {
      // host not available
    }
    if (arguments == null || arguments.length == 0) return key;
    // Fallback text: key "a.b" with arguments 1 and 2 gives "a.b [1, 2]".
    return key + " " + Arrays.asList(arguments);
  }

  @NotNull
  public static Locale getJiraDefaultLocale() {
    try {
      Locale locale = ComponentAccessor.getApplicationProperties().getDefaultLocale();
      if (locale != null) return locale;
    } catch (RuntimeException e) {
      // host not available
    }
    // The JVM default when the host cannot give one.
    return Locale.getDefault();
  }

  // ---------------- debug strings

  @NotNull
  public static String getMessageWithCauseChain(@Nullable Throwable t) {
    StringBuilder b = new StringBuilder();
    // A throwable that is its own cause ends the chain. An exception "a" caused by an IOException
    // without message gives "a: IOException".
    for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
      if (b.length() > 0) b.append(": ");
      b.append(c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName());
    }
    return b.toString();
  }

  /** Logs the exception with its stack trace at debug level, and only its message at warn level. */
  /**
   * A JAXB context of the classes, made with the first class's loader as the thread's context loader (where the
   * JAXB implementation is looked for); null, logged, when none can be made.
   */
  @Nullable
  public static javax.xml.bind.JAXBContext createJAXBContext(@NotNull Class<?>... classes) {
    Thread thread = Thread.currentThread();
    ClassLoader contextLoader = thread.getContextClassLoader();
    try {
      // JAXB looks for its implementation through the context loader; with no classes the current
      // loader stays.
      if (classes.length > 0) thread.setContextClassLoader(classes[0].getClassLoader());
      return javax.xml.bind.JAXBContext.newInstance(classes);
    } catch (javax.xml.bind.JAXBException | RuntimeException e) {
      org.slf4j.LoggerFactory.getLogger(StructureUtil.class).warn("cannot create JAXB context for " + java.util.Arrays.toString(classes), e);
      return null;
    } finally {
      // Restored whether or not creation succeeded, so the thread keeps its loader.
      thread.setContextClassLoader(contextLoader);
    }
  }

  public static void warnExceptionIfDebug(@NotNull Logger log, @Nullable String message, @Nullable Throwable t) {
    String prefix = message == null || message.isEmpty() ? "" : message + ": ";
    // The warning is always logged; the stack trace only when debug is enabled.
    if (log.isDebugEnabled()) {
      log.warn(prefix + t, t);
    } else {
      log.warn(prefix + t);
    }
  }

  @Nullable
  public static String getDebugIssueKey(@Nullable Long issueId) {
    // Non-positive ids are not looked up.
    if (issueId == null || issueId <= 0) return null;
    try {
      IssueManager issueManager = ComponentAccessor.getIssueManager();
      Issue issue = issueManager == null ? null : issueManager.getIssueObject(issueId);
      return issue == null ? null : issue.getKey();
    } catch (RuntimeException e) {
      return null;
    }
  }

  @NotNull
  public static String getDebugIssueString(@Nullable Long issueId) {
    if (issueId == null) return "null";
    return appendDebugIssueString(issueId, getDebugIssueKey(issueId), new StringBuilder()).toString();
  }

  @NotNull
  public static String getDebugIssueString(@Nullable Issue issue) {
    if (issue == null) return "null";
    return appendDebugIssueString(issue.getId(), issue.getKey(), new StringBuilder()).toString();
  }

  @NotNull
  public static StringBuilder appendDebugIssueString(@Nullable Long issueId, @Nullable String issueKey, @NotNull StringBuilder sb) {
    // Gives "KEY-1(10001)" with a key, "issue(10001)" without.
    if (issueKey != null) sb.append(issueKey).append('(').append(issueId).append(')');
    else sb.append("issue(").append(issueId).append(')');
    return sb;
  }

  /**
   * Appends "#id (name)" of the structure; the name is left out when the structure cannot be read.
   */
  @NotNull
  public static StringBuilder appendDebugStructureString(long structureId,
    @Nullable com.almworks.jira.structure.api.structure.StructureManager manager, @NotNull StringBuilder sb)
  {
    sb.append('#').append(structureId);
    if (manager != null) {
      try {
        com.almworks.jira.structure.api.structure.Structure structure = manager.getStructure(structureId, null);
        if (structure != null) sb.append(" (").append(structure.getName()).append(')');
      } catch (Exception ignored) {
        // the name is only for the log
      }
    }
    return sb;
  }

  @NotNull
  public static String getDebugStructureString(long structureId,
    @Nullable com.almworks.jira.structure.api.structure.StructureManager manager)
  {
    return appendDebugStructureString(structureId, manager, new StringBuilder()).toString();
  }

  @NotNull
  public static String issueKeyOrId(@Nullable Issue issue, @Nullable Long issueId) {
    if (issue != null && issue.getKey() != null) return issue.getKey();
    // With no key and a null id this gives "#null".
    return "#" + issueId;
  }

  @NotNull
  public static String debugConstant(@Nullable IssueConstant constant) {
    return constant == null ? "null" : constant.getName() + "(" + constant.getId() + ")";
  }

  @NotNull
  public static String getItemDescription(@Nullable ItemIdentity itemId) {
    if (itemId == null) return "null";
    // Issue items with a long id are shown with their issue key; other items use the simplified
    // identity string.
    if (CoreItemTypes.ISSUE.equals(itemId.getItemType()) && itemId.isLongId()) return getDebugIssueString(itemId.getLongId());
    return itemId.toSimplifiedString();
  }

  @NotNull
  public static String debugAction(@Nullable ActionDescriptor action) {
    return action == null ? "null" : action.getName() + "(" + action.getId() + ")";
  }

  /**
   * The row's displayable text and url, read through the attribute service. When the text is
   * empty, the item identity string is shown instead.
   */
  @NotNull
  public static ItemDisplayable getItemDisplayable(@NotNull StructureRow row, @NotNull StructureAttributeService attributeService) {
    return getItemDisplayable(ImmutableItemForest.of(row), row.getRowId(), row.getItemId(), attributeService);
  }

  @NotNull
  public static ItemDisplayable getItemDisplayable(@NotNull ItemIdentity itemId, @NotNull StructureAttributeService attributeService) {
    ImmutableItemForest forest = new ItemForestBuilderImpl().nextRow(itemId).build();
    // The forest holds just this item, so row 0 is its row.
    return getItemDisplayable(forest, forest.getForest().getRow(0), itemId, attributeService);
  }

  /** Displayable text and url of each given item. */
  @NotNull
  public static Map<ItemIdentity, ItemDisplayable> getItemDisplayable(@NotNull Set<ItemIdentity> itemIds,
    @NotNull StructureAttributeService attributeService)
  {
    Map<ItemIdentity, ItemDisplayable> result = new HashMap<>();
    // One attribute request per item.
    for (ItemIdentity itemId : itemIds)
      result.put(itemId, getItemDisplayable(itemId, attributeService));
    return result;
  }

  @NotNull
  private static ItemDisplayable getItemDisplayable(@NotNull ImmutableItemForest forest, long rowId, @NotNull ItemIdentity itemId,
    @NotNull StructureAttributeService attributeService)
  {
    // Both attributes are loaded in one request.
    RowValues values = attributeService.getAttributeValues(forest, forest.getForest().getRows(),
      Arrays.<AttributeSpec<?>>asList(CoreAttributeSpecs.DISPLAYABLE_TEXT, CoreAttributeSpecs.URL));
    String description = values.get(rowId, CoreAttributeSpecs.DISPLAYABLE_TEXT);
    if (description == null || description.isEmpty()) {
      description = itemId.toString();
    }
    return new ItemDisplayable(description, values.get(rowId, CoreAttributeSpecs.URL));
  }
}
