package com.almworks.structure.commons.util;

import com.almworks.integers.IntList;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.cluster.ClusterInfo;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods.
 */
public class CommonUtil extends StructureUtil {
  private static final Logger logger = LoggerFactory.getLogger(CommonUtil.class);
  /**
   * Either system property set to "true" enables dev mode; it is read once at class load.
   */
  public static final boolean DEV_MODE = "true".equals(System.getProperty("jira.dev.mode"))
    || "true".equals(System.getProperty("atlassian.dev.mode"));

  public static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * -1 marks "not yet computed"; the cache is racy but harmless since every thread computes the
   * same value.
   */
  private static volatile int ourJiraVersionSignature = -1;
  private static volatile String ourJiraVersion;

  private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(\\.(\\d+))?");

  @NotNull
  public static String systemCfTypeKey(@NotNull String typeId) {
    return SYSTEM_CF_TYPE_PREFIX + typeId;
  }

  public static Throwable getRootCause(Throwable throwable) {
    Throwable cause;
    // Follows the cause chain to the innermost throwable; returns the argument itself when it has
    // no cause.
    while ((cause = throwable.getCause()) != null)
      throwable = cause;
    return throwable;
  }

  @Nullable
  public static String getPluginVersion(@NotNull String pluginKey) {
    PluginAccessor accessor = JiraComponents.getPluginAccessor();
    Plugin plugin = accessor.getPlugin(pluginKey);
    if (plugin != null) {
      PluginInformation pi = plugin.getPluginInformation();
      return pi != null ? pi.getVersion() : null;
    }
    return null;
  }

  /**
   * Examples: "6.6.2-OD-03-003" gives 60602, "6.5" gives 60500, and null or a non-matching string
   * gives 0. Minor and micro above 99 overlap the next position.
   */
  public static int getVersionSignature(@Nullable String version) {
    // this method returns XXYYZZ where XX=major, YY=minor, ZZ=micro; it ignores details and pre/post modifiers
    // like -OD, -BETA, etc.
    // 6.6.2-OD-03-003
    // 6.5
    try {
      if (version == null)
        return 0;
      Matcher m = VERSION_PATTERN.matcher(version);
      if (!m.find())
        return 0;
      int major = Integer.parseInt(m.group(1));
      int minor = Integer.parseInt(m.group(2));
      int result = major * 10000 + minor * 100;
      String micro = m.group(4);
      if (micro != null && micro.length() > 0) {
        try {
          result += Integer.parseInt(micro);
        } catch (NumberFormatException ignore) {
        }
      }
      return result;
    } catch (NumberFormatException nfb) {
      return 0;
    }
  }

  public static int getJiraVersionSignature() {
    int r = ourJiraVersionSignature;
    // A lookup that yields 0, e.g. version unavailable, is still cached, so it is not retried.
    if (r < 0)
      ourJiraVersionSignature = r = getVersionSignature(getJiraVersion());
    return r;
  }

  @Nullable
  public static String getJiraVersion() {
    // A null result is not cached, so the lookup is retried on the next call.
    String r = ourJiraVersion;
    if (r == null) {
      try {
        BuildUtilsInfo bui = JiraComponents.getComponentOfType(BuildUtilsInfo.class);
        if (bui != null)
          ourJiraVersion = r = bui.getVersion();
      } catch (Exception e) {
        logger.warn("cannot retrieve JIRA version", e);
      }
    }
    return r;
  }

  private static final StrongLazyReference<Boolean> IS_DATA_CENTER = new StrongLazyReference<Boolean>() {
    @Override
    protected Boolean load() {
      ClusterInfo clusterManager = JiraComponents.getComponent(ClusterInfo.class);
      // Loaded once; a missing ClusterInfo component counts as not Data Center.
      return clusterManager != null && clusterManager.isClustered();
    }
  };

  /**
   * The host's avatar of the anonymous user, under the given base URL.
   */
  public static String getAnonymousAvatarUrl(String baseUrl) {
    return baseUrl + "/secure/useravatar?avatarId=" + JiraComponents.getComponent(AvatarManager.class).getAnonymousAvatarId();
  }

