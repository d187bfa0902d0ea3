/*
 * Converts history entries and forest versions into REST transfer objects for the structure
 * history. createShort fills the common fields, and createFull builds on it by adding the encoded
 * forest, the move paths and the preceding-sibling lists. User and synchronizer descriptions are
 * resolved through two HashMap caches that last as long as the builder, so a key repeated across
 * many entries is looked up once.
 */
package com.almworks.jira.structure.rest;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.history.ForestVersion;
import com.almworks.jira.structure.history.HistoryEntry;
import com.almworks.jira.structure.rest.data.RestForestVersion;
import com.almworks.jira.structure.rest.data.RestSynchronizer;
import com.almworks.jira.structure.rest.data.RestUser;
import com.almworks.jira.structure.rest.data.TransferFormat;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForestVersionBuilder {
  private static final Logger logger = LoggerFactory.getLogger(ForestVersionBuilder.class);

  private final DateTimeFormatter myTimestampFormatter;
  private final StructureSyncManager mySyncManager;
  private final I18nHelper myI18nHelper;
  private final UserManager myUserManager;
  private final IssueManager myIssueManager;
  private final String myBaseUrl;
  private final String myAnonymousAvatarUrl;

  /**
   * Keyed by user key and filled lazily by getUser; entries are never evicted.
   */
  private final Map<String, RestUser> myUserCache = new HashMap<>();
  /**
   * Keyed by synchronizer id; id 0 is never stored because getSynchronizer returns null before
   * reaching the cache.
   */
  private final Map<Long, RestSynchronizer> mySyncCache = new HashMap<>();

  /**
   * Resolves all components once; a missing date formatter factory or sync manager is logged
   * rather than thrown, leaving the field null.
   */
  public ForestVersionBuilder(StructurePluginHelper helper, StructureSyncManager syncManager) {
    DateTimeFormatterFactory dtff = ComponentAccessor.getComponent(DateTimeFormatterFactory.class);
    if (dtff != null)
      myTimestampFormatter = dtff.formatter().forLoggedInUser().withStyle(DateTimeStyle.RELATIVE);
    else {
      logger.warn("DateTimeFormatterFactory is null");
      myTimestampFormatter = null;
    }
    mySyncManager = syncManager;
    if (mySyncManager == null)
      logger.warn("StructureSyncManager is null");

    myUserManager = ComponentAccessor.getUserManager();
    myIssueManager = ComponentAccessor.getIssueManager();

    myBaseUrl = Util.getBaseUrl();
    myAnonymousAvatarUrl = Util.getAnonymousAvatarUrl(myBaseUrl);

    myI18nHelper = helper.getI18nHelper();
  }

  /**
   * Copies the scalar fields and resolves user and synchronizer through the caches. Issue id, key
   * and summary are filled only for a single-row forest; a forest of 3 rows gives forestSize 3 and
   * no issueId.
   */
  public RestForestVersion createShort(HistoryEntry entry) {
    RestForestVersion rfv = new RestForestVersion();
    rfv.structure = entry.structure;
    rfv.version = entry.version;
    rfv.timestamp = entry.timestamp;
    rfv.dateTimeFormatted = myTimestampFormatter.format(new Date(entry.timestamp));
    rfv.operation = entry.type.getExternalName();
    rfv.user = getUser(entry.userKey);
    rfv.synchronizer = getSynchronizer(entry.synchronizer);

    // issue list
    rfv.forestSize = entry.forest.size();
    if (entry.forest.size() == 1) {
      rfv.issueId = entry.forest.getIssue(0);
      MutableIssue issue = myIssueManager.getIssueObject(rfv.issueId);
      // When the issue manager returns null, only issueId is set, and key and summary stay unset.
      if (issue != null) {
        rfv.issueKey = issue.getKey();
        rfv.issueSummary = issue.getSummary();
      }
    }

    // move info
    rfv.moveDirection = entry.moveDirection;
     
    return rfv;
  }

  /**
   * The short form comes from the version's change entry; the full forest and sibling lists come
   * from the version itself.
   */
  public RestForestVersion createFull(ForestVersion version) {
    HistoryEntry change = version.change;
    RestForestVersion rfv = createShort(change);
    rfv.forest = TransferFormat.toFormula(change.forest, null);
    
    rfv.parentPathFrom = encodeList(change.pathFrom);
    rfv.precedingSiblingsFrom = encodeList(version.precedingSiblingsFrom);
    rfv.parentPathTo = encodeList(change.pathTo);
    rfv.precedingSiblingsTo = encodeList(version.precedingSiblingsTo);
    rfv.fullForest = TransferFormat.toFormula(version.fullForest, null);

    return rfv;
  }

  /**
   * A null from createUser is stored but reads back as absent, so that key is rebuilt on every
   * call.
   */
  public RestUser getUser(String userKey) {
    RestUser user = myUserCache.get(userKey);
    if (user == null) {
      user = createUser(userKey);
      myUserCache.put(userKey, user);
    }
    return user;
  }

  public RestUser createUser(String userKey) {
    return RestUser.fromUserKey(userKey, myUserManager, myBaseUrl, myAnonymousAvatarUrl, myI18nHelper);
  }

  /**
   * Id 0 means the entry has no synchronizer, so null is returned.
   */
  public RestSynchronizer getSynchronizer(long id) {
    if (id == 0L)
      return null;
    RestSynchronizer sync = mySyncCache.get(id);
    if (sync == null) {
      sync = createSynchronizer(id);
      mySyncCache.put(id, sync);
    }
    return sync;
  }

  /**
   * Falls back to the localized unknown-synchronizer text when there is no sync manager or no
   * installed synchronizer with this id.
   */
  public RestSynchronizer createSynchronizer(long id) {
    SyncInstance instance = mySyncManager != null ? mySyncManager.getInstalledSynchronizer(id) : null;
    String description;
    if (instance != null)
      description = instance.getSynchronizer().getConfigDescription(instance.getParameters());
    else
      description = myI18nHelper.getText("s.history.unknown.synchronizer");
    RestSynchronizer rs = new RestSynchronizer();
    rs.id = id;
    rs.description = description;
    return rs;
  }

  /**
   * A missing list and an empty list both give null, so callers see one form for "nothing".
   */
  private static String encodeList(LongList list) {
    return list == null || list.isEmpty() ? null : TransferFormat.toFormula(list);
  }
}
