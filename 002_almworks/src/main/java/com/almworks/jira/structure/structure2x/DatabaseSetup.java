/*
 * Holds the database configuration as string properties, built in layers and read back with
 * `${name}` placeholders resolved on each read. `initialize` fills the map in order: built-in
 * defaults, the JIRA home path, a classpath properties file, then caller overrides, so each later
 * layer wins. `get`, `getPath` and `getBoolean` share one lock with `initialize`. Static helpers
 * decide Derby logging settings from JVM system properties. The Derby access strategy is chosen
 * once from a system property and then cached.
 */
package com.almworks.jira.structure.structure2x;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.util.NotNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseSetup {
  private static final Logger logger = LoggerFactory.getLogger(DatabaseSetup.class);

  /**
   * These three keys are JVM system properties read through `System.getProperty`, not entries of
   * the property map, so `initialize` overrides cannot change them.
   */
  private static final String STRUCTURE_DERBY_VERBOSE_LOG = "structure.derby.verbose.log";
  private static final String STRUCTURE_FORCE_DRIVERMANAGER = "structure.derby.forceDM";
  private static final String STRUCTURE_DISABLE_SHUTDOWN_WARMUP = "structure.disable.shutdown.warmup";
  public static final String DERBY_SYSTEM_HOME = "derby.system.home";

  public static final String P_PROPERTIES_FILE = "structure.properties";
  public static final String P_DRIVER = "structure.db.driver";
  public static final String P_DERBY_DEFAULT_SYSTEM_HOME = "structure.db.default.derby.system.home";
  public static final String P_PATH = "structure.db.path";
  public static final String P_URL = "structure.db.URL";
  public static final String P_URL_SHUTDOWN = "structure.db.URL.shutdown";
  static final String P_DISABLE_SHUTDOWN_WORKAROUND = "structure.db.disableShutdownWorkaround";

  public static final Map<String,String> SQL_ERROR_ADDITIONAL_DESCRIPTIONS;
  public static final long DATABASE_DISPOSE_TIMEOUT = 30000L;
  public static final int POOL_INITIAL_CONNECTIONS = 1;
  public static final long POOL_OVERALLOCATION_TIMEOUT = 600000L;

  static {
    Map<String, String> states = new HashMap<String, String>();
    states.put("XSDG1", "disk is full");
    String readOnlyMsg = "disk is full or there's no write access to the <jirahome>/structure/db folder";
    states.put("40XD1", readOnlyMsg);
    states.put("25502", readOnlyMsg);
    // The map is unmodifiable before being wrapped, so any `put` throws; it only maps the SQL
    // state codes above to extra text, and two codes share the read-only message.
    SQL_ERROR_ADDITIONAL_DESCRIPTIONS = Collections.synchronizedMap(Collections.unmodifiableMap(states));
  }

  /**
   * Guards `myProperties` in `initialize` and `get`; `getDerbyAccessStrategy` locks on the
   * instance instead, so the two locks are independent.
   */
  private final Object myLock = new Object();
  private final Map<String, String> myProperties = new HashMap<String, String>();
  private DerbyAccessStrategy myDerbyAccessStrategy;


  public void initialize(File jiraHome, Map<String, String> overrideProperties) {
    logger.debug(this + ": initializing with " + jiraHome);
    synchronized (myLock) {
      // Clearing first means a second `initialize` keeps nothing from the previous one.
      myProperties.clear();
      setDefaults();
      // With a null home the `jiraHome` key stays undefined, so `${jiraHome}/structure` resolves
      // with a warning to "/structure".
      if (jiraHome != null) {
        myProperties.put("jiraHome", jiraHome.getPath());
      }
      loadPropertiesFromPluginDescriptor();
      loadPropertiesFromFile();
      // Overrides go in last, so they beat both the defaults and the properties file.
      if (overrideProperties != null)
        myProperties.putAll(overrideProperties);
    }
  }

  @NotNull
  public synchronized DerbyAccessStrategy getDerbyAccessStrategy() {
    // Created on the first call and reused afterwards, so changing the system property later has
    // no effect on this instance.
    if (myDerbyAccessStrategy == null)
      myDerbyAccessStrategy = DerbyAccessStrategy.getStrategy(isDriverManagerStrategyForced());
    return myDerbyAccessStrategy;
  }

  public boolean isDriverManagerStrategyForced() {
    return "true".equalsIgnoreCase(System.getProperty(STRUCTURE_FORCE_DRIVERMANAGER));
  }

  public boolean isShutdownWarmupDisabled() {
    return "true".equalsIgnoreCase(System.getProperty(STRUCTURE_DISABLE_SHUTDOWN_WARMUP));
  }

  private void loadPropertiesFromFile() {
    // The file name is itself a property, so defaults, and overrides placed before this step,
    // decide which resource is read.
    String file = myProperties.get(P_PROPERTIES_FILE);
    if (file == null)
      return;
    ClassLoader loader = DatabaseSetup.class.getClassLoader();
    // Looked up as a classpath resource, not a file-system path; a missing resource silently
    // leaves the defaults in place.
    InputStream stream = loader.getResourceAsStream(file);
    if (stream == null)
      return;
    logger.info(this + ": loading properties from " + file);
    Properties props = new Properties();
    try {
      props.load(new BufferedInputStream(stream));
    } catch (IOException e) {
      logger.error(this + ": cannot load properties from " + file, e);
    } finally {
      IOUtils.closeQuietly(stream);
    }
    // Runs after a failed load too, merging whatever `Properties.load` read before the error.
    myProperties.putAll((Map)props);
  }

  private void loadPropertiesFromPluginDescriptor() {
  }

  private void setDefaults() {
    myProperties.put(P_PROPERTIES_FILE, "structure.properties");
    myProperties.put(P_DRIVER, "org.apache.derby.jdbc.EmbeddedDriver");
    // Defaults point at each other through placeholders that resolve at read time, so overriding
    // only `structure.db.path` also moves the database URL and the Derby home.
    myProperties.put(P_DERBY_DEFAULT_SYSTEM_HOME, "${" + P_PATH + "}");
    myProperties.put(P_PATH, "${jiraHome}/structure");
    myProperties.put(P_URL, "jdbc:derby:${" + P_PATH + "}/db;upgrade=true");
    myProperties.put(P_URL_SHUTDOWN, "jdbc:derby:;shutdown=true;deregister=true");
  }

  public String get(String property) {
    String s;
    synchronized (myLock) {
      s = get0(property);
    }
    return s;
  }

  /**
   * Resolves placeholders recursively. Example: with `jiraHome` = "/home/j", the URL default
   * becomes "jdbc:derby:${structure.db.path}/db;upgrade=true", then `structure.db.path` resolves
   * to "/home/j/structure", giving "jdbc:derby:/home/j/structure/db;upgrade=true".
   */
  private String get0(String property) {
    String r = myProperties.get(property);
    if (r == null)
      return r;
    r = r.trim();
    // Blank or whitespace-only values count as undefined and return null.
    if (r.length() == 0)
      return null;
    if (r.indexOf("${") < 0)
      return r;

    Matcher matcher = REPLACEMENT_PATTERN.matcher(r);
    StringBuilder b = new StringBuilder();
    int p = 0;
    while (matcher.find()) {
      String name = matcher.group(1);
      String val = get0(name);
      if (val == null) {
        logger.warn(this + ": property " + name + " is not defined when calculating property " + property);
        // An undefined reference becomes an empty string, so the result can still look like a
        // valid but different path.
        val = "";
      }
      // Copies the literal text between matches and then the resolved value; the tail after the
      // last match is appended after the loop.
      b.append(r.substring(p, matcher.start())).append(val);
      p = matcher.end();
    }
    b.append(r.substring(p));
    return b.toString();
  }

  public boolean getBoolean(String property) {
    // Only "true", in any letter case, gives true; null and every other value give false.
    return "true".equalsIgnoreCase(get(property));
  }

  /**
   * Placeholder names may contain word characters, dots and hyphens; `${...}` with other
   * characters is left as literal text.
   */
  private static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\$\\{([\\w\\.\\-_]+)\\}");

  /*
  Returns a property representing a path in the local file system. Fixes path separator character on Windows.
  It is ok for the path not to exist. Path is not necessarily valid.
   */
  public String getPath(String property) {
    String value = get(property);
    if (value == null)
      return value;
    // Both slash kinds become the platform separator, so on Unix-like systems backslashes turn
    // into '/', and on Windows "C:/a/b" becomes "C:\a\b".
    value = value.replace('/', File.separatorChar);
    value = value.replace('\\', File.separatorChar);
    return value;
  }

  public static Map<String, String> getDerbySystemProperties() {
    boolean verboseLogging = isVerboseLoggingTurnedOn();

    if (verboseLogging) {
      logger.info("Structure turns Derby verbose logging on");
    }

    // A `LinkedHashMap` keeps the keys in insertion order for whoever applies them.
    Map<String,String> r = new LinkedHashMap<String, String>();
    String verbose = String.valueOf(verboseLogging);
    // severity level >= 0 -- log all statements
    r.put("derby.stream.error.logSeverityLevel", verboseLogging ? "0" : "30000");
    r.put("derby.language.logStatementText", verbose);
    r.put("derby.language.logQueryPlan", verbose);
    r.put("derby.storage.indexStats.log", verbose);
    r.put("derby.stream.error.logBootTrace", verbose);
    // Appending to the Derby log is requested whether or not verbose logging is on.
    r.put("derby.infolog.append", "true");
    return r;
  }

  public static boolean isVerboseLoggingTurnedOn() {
    // An explicit setting wins over dev mode and debug logging, so "false" turns verbose logging
    // off even in dev mode; an empty string counts as unset.
    String forcedMode = System.getProperty(STRUCTURE_DERBY_VERBOSE_LOG);
    if (forcedMode != null && !forcedMode.isEmpty()) {
      return "true".equalsIgnoreCase(forcedMode);
    } else {
      return Util.DEV_MODE || logger.isDebugEnabled();
    }
  }

  public String toString() {
    return "structure.DB";
  }

}