  /**
   * Whether both are the same user, by user key; two nulls (anonymous) are the same.
   */
  public static boolean isSameUser(@Nullable ApplicationUser user1, @Nullable ApplicationUser user2) {
    return Objects.equals(StructureUtil.getUserKey(user1), StructureUtil.getUserKey(user2));
  }

  /**
   * The messages and field errors of the collection in one line, for the log.
   */
  public static String asErrorMessage(@Nullable com.atlassian.jira.util.ErrorCollection errors) {
    if (errors == null) return "";
    StringBuilder r = new StringBuilder(String.join("; ", errors.getErrorMessages()));
    for (Map.Entry<String, String> e : errors.getErrors().entrySet()) {
      if (r.length() > 0) r.append("; ");
      r.append(e.getKey()).append(": ").append(e.getValue());
    }
    return r.toString();
  }

  /** The id of this node of a clustered host; null on a host of one node. */
  @Nullable
  public static String nodeId() {
    ClusterInfo clusterInfo = JiraComponents.getComponent(ClusterInfo.class);
    return clusterInfo != null && clusterInfo.isClustered() ? clusterInfo.getNodeId() : null;
  }

  public static boolean isDataCenter() {
    return IS_DATA_CENTER.get();
  }

  public static int toInt(Long value) {
    return value == null ? 0 : toInt(value.longValue());
  }

  public static int toInt(long value) {
    // Out-of-range values are logged with an AssertionError and yield 0 instead of a truncated
    // number.
    int iv = (int) value;
    if (iv != value) {
      logger.error("FAILED long=int ASSERTION (" + value + ")", new AssertionError());
      return 0;
    }
    return iv;
  }

  public static boolean fitsIntoInt(long value) {
    return value == (int) value;
  }

  public static int lastIndexOf(IntList list, int value) {
    for (int i = list.size() - 1; i >= 0; i--) {
      if (list.get(i) == value)
        return i;
    }
    return -1;
  }

  /**
   * Creates a memoizing function, similar to Scala's method with the same name.
   *
   * This one is mutable; its cache is never cleaned up.
   *
   * @return a memoizing function, which remembers the results of the function that was passed to it.
   */
  public static <I, O> Function<I, O> memoize(Function<I, O> func) {
    // The cache is not synchronized, so the returned function must not be shared across threads.
    Map<I, O> cache = new HashMap<>();
    return input -> cache.computeIfAbsent(input, func);
  }

  /**
   * Similar to {@code isInstance} and {@code cast} of {@link Class} interface, but allows
   * to avoid call warnings in case of casting to generic type
   * e.g.
   * {@code T nullable = CommonUtil.cast(((HasNullable)value).getValue(), class) }
   * instead of
   * {@code T nullable = class.isInstance(((HasNullable)value).getValue()) ? class.cast(((HasNullable)value).getValue()) : null; }
   *
   * @noinspection unchecked
   */
  public static <T> T cast(@Nullable Object o, @NotNull Class<T> clazz) {
    return clazz.isInstance(o) ? clazz.cast(o) : null;
  }

  /**
   * Declared after systemCfTypeKey but still before the keys that use it, so static initialization
   * sees it set.
   */
  public static final String SYSTEM_CF_TYPE_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
  public static final String SINGLE_VERSION_CF_TYPE_KEY = systemCfTypeKey("version");
  public static final String MULTI_VERSION_CF_TYPE_KEY = systemCfTypeKey("multiversion");
  public static final String DATEPICKER_CF_TYPE_KEY = systemCfTypeKey("datepicker");
  public static final String DATETIME_CF_TYPE_KEY = systemCfTypeKey("datetime");
  public static final String FLOAT_CF_TYPE_KEY = systemCfTypeKey("float");
  public static final String IMPORTID_CF_TYPE_KEY = systemCfTypeKey("importid");
  public static final String SELECT_CF_TYPE_KEY = systemCfTypeKey("select");


  public static final String DATE_FIELD_TYPE_KEY = "date"; // this is not a SYSTEM_CF :(
  public static final String DATETIME_FIELD_TYPE_KEY = "datetime"; // this is not a SYSTEM_CF :(

  public static final String DISABLE_GENERATOR_UPDATES_KEY = "structure.generator.defaults.disableUpdates";
}
