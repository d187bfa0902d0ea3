/*
 * Gives the rest of the plugin one entry point to the GreenHopper plugin: its version, epic
 * fields, epic issue type, epic link type and rapid boards. Each service wrapper is built lazily
 * on first use and kept in a volatile field. The public getters delegate to those wrappers, and
 * the results are null or empty when GreenHopper is absent or its services cannot be reached. The
 * version check gates the features that need a newer GreenHopper, so callers never have to test it
 * themselves.
 */
package com.almworks.jira.structure.services.gh;

import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.query.Query;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GreenHopperIntegration {
  private final static Logger logger = LoggerFactory.getLogger(GreenHopperIntegration.class);

  public static final String GH_PLUGIN_KEY = "com.pyxis.greenhopper.jira";
  /**
   * Minimum version signatures, compared with the value produced by Util.getVersionSignature, for
   * rapid-board support (GH_6) and for exposing the epic link field id (GH_6_1).
   */
  public static final int GH_6 = 60000;
  public static final int GH_6_1 = 60100;

  private final PluginAccessor myPluginAccessor;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueLinkManager myLinkManager;
  private final SearchRequestManager mySearchRequestManager;

  /**
   * Lazily filled caches. Each getter reads its field once into a local, so it returns the
   * instance it checked or created. Concurrent first calls may each build their own object, and
   * the field keeps whichever write lands last.
   */
  private volatile Integer myGreenHopperVersion = null;
  private volatile EpicServiceWrapper myEpicServiceWrapper = null;
  private volatile EpicCustomFieldServiceWrapper myEpicCustomFieldServiceWrapper = null;
  private volatile IssueTypeServiceWrapper myIssueTypeServiceWrapper = null;
  private volatile EpicLinkTypeServiceWrapper myEpicLinkTypeServiceWrapper = null;
  private volatile EpicLinkTypeGuesser myEpicLinkTypeGuesser = null;
  private volatile RapidViewServiceWrapper myRapidViewServiceWrapper = null;

  public GreenHopperIntegration(PluginAccessor pluginAccessor, IssueLinkTypeManager linkTypeManager, IssueLinkManager linkManager, SearchRequestManager searchRequestManager) {
    myPluginAccessor = pluginAccessor;
    myLinkTypeManager = linkTypeManager;
    myLinkManager = linkManager;
    mySearchRequestManager = searchRequestManager;
  }

  public int getGreenHopperVersion() {
    Integer r = myGreenHopperVersion;
    if (r == null) {
      // A failed lookup yields 0, which is cached like any other value, so detection is not
      // retried for the life of this instance.
      myGreenHopperVersion = r = calcGreenHopperVersion();
    }
    return r;
  }

  /**
   * Returns 0 when the plugin is not installed, has no plugin information, or any exception
   * occurs. Otherwise it returns the signature of the plugin's version string.
   */
  private int calcGreenHopperVersion() {
    try {
      Plugin plugin = myPluginAccessor.getPlugin(GH_PLUGIN_KEY);
      if (plugin == null)
        return 0;

      PluginInformation pi = plugin.getPluginInformation();
      if (pi == null)
        return 0;

      String version = pi.getVersion();
      return Util.getVersionSignature(version);

    } catch (Exception e) {
      // Errors are logged and turned into 0 rather than propagated, so a broken GreenHopper
      // install only disables the version-gated features.
      logger.warn(String.valueOf(this) + " cannot figure out GH version", e);
      return 0;
    }
  }

  public EpicServiceWrapper getEpicServiceWrapper() {
    EpicServiceWrapper wrapper = myEpicServiceWrapper;
    if (wrapper == null) {
      myEpicServiceWrapper = wrapper = new EpicServiceWrapper();
    }
    return wrapper;
  }

  private EpicCustomFieldServiceWrapper getEpicCustomFieldServiceWrapper() {
    EpicCustomFieldServiceWrapper wrapper = myEpicCustomFieldServiceWrapper;
    if (wrapper == null) {
      myEpicCustomFieldServiceWrapper = wrapper = new EpicCustomFieldServiceWrapper();
    }
    return wrapper;
  }

  public CustomField getEpicNameCustomField() {
    return getEpicCustomFieldServiceWrapper().getEpicNameCustomField();
  }

  public CustomField getEpicLinkCustomField() {
    return getEpicCustomFieldServiceWrapper().getEpicLinkCustomField();
  }

  private IssueTypeServiceWrapper getIssueTypeServiceWrapper() {
    IssueTypeServiceWrapper wrapper = myIssueTypeServiceWrapper;
    if (wrapper == null) {
      myIssueTypeServiceWrapper = wrapper = new IssueTypeServiceWrapper();
    }
    return wrapper;
  }

  public IssueType getEpicIssueType() {
    return getIssueTypeServiceWrapper().getEpicIssueType();
  }

  private EpicLinkTypeServiceWrapper getEpicLinkTypeServiceWrapper() {
    EpicLinkTypeServiceWrapper wrapper = myEpicLinkTypeServiceWrapper;
    if (wrapper == null) {
      myEpicLinkTypeServiceWrapper = wrapper = new EpicLinkTypeServiceWrapper();
    }
    return wrapper;
  }

  private EpicLinkTypeGuesser getEpicLinkTypeGuesser() {
    EpicLinkTypeGuesser wrapper = myEpicLinkTypeGuesser;
    if (wrapper == null) {
      myEpicLinkTypeGuesser = wrapper = new EpicLinkTypeGuesser(myLinkTypeManager, myLinkManager);
    }
    return wrapper;
  }

  /**
   * First asks GreenHopper's own service. On null, it falls back to guessing from the link
   * managers passed to the constructor, so the result can come from either source.
   */
  public IssueLinkType getEpicLinkType() {
    IssueLinkType epicLinkType = getEpicLinkTypeServiceWrapper().getEpicLinkType();
    if (epicLinkType == null) {
      logger.info("Cannot get epic link type from GreenHopper, guessing");
      epicLinkType = getEpicLinkTypeGuesser().getEpicLinkType();
    }
    return epicLinkType;
  }

  /** @return epic link field id from GH, or null if GH version does not support it */
  public String getEpicLinkFieldId() {
    // Below GH_6_1, this returns null without building the custom field wrapper at all.
    return getGreenHopperVersion() >= GH_6_1 ? JiraFunc.CUSTOMFIELD_ID.la(getEpicLinkCustomField()) : null;
  }
  
  private RapidViewServiceWrapper getRapidViewServiceWrapper() {
    RapidViewServiceWrapper wrapper = myRapidViewServiceWrapper;
    if (wrapper == null) {
      myRapidViewServiceWrapper = wrapper = new RapidViewServiceWrapper();
    }
    return wrapper;
  }

  public boolean supportsRapidViews() {
    // The version test runs first, so the rapid-view wrapper is never created or resolved on an
    // older or missing GreenHopper.
    return getGreenHopperVersion() >= GH_6 && getRapidViewServiceWrapper().isResolved();
  }

  public List<RapidView> getRapidViews(User user) {
    return getRapidViewServiceWrapper().getRapidViews(user);
  }

  /**
   * Takes the board's saved filter id, loads that saved search through SearchRequestManager and
   * returns its query. It returns null if either the id or the search request is missing.
   */
  public Query getRapidViewFilterQuery(User user, long rapidViewId) {
    Long queryId = getRapidViewServiceWrapper().getRapidViewFilterQueryId(user, rapidViewId);
    if (queryId != null) {
      SearchRequest searchRequest = mySearchRequestManager.getSearchRequestById(queryId);
      if (searchRequest != null) {
        return searchRequest.getQuery();
      }
    }
    return null;
  }

  public String getRapidViewName(User user, long rapidViewId) {
    return getRapidViewServiceWrapper().getRapidViewName(user, rapidViewId);
  }

  @Override
  public String toString() {
    return "GreenHopperIntegration";
  }
}
