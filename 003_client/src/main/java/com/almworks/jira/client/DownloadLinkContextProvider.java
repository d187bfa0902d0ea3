/*
 * Supplies web fragment templates with two URL-encoded values: the plugin's own version under the
 * key "jcpl" and the JIRA build version under the key "jira". Both are read again on each
 * getContextMap call.
 */
package com.almworks.jira.client;

import com.almworks.jira.client.welcome.WelcomeMessageResource;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.PluginAccessor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadLinkContextProvider extends AbstractJiraContextProvider {
  private static final Logger log = LoggerFactory.getLogger(DownloadLinkContextProvider.class);
  private final PluginAccessor myPluginAccessor;
  private final BuildUtilsInfo myBuildInfo;

  public DownloadLinkContextProvider(PluginAccessor pluginAccessor, BuildUtilsInfo buildInfo) {
    myPluginAccessor = pluginAccessor;
    myBuildInfo = buildInfo;
  }

  public Map getContextMap(ApplicationUser user, JiraHelper jiraHelper) {
    String pluginVersion = WelcomeMessageResource.getOwnVersion(myPluginAccessor);
    String jiraVersion = myBuildInfo.getVersion();
    try {
      // Encoding lets both values go into a query string. If an encode throws, any value not yet
      // encoded is returned as it was read, and only an error is logged.
      pluginVersion = URLEncoder.encode(pluginVersion, "UTF-8");
      jiraVersion = URLEncoder.encode(jiraVersion, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      log.error("Cannot encode plugin version: No UTF-8");
    }
    return EasyMap.build("jcpl", pluginVersion, "jira", jiraVersion);
  }
}
