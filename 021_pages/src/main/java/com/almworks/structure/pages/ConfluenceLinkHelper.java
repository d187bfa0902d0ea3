/*
 * Connects Jira issues with Confluence pages through Jira remote issue links. It finds the issues
 * linked to a page with a JQL search on the link's global id, and it finds the pages linked to an
 * issue by decoding the global ids of the issue's Confluence remote links. It can also create and
 * remove such links. Issue lists per page are cached by page item id. A cache entry is invalidated
 * when the remote-link event bridge reports a change to that page, and the whole cache is cleared
 * by clearCaches. After a link is created or removed, Jira's per-request authentication-context
 * cache is cleared.
 */
package com.almworks.structure.pages;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.pages.services.RemoteIssueLinkEventBridge;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContextImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.UrlBuilder;
import com.atlassian.query.Query;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceLinkHelper implements CachingComponent {
  private static final String ISSUES_UNDER_PAGES_CACHE_NAME = "issuesUnderPagesCache";
  /**
   * Every link this class creates uses the same text for its title and for its relationship.
   */
  private static final String REMOTE_LINK_TITLE = "Wiki Page";
  private static final String REMOTE_LINK_RELATIONSHIP = "Wiki Page";
  private static final Logger logger = LoggerFactory.getLogger(ConfluenceLinkHelper.class);
  private final IntegrationSettingsManager myIntegrationSettingsManager;
  private final StructurePluginHelper myHelper;
  private final RemoteIssueLinkManager myRemoteIssueLinkManager;
  private final ApplicationLinksHelper myAppLinksHelper;
  private final PageManager myPageManager;
  /**
   * Keyed by page item id; each value holds the issue ids found by getLinkedIssuesUncached.
   */
  private final Cache<Long, LongList> myIssueUnderPagesCache;

  public ConfluenceLinkHelper(IntegrationSettingsManager integrationSettingsManager, StructurePluginHelper helper,
    RemoteIssueLinkManager remoteIssueLinkManager,
    ApplicationLinksHelper appLinksHelper, PageManager pageManager, SyncToolsFactory syncToolsFactory,
    RemoteIssueLinkEventBridge remoteIssueLinkEventBridge)
  {
    myIntegrationSettingsManager = integrationSettingsManager;
    myHelper = helper;
    myRemoteIssueLinkManager = remoteIssueLinkManager;
    myAppLinksHelper = appLinksHelper;
    myPageManager = pageManager;
    // The cache loads misses through getLinkedIssuesUncached, and its expiry comes from
    // CommonCacheSettings.moderatelyExpiring for the given setting key.
    myIssueUnderPagesCache = syncToolsFactory.getCache(ISSUES_UNDER_PAGES_CACHE_NAME, CommonCacheSettings.moderatelyExpiring("structure.issuesunderpages.cache.timeout"),
      new Cache.Loader<Long, LongList>() {
        @NotNull
        @Override
        public LongList load(@NotNull Long key) throws Exception {
          return getLinkedIssuesUncached(key);
        }
      });
    // The listener drops only the changed page's entry, using the same getItemId key that
    // getLinkedIssues reads.
    remoteIssueLinkEventBridge.addListener(new RemoteIssueLinkEventBridge.PageChangeListener() {
      @Override
      public void update(@NotNull ConfluencePageId pageId) {
        myIssueUnderPagesCache.invalidate(pageId.getItemId());
      }
    });
  }

  @Override
  public void clearCaches() {
    myIssueUnderPagesCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // no user caches
  }

  @NotNull
  private LongList getLinkedIssuesUncached(@NotNull Long key) {
    // The key comes from getItemId and is decoded with fromCompoundId; a key that does not decode
    // gives an empty list without any search.
    ConfluencePageId pageId = ConfluencePageId.fromCompoundId(key);
    if (pageId == null)
      return LongList.EMPTY;
    String globalId = ConfluencePageId.encodePageId(pageId, myIntegrationSettingsManager);
    // The search uses the issuesWithRemoteLinksByGlobalId JQL function on the same global id
    // encoding that addLink writes into new links.
    Query query = JqlQueryBuilder.newBuilder().where().addFunctionCondition("issue", Operator.IN, "issuesWithRemoteLinksByGlobalId", globalId).buildQuery();
    LongList result = null;
    // A search failure is logged and returned as an empty list instead of being thrown.
    try {
      result = myHelper.searchQuery(query);
    } catch (SearchException e) {
      logger.error("Search error", e);
    }
    return result != null ? result : LongList.EMPTY;
  }

  @NotNull
  public LongList getLinkedIssues(@NotNull ConfluencePageId pageId) {
    try {
      // A Cache.LoadException is logged, and an empty list is returned in place of the failed
      // result.
      return myIssueUnderPagesCache.get(pageId.getItemId());
    } catch (Cache.LoadException e) {
      // loading is done by us
      logger.error("Loader exception", e);
    }
    return LongList.EMPTY;
  }

  @NotNull
  public Set<ConfluencePageId> getLinkedPages(@NotNull Issue issue) {
    // A linked hash set keeps the order of the links and keeps only one entry for a page that is
    // linked more than once.
    Set<ConfluencePageId> pageIds = Sets.newLinkedHashSet();
    for (RemoteIssueLink link : myRemoteIssueLinkManager.getRemoteIssueLinksForIssue(issue)) {
      // Only links of Confluence application type count, and global ids that do not decode against
      // the configured integrations are skipped.
      if (RemoteIssueLink.APPLICATION_TYPE_CONFLUENCE.equals(link.getApplicationType())) {
        String encodedId = link.getGlobalId();
        ConfluencePageId pageId = ConfluencePageId.decodePageId(encodedId, myIntegrationSettingsManager);
        if (pageId != null) {
          pageIds.add(pageId);
        }
      }
    }
    return pageIds;
  }

  public void addLink(@NotNull Issue issue, @NotNull ConfluencePageId page, long rowId) throws StructureException {
    IntegrationSettings integration = myIntegrationSettingsManager.getById(page.getConfluenceId());
    String globalId = ConfluencePageId.encodePageId(page, myIntegrationSettingsManager);
    // No link is created, and no error is raised, when the page's integration is not configured or
    // its global id cannot be encoded.
    if (integration != null && globalId != null) {
      // The link's URL and application name both come from the integration's Confluence
      // application link.
      ReadOnlyApplicationLink integrationAppLink = myAppLinksHelper.getConfluence(integration.getApplicationId()).getOrNull();
      if (integrationAppLink == null) {
        // todo error
        return;
      }
      RemoteIssueLink link = new RemoteIssueLinkBuilder()
        .issueId(issue.getId())
        .url(buildPageUrl(integrationAppLink, page))
        .title(REMOTE_LINK_TITLE)
        .globalId(globalId)
        .relationship(REMOTE_LINK_RELATIONSHIP)
        .applicationType(RemoteIssueLink.APPLICATION_TYPE_CONFLUENCE)
        .applicationName(integrationAppLink.getName())
        .build();

      try {
        // The link is created on behalf of the current Structure user.
        myRemoteIssueLinkManager.createRemoteIssueLink(link, StructureAuth.getUser());
        // The request cache is cleared only after the link has been created.
        invalidateSessionCache();
      } catch (CreateException e) {
        // A create failure is rethrown as an update error for the row and the page item. Its
        // message gives the issue key, the page description and the cause's message.
        String pageDesc = PageUtils.describePage(page, myPageManager, myHelper);
        String issueKey = issue.getKey();
        throw StructureErrors.UPDATE_ITEM_FAILED.forRow(rowId).forItem(page.getItemIdentity()).causedBy(e)
          .withLocalizedMessage("s.ext.gen.extender.linked-pages.block.cannot-add", issueKey, pageDesc, e.getMessage());
      }
    }
  }

  public void removeLink(@NotNull Issue issue, @NotNull ConfluencePageId page) {
    String globalId = ConfluencePageId.encodePageId(page, myIntegrationSettingsManager);
    if (globalId != null) {
      // Removal matches links by encoded global id only; if the id cannot be encoded, nothing is
      // removed.
      myRemoteIssueLinkManager.removeRemoteIssueLinkByGlobalId(issue, globalId, StructureAuth.getUser());
      invalidateSessionCache();
    }
  }

  private void invalidateSessionCache() {
    JiraAuthenticationContextImpl.clearRequestCache();
  }

  public String buildPageUrl(ReadOnlyApplicationLink appLink, ConfluencePageId page) {
    // The URL is the application link's display URL plus pages/viewpage.action, with the Confluence
    // page id as the pageId parameter.
    return new UrlBuilder(appLink.getDisplayUrl().toASCIIString())
      .addPathUnsafe("pages/viewpage.action")
      .addParameter("pageId", page.getPageId()).asUrlString();
  }
}
