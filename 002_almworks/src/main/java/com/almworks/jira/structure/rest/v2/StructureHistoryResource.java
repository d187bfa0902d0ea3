/*
 * Exposes a structure's forest change history over REST: a list of short version records, and one
 * version with full forest detail. Both endpoints first require VIEW access and answer 403
 * otherwise. ForestHistoryBuilder feeds the HistoryEntry objects streamed by HistoryService into a
 * RestForestHistory and decides after each entry whether to keep going. ForestVersionBuilder turns
 * each entry into a RestForestVersion. It caches users and synchronizers per instance and records
 * item types through an ItemSerializer whose collected types are flushed into the response. Each
 * request creates its own serializer and builder, so caches and collected item types never span
 * requests.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.history.ForestVersion;
import com.almworks.jira.structure.api.structure.history.HistoryConsumer;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v1.data.RestForestHistory;
import com.almworks.jira.structure.rest.v1.data.RestForestVersion;
import com.almworks.jira.structure.rest.data.RestSynchronizer;
import com.almworks.jira.structure.structure.history.HistoryUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.rest.ItemSerializer;
import com.almworks.structure.commons.rest.data.RestUser;
import com.almworks.jira.structure.rest.v1.data.TransferFormat;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/history")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class StructureHistoryResource extends AbstractStructurePluginResource {
  private static final Logger logger = LoggerFactory.getLogger(StructureHistoryResource.class);

  private final StructureManager myStructureManager;
  private final HistoryService myHistoryService;
  private final StructureSyncManager mySyncManager;
  private final RowManager myRowManager;
  private final ItemTypeRegistry myItemTypeRegistry;
  private final DateTimeFormatterFactory myFormatterFactory;

  public StructureHistoryResource(StructurePluginHelper helper, StructureManager structureManager,
    HistoryService historyService, StructureSyncManager syncManager, RowManager rowManager,
    ItemTypeRegistry itemTypeRegistry, DateTimeFormatterFactory formatterFactory) {
    super(helper);
    myStructureManager = structureManager;
    myHistoryService = historyService;
    mySyncManager = syncManager;
    myRowManager = rowManager;
    myItemTypeRegistry = itemTypeRegistry;
    myFormatterFactory = formatterFactory;
  }

  /**
   *  Get forest change history for a given structure id.
   *  
   * @param structureId is the structure identifier
   * @param minVersion is not used
   * @param maxVersion is the version to start the history query from
   * @param maxCount is the maximum number of entries to fetch
   * @param withVersion is the earliest version the history must reach
   */
  @GET
  @Path("/{id}/versions")
  public Response getVersions(@PathParam("id") Long structureId,
    @QueryParam("minVersion") Integer minVersion,
    @QueryParam("maxVersion") Integer maxVersion,
    @QueryParam("maxCount") Integer maxCount,
    @QueryParam("withVersion") Integer withVersion)
  {
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      return forbidden("structure " + structureId + " does not exist or you don't have enough permissions to view it");
    }
    return new ForestHistoryBuilder().build(structureId, minVersion, maxVersion, withVersion, maxCount).getResponse();
  }

  /**
   *  Get a particular structure version with all metadata required for history preview.
   *  
   * @param structureId is the structure identifier
   * @param version is the version
   */
  @GET
  @Path("/{id}/version/{v}")
  public Response getVersion(@PathParam("id") Long structureId, @PathParam("v") Integer version) {
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      return forbidden("structure " + structureId + " does not exist or you don't have enough permissions to view it");
    }

    // The structure check runs before this, so a missing version on an inaccessible structure
    // still gets 403.
    if (version == null) {
      return badRequest("no version specified");
    }
    ForestVersion forestVersion;
    try {
      // History lookup failures are turned into an error response via error(e) rather than
      // propagated.
      forestVersion = myHistoryService.getForestVersion(structureId, version);
    } catch (StructureException e) {
      return error(e);
    }
    // A fresh serializer per request means the item types flushed into this response come only
    // from this version.
    ItemSerializer itemSerializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
    return ok(new ForestVersionBuilder(myHelper, mySyncManager, itemSerializer, myFormatterFactory)
      .createFull(forestVersion));
  }

  // build fills the entity and returns this, so callers chain build(...).getResponse().
  private class ForestHistoryBuilder {
    private RestForestHistory myResponseEntity;
    private Response myErrorResponse;

    /**
     * @param withVersion Earliest structure version to expand to.
     * @param maxCount    Hard limit on the response size
     */
    public ForestHistoryBuilder build(long structureId, Integer minVersion, Integer maxVersion,
      Integer withVersion, Integer maxCount)
    {
      final RestForestHistory history = new RestForestHistory();
      final ItemSerializer itemSerializer = new ItemSerializer(myItemTypeRegistry, myRowManager);
      final ForestVersionBuilder builder = new ForestVersionBuilder(myHelper, mySyncManager, itemSerializer, myFormatterFactory);
      // maxVersion is turned into a history id for the starting point; a null maxVersion passes a
      // null start id and leaves the start to HistoryQuery.
      Long startId = maxVersion == null ? null : HistoryUtil.hid(structureId, maxVersion);
      HistoryQuery query = new HistoryQuery(structureId, startId);

      // A missing maxCount gives the service an effectively unbounded limit.
      int limit = maxCount == null ? Integer.MAX_VALUE : maxCount;
      // The consumer returns true to ask for more entries and false to stop.
      myHistoryService.queryActivity(query, limit, new HistoryConsumer() {
        int count = 0;
        boolean found = false;

        @Override
        public boolean consume(HistoryEntry entry) {
          // The entry is added before the stop test, so the entry that ends the walk is still
          // included.
          history.addVersion(builder.createShort(entry));
          count++;
          if (withVersion != null && entry.getVersion() <= withVersion)
            found = true;
          // With both bounds the walk goes on until withVersion is reached and at least maxCount
          // entries are taken; e.g. maxCount 5 and withVersion 10 over versions 20, 19, ... stops
          // at version 10 with 11 entries, while withVersion 18 stops at version 16 with 5
          // entries.
          if (withVersion != null && maxCount != null)
            return !found || count < maxCount;
          else if (withVersion != null)
            return !found;
          else if (maxCount != null)
            return count < maxCount;
          else return true;
        }
      });

      // Whatever item types the serializer still holds after the walk go on the history object;
      // each short version has already flushed its own.
      history.itemTypes = itemSerializer.flushItemTypes();

      myResponseEntity = history;
      return this;
    }

    public RestForestHistory getResponseEntity() {
      return myResponseEntity;
    }

    /**
     * A stored error response takes precedence over the entity.
     */
    public Response getResponse() {
      if (myErrorResponse != null)
        return myErrorResponse;
      else
        return ok(myResponseEntity);
    }

    public boolean hasErrors() {
      return myErrorResponse != null;
    }
  }

  // Caches users by key and synchronizers by id, so one appearing in many entries of a response is
  // built once per builder instance.
  public class ForestVersionBuilder {
    private final DateTimeFormatter myTimestampFormatter;
    private final StructureSyncManager mySyncManager;
    private final I18nHelper myI18nHelper;
    private final String myBaseUrl;
    private final String myAnonymousAvatarUrl;
    private final ItemSerializer myItemSerializer;

    private final Map<String, RestUser> myUserCache = new HashMap<String, RestUser>();
    private final Map<Long, RestSynchronizer> mySyncCache = new HashMap<Long, RestSynchronizer>();

    public ForestVersionBuilder(StructurePluginHelper helper, StructureSyncManager syncManager, ItemSerializer itemSerializer,
      DateTimeFormatterFactory formatterFactory)
    {
      // Timestamps are formatted for the logged-in user in the relative style.
      myTimestampFormatter = formatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.RELATIVE);
      mySyncManager = syncManager;
      myBaseUrl = StructureUtil.getBaseUrl();
      myAnonymousAvatarUrl = Util.getAnonymousAvatarUrl(myBaseUrl);
      myI18nHelper = helper.getI18n();
      myItemSerializer = itemSerializer;

    }

    public RestForestVersion createShort(HistoryEntry entry) {
      return createShort(entry, true);
    }

    /**
     * createFull passes false so item types keep accumulating until its own final flush; the
     * public overload flushes per version.
     */
    private RestForestVersion createShort(HistoryEntry entry, boolean flushItemTypes) {
      RestForestVersion rfv = new RestForestVersion();
      rfv.structure = entry.getStructure();
      rfv.version = entry.getVersion();
      rfv.timestamp = entry.getTimestamp();
      rfv.dateTimeFormatted = myTimestampFormatter.format(new Date(entry.getTimestamp()));
      rfv.user = getUser(entry.getUserKey());
      Long synchronizer = entry.getSynchronizer();
      // A null synchronizer is mapped to 0, which getSynchronizer turns into a null field.
      rfv.synchronizer = getSynchronizer(synchronizer == null ? 0 : synchronizer);
      List<HistoryEntry.Change> changes = entry.getChanges();
      rfv.changes = new ArrayList<RestForestVersion.Change>(changes.size());
      for (HistoryEntry.Change change : changes) {
        RestForestVersion.Change c = new RestForestVersion.Change();
        c.operation = change.getOperation().getExternalName();
        c.forestSize = change.getForest().size();
        // item details are filled in only for single-row changes
        if (c.forestSize == 1) {
          // Only a single-row change gets item details, so only row 0 is looked up.
          long rowId = change.getForest().getRow(0);
          try {
            StructureRow row = myRowManager.getRow(rowId);
            c.itemId = myItemSerializer.serializeItemId(row.getItemId());
            // pick out additional metadata for top-level item
            if (CoreIdentities.isIssue(row.getItemId())) {
              Issue issue = row.getItem(Issue.class);
              // Key and summary are filled only when getIssueError reports no error for the issue.
              if (myHelper.getIssueError(issue, false) == null) {
                c.issueKey = issue.getKey();
                c.issueSummary = issue.getSummary();
              }
            }
          } catch (MissingRowException e) {
            // row is missing; item details stay empty
          }
        }
        c.moveDirection = change.getDirection();
        rfv.changes.add(c);
      }

      // Flushing here attaches to this version the types recorded while serializing its changed
      // rows.
      if (flushItemTypes) {
        rfv.itemTypes = myItemSerializer.flushItemTypes();
      }

      return rfv;
    }

    public RestForestVersion createFull(ForestVersion version) {
      HistoryEntry entry = version.entry;
      // Relies on createShort emitting changes in the same order as entry.getChanges(), so index i
      // pairs each source change with its REST change; the assert checks the counts only when
      // assertions are enabled.
      RestForestVersion rfv = createShort(entry, false);
      List<HistoryEntry.Change> changes = entry.getChanges();
      assert changes.size() == rfv.changes.size() : changes + " " + rfv.changes;
      for (int i = 0; i < changes.size(); i++) {
        HistoryEntry.Change change = changes.get(i);
        RestForestVersion.Change c = rfv.changes.get(i);
        c.forest = myItemSerializer.serializeItemForest(change.getForest());
        // Empty or missing paths and sibling lists become null instead of an empty formula.
        c.parentPathFrom = encodeList(change.getPathFrom());
        c.precedingSiblingsFrom = encodeList(change.getAfterFrom());
        c.parentPathTo = encodeList(change.getPathTo());
        c.precedingSiblingsTo = encodeList(change.getAfterTo());
      }

      // The full forest is serialized before the final flush, so its item types are included.
      // The short pass does not flush here, so types of changed rows are included as well.
      rfv.fullForest = myItemSerializer.serializeItemForest(version.forest);
      rfv.itemTypes = myItemSerializer.flushItemTypes();

      return rfv;
    }

    /**
     * A user built once is reused for later lookups of the same key within this builder.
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
      return RestUser.fromUserKey(userKey, myBaseUrl, myAnonymousAvatarUrl, myI18nHelper);
    }

    /**
     * Id 0 means no synchronizer; it returns null and is never cached.
     */
    public RestSynchronizer getSynchronizer(long id) {
      if (id == 0)
        return null;
      RestSynchronizer sync = mySyncCache.get(id);
      if (sync == null) {
        sync = createSynchronizer(id);
        mySyncCache.put(id, sync);
      }
      return sync;
    }

    public RestSynchronizer createSynchronizer(long id) {
      // Without a sync manager the description is still computed, from a null instance.
      SyncInstance instance = mySyncManager != null
        ? mySyncManager.getInstalledSynchronizer(id)
        : null;
      String description = Util.getSyncConfigDescription(instance, myI18nHelper);
      RestSynchronizer rs = new RestSynchronizer();
      rs.id = id;
      rs.description = description;
      return rs;
    }

    /**
     * Null or empty lists yield null; anything else is encoded with TransferFormat.toFormula.
     */
    private String encodeList(LongList list) {
      if (list == null || list.isEmpty())
        return null;
      else
        return TransferFormat.toFormula(list);
    }
  }
}
