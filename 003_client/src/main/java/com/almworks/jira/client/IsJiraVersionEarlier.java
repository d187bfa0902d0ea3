/*
 * Web-fragment condition that shows an item only when the running JIRA's major.minor version is
 * strictly below a threshold. The running version is parsed once, in the constructor. The
 * threshold comes from the "majorVersion" and "minorVersion" parameters given to init. init must
 * run before shouldDisplay, because the comparison uses both threshold fields.
 */
package com.almworks.jira.client;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.ApplicationProperties;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsJiraVersionEarlier implements Condition {
  private static final Logger log = LoggerFactory.getLogger(IsJiraVersionEarlier.class);
  /**
   * Only the leading major and minor digits are read, so any later part is ignored; for example
   * "7.13.2" yields 7 and 13.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)");
  private final int myMaj;
  private final int myMin;
  private int myConditionMaj;
  private int myConditionMin;

  public IsJiraVersionEarlier(ApplicationProperties applicationProperties) {
    String versionString = applicationProperties.getVersion();
    Matcher versionMatcher = VERSION_PATTERN.matcher(versionString);
    if (!versionMatcher.find())
      throw new IllegalStateException("Invalid JIRA version in app properties: " + versionString);
    try {
      myMaj = Integer.parseInt(versionMatcher.group(1));
      myMin = Integer.parseInt(versionMatcher.group(2));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Cannot parse JIRA version: " + versionString);
    }
  }

  public void init(Map<String, String> map) throws PluginParseException {
    try {
      // A missing parameter gives null, which parseInt rejects with NumberFormatException, so it
      // surfaces as a PluginParseException.
      myConditionMaj = Integer.parseInt(map.get("majorVersion"));
      myConditionMin = Integer.parseInt(map.get("minorVersion"));
    } catch (NumberFormatException e) {
      throw new PluginParseException(e);
    }
  }

  public boolean shouldDisplay(Map<String, Object> map) {
    // Major is compared first, then minor. With a running 7.13 and a threshold of 8.0 this returns
    // true; with a threshold of 7.13 it returns false, because equal versions are not earlier.
    return myMaj < myConditionMaj || myMaj == myConditionMaj && myMin < myConditionMin;
  }
}
