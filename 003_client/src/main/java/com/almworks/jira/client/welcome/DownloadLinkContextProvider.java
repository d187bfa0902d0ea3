/*
 * Supplies a web panel's template context with the URL-encoded version of this plugin, read
 * through WelcomeMessageResource.getOwnVersion, under "jcpl", and the Jira build version under
 * "jira", so a template can put both into a query string. A new read-only map is built on each
 * call.
 */
package com.almworks.jira.client.welcome;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadLinkContextProvider implements ContextProvider {
  private static final Logger log = LoggerFactory.getLogger(DownloadLinkContextProvider.class);

  private final PluginAccessor myPluginAccessor;
  private final BuildUtilsInfo myBuildInfo;

  public DownloadLinkContextProvider(PluginAccessor pluginAccessor, BuildUtilsInfo buildInfo) {
    myPluginAccessor = pluginAccessor;
    myBuildInfo = buildInfo;
  }

  @Override
  public void init(Map<String, String> map) throws PluginParseException {
    // nothing
  }

  @Override
  public Map<String, Object> getContextMap(Map<String, Object> context) {
    String pluginVersion = WelcomeMessageResource.getOwnVersion(myPluginAccessor);
    String jiraVersion = myBuildInfo.getVersion();

    try {
      // If UTF-8 encoding fails, any value not yet encoded stays as it was read.
      pluginVersion = URLEncoder.encode(pluginVersion, "UTF-8");
      jiraVersion = URLEncoder.encode(jiraVersion, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // cannot happen
      log.error("Cannot encode plugin version: No UTF-8");
    }


    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("jcpl", pluginVersion);
    map.put("jira", jiraVersion);
    return Collections.unmodifiableMap(map);
  }
}
