/*
 * Holds the database settings as a string map and expands ${name} references when a value is read.
 * initialize fills the map in a fixed order: built-in defaults, the jiraHome path, a properties
 * resource from the class loader, then the caller's overrides, with each later source replacing
 * earlier keys. Reads and initialization share myLock. get resolves references recursively, and
 * getBoolean and getPath interpret the resolved text.
 */
package com.almworks.jira.structure.services.jdbc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseSetup {
  private static final Logger logger = LoggerFactory.getLogger(DatabaseSetup.class);

  public static final String DERBY_SYSTEM_HOME = "derby.system.home";
  public static final String P_PROPERTIES_FILE = "structure.properties";
  public static final String P_DRIVER = "structure.db.driver";
  public static final String P_DERBY_DEFAULT_SYSTEM_HOME = "structure.db.default.derby.system.home";
  public static final String P_CREATEPATH = "structure.db.createPath";
  public static final String P_PATH = "structure.db.path";
  public static final String P_URL = "structure.db.URL";
  public static final String P_URL_SHUTDOWN = "structure.db.URL.shutdown";
  public static final long DATABASE_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
  public static final int POOL_INITIAL_CONNECTIONS = 5;
  public static final long POOL_OVERALLOCATION_TIMEOUT = TimeUnit.MINUTES.toMillis(10);

  /**
   * Group 1 captures the referenced name, which is made of word characters, dots and hyphens, such
   * as ${structure.db.path}.
   */
  private static final Pattern REPLACEMENT_PATTERN = Pattern.compile("\\$\\{([\\w\\.\\-_]+)\\}");

  private final Object myLock = new Object();
  private final Map<String, String> myProperties = new HashMap<String, String>();

  public void initialize(File jiraHome, Map<String, String> overrideProperties) {
    logger.info(this + ": initializing with " + jiraHome);
    synchronized (myLock) {
      // Clearing first makes a repeated initialize start over instead of keeping keys from an
      // earlier call.
      myProperties.clear();
      setDefaults();
      if (jiraHome != null)
        myProperties.put("jiraHome", jiraHome.getPath());
      loadPropertiesFromPluginDescriptor();
      loadPropertiesFromFile();
      if (overrideProperties != null)
        myProperties.putAll(overrideProperties);
    }
  }

  private void loadPropertiesFromFile() {
    // The raw, unexpanded value is used, and overrides are applied only after this step, so they
    // cannot change which resource is loaded.
    String file = myProperties.get(P_PROPERTIES_FILE);
    if (file == null)
      return;
    ClassLoader loader = DatabaseSetup.class.getClassLoader();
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
    // File values replace defaults and jiraHome, and this copy also runs when load threw.
    myProperties.putAll((Map)props);
  }

  private void loadPropertiesFromPluginDescriptor() {
  }

  private void setDefaults() {
    myProperties.put(P_PROPERTIES_FILE, "structure.properties");
    myProperties.put(P_DRIVER, "org.apache.derby.jdbc.EmbeddedDriver");
    myProperties.put(P_DERBY_DEFAULT_SYSTEM_HOME, "${" + P_PATH + "}");
    myProperties.put(P_CREATEPATH, "true");
    myProperties.put(P_PATH, "${jiraHome}/structure");
    // With jiraHome "/home/j", this resolves to "jdbc:derby:/home/j/structure/db;create=true"
    // through P_PATH and then jiraHome.
    myProperties.put(P_URL, "jdbc:derby:${" + P_PATH + "}/db;create=true");
    myProperties.put(P_URL_SHUTDOWN, "jdbc:derby:${" + P_PATH + "}/db;shutdown=true");
  }

  public String get(String property) {
    synchronized (myLock) {
      return get0(property);
    }
  }

  /**
   * Returns null for a missing or blank value. Otherwise it returns the trimmed value with each
   * ${name} replaced by that name's own resolved value, and it must run under myLock.
   */
  private String get0(String property) {
    String r = myProperties.get(property);
    if (r == null)
      return r;
    r = r.trim();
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
      // An undefined reference becomes empty text. Without jiraHome, P_PATH resolves to
      // "/structure".
      if (val == null) {
        logger.warn(this + ": property " + name + " is not defined when calculating property " + property);
        val = "";
      }
      b.append(r.substring(p, matcher.start()));
      b.append(val);
      p = matcher.end();
    }
    // Appends the text after the last match, or the whole string if the pattern never matched.
    b.append(r.substring(p));
    return b.toString();
  }

  public boolean getBoolean(String property) {
    // A null, missing or blank value gives false, as does any text other than "true" in any letter
    // case.
    return "true".equalsIgnoreCase(get(property));
  }

  public String getPath(String property) {
    String value = get(property);
    if (value == null)
      return value;
    // Both slash kinds become the platform separator, so "C:/a\b" on Unix becomes "C:/a/b".
    value = value.replace('/', File.separatorChar);
    value = value.replace('\\', File.separatorChar);
    return value;
  }

  public String toString() {
    return "structure.DB";
  }
}
