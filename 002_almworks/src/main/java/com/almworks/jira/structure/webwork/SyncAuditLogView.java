/*
 * Lets a system administrator browse or download the synchronization audit log, filtered by sync
 * instance, structure and time range. Request parameters arrive through the setters. action()
 * checks admin rights and turns the date and time fields into millisecond bounds. It then streams
 * the matching action groups as a JSON attachment when "save" is present, redirects once to the
 * same URL with "entries=true", or renders the page. The template then calls getActionGroups and
 * the formatting helpers, which use the user's time zone captured at construction.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.sync.UndoingSynchronizer;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.lifecycle.ExtensionService;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;
import webwork.action.ResultException;

@SupportedMethods(RequestMethod.GET)
public class SyncAuditLogView extends StructureAdminActionSupport {
  private static final Logger log = LoggerFactory.getLogger(SyncAuditLogView.class);

  /**
   * Tried in this order by parseDateTime. DateFormat.parse accepts a matching prefix and ignores
   * trailing text, so the longer patterns must come first. For example, "10:00:00.000 PM" fails
   * the zoned patterns and is taken by "hh:mm:ss.SSS a"; if "HH:mm:ss.SSS" came first, it would
   * parse the prefix and drop the PM.
   */
  private static final List<String> TIME_PATTERNS = Arrays.asList(
    "HH:mm:ss.SSS XX", "HH:mm:ss.SSS Z", "hh:mm:ss.SSS a XX", "hh:mm:ss.SSS a Z", "hh:mm:ss.SSS a", "HH:mm:ss.SSS",
    "hh:mm:ss a", "HH:mm:ss",
    "hh:mm a", "HH:mm");

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  static {
    // The serializer writes each MapObject's toString() into the output as a raw value, so that
    // text is neither quoted nor escaped and is not serialized as a bean.
    SimpleModule mapObjectModule = new SimpleModule("mapObject", new Version(3, 0, 0, ""));
    mapObjectModule.addSerializer(MapObject.class, new JsonSerializer<MapObject>() {
      @Override
      public void serialize(MapObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeRawValue(value.toString());
      }
    });
    OBJECT_MAPPER.registerModule(mapObjectModule);
  }

  /**
   * The predicate getActionGroups filters with when empty groups are not requested; it answers
   * true for a group holding at least one action.
   */
  private static final La<SyncAuditLog.ActionGroup, Boolean> HAS_ACTIONS = new La<SyncAuditLog.ActionGroup, Boolean>() {
    @Override
    public Boolean la(SyncAuditLog.ActionGroup actionGroup) {
      return !actionGroup.getActions().isEmpty();
    }
  };

  private static final Joiner COMMA_JOINER = Joiner.on(",");

  /**
   * Read once per action instance, defaulting to 1000, and only exposed to the page through
   * getMaxGroups.
   */
  private final int myMaxGroups = DarkFeatures.getInteger("structure.syncAuditLog.maxGroups", 1000);

  private final DateTimeFormatter myIso8601DateParser;
  private final StructureManager myStructureManager;
  private final StructureSyncManager mySyncManager;
  private final ExtensionService.StructureSynchronizers myStructureSynchronizers;
  private final SyncAuditLog mySyncAuditLog;
  private final DateFormat myTimestampDisplayFormat;
  private final TimeZone myUserTz;
  private final String myBaseUrl;

  /**
   * Memo for isUndoing, keyed by sync instance id; it lives only as long as this action instance.
   */
  private final LongObjHppcOpenHashMap<Boolean> myUndoingSynchronizers = new LongObjHppcOpenHashMap<Boolean>();

  private Long mySyncInstanceId;
  private Long myStructureId;
  private String myDateFrom, myTimeFrom, myDateTo, myTimeTo;
  private boolean myShowEmpty;
  /**
   * Computed in action(). Long.MIN_VALUE and Long.MAX_VALUE mean the bound was left open, and a
   * field that fails to parse yields the opposite extreme (see parseTimestamp).
   */
  private long myTimestampFrom;
  private long myTimestampTo;
  private boolean myRawTimestamps;

  public SyncAuditLogView(DateTimeFormatterFactory dateTimeFormatterFactory, TimeZoneService tzService,
    ApplicationProperties applicationProperties, StructureLicenseManager licenseManager,
    StructurePluginHelper helper, StructureManager structureManager, ExtensionService extensionService,
    StructureSyncManager syncManager, SyncAuditLog syncAuditLog)
  {
    super(licenseManager, helper);
    myStructureManager = structureManager;
    mySyncManager = syncManager;
    myStructureSynchronizers = extensionService.getStructureSynchronizers();
    mySyncAuditLog = syncAuditLog;

    DateTimeFormatter formatterForLoggedInUser = dateTimeFormatterFactory.formatter().forLoggedInUser();
    myIso8601DateParser = formatterForLoggedInUser.withStyle(DateTimeStyle.ISO_8601_DATE);
    myUserTz = tzService.getUserTimeZoneInfo(new JiraServiceContextImpl(StructureAuth.getUser())).toTimeZone();
    // Full timestamps on the page carry milliseconds and the numeric offset, rendered in the
    // viewing user's zone rather than the server's.
    myTimestampDisplayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS XX");
    myTimestampDisplayFormat.setTimeZone(myUserTz);

    String baseUrl = StructureUtil.nn(applicationProperties.getBaseUrl(UrlMode.RELATIVE));
    // A trailing slash is guaranteed so processDescriptionValue can append
    // "secure/StructureBoard.jspa" directly.
    if (!baseUrl.endsWith("/")) baseUrl += "/";
    myBaseUrl = baseUrl;
  }

  @Override
  protected String action() throws ResultException {
    // The admin check runs before any parameter is parsed or data is read.
    checkSystemAdmin();
    myTimestampFrom = parseTimestamp(myDateFrom, "dateFrom", myTimeFrom, "timeFrom", Long.MIN_VALUE);
    myTimestampTo = parseTimestamp(myDateTo, "dateTo", myTimeTo, "timeTo", Long.MAX_VALUE);
    // The download writes the response itself, so NONE tells webwork not to render a view. A write
    // failure is logged and turned into ERROR.
    if (isSave()) {
      try {
        writeJson(getActionGroups());
        return NONE;
      } catch (IOException e) {
        log.warn("cannot write JSON", e);
        return ERROR;
      }
    }
    // The first valid request has no "entries" parameter and is redirected to itself with it
    // added. The second request therefore renders SUCCESS, and the anchor scrolls to the table.
    // When there are errors, the redirect is skipped so the messages stay on screen.
    if (shouldJumpToTable())
      return jumpToTable();
    else
      return SUCCESS;
  }

  private static boolean isSave() {
    return !StringUtils.isEmpty(getString("save"));
  }

  private boolean shouldJumpToTable() {
    return !hasAnyErrors() && StringUtils.isEmpty(getString("entries"));
  }

  private String jumpToTable() {
    String query = getHttpRequest().getQueryString();
    // A request without any query string gets "entries=true" as its only parameter instead of a
    // leading "&".
    if (query == null)
      query = "entries=true";
    else
      query += "&entries=true";
    return getRedirect("/secure/SyncAuditLogView.jspa?" + query + "#entries");
  }

  public List<SyncAuditLog.ActionGroup> getActionGroups() {
    long syncInstanceId = StructureUtil.nnl(mySyncInstanceId);
    long structureId = StructureUtil.nnl(myStructureId);
    // Passes one millisecond past the chosen end. When myTimestampTo is Long.MAX_VALUE, the +1
    // wraps to Long.MIN_VALUE and Math.max keeps Long.MAX_VALUE.
    long to = Math.max(myTimestampTo, myTimestampTo + 1); // catch overflow
    List<SyncAuditLog.ActionGroup> actions =
      mySyncAuditLog.getActions(syncInstanceId, structureId, myTimestampFrom, to);
    return myShowEmpty ? actions : HAS_ACTIONS.filter(actions);
  }

  /**
   * Resolves one date field and one time field into epoch millis. If both are empty, the default
   * is returned. A time that parses as a long is taken as raw millis. A date alone is read as an
   * ISO date. Otherwise the date and time together are matched against TIME_PATTERNS. On failure,
   * an error is attached to the field judged at fault.
   */
  private long parseTimestamp(String dateStr, String dateFieldName, String timeStr, String timeFieldName, long defaultValue) {
    if (StringUtils.isEmpty(dateStr) && StringUtils.isEmpty(timeStr))
      return defaultValue;
    try {
      // Long.parseLong throws NumberFormatException for null or "" as well, so a date with an
      // empty time falls through to the later branches.
      long tsFromTime = Long.parseLong(timeStr);
      // The matching date field is cleared, so the redisplayed form carries only the numeric time
      // for this bound.
      if ("dateFrom".equals(dateFieldName))
        setDateFrom(null);
      else
        setDateTo(null);
      return tsFromTime;
    } catch (NumberFormatException e) {
      log.debug("Failed to parse timestamp from {}: {}", timeFieldName, e.getMessage());
    }
    if (StringUtils.isEmpty(timeStr)) {
      // only date provided - we are lenient and accept zero time
      try {
        return myIso8601DateParser.parse(dateStr).getTime();
      } catch (IllegalArgumentException e1) {
        log.warn("Cannot parse date '" + dateStr + "' (" + timeFieldName + "). Expected yyyy-MM-dd. " + e1.getMessage());
        addError(dateFieldName, getText("str.admin.support.syncAuditLog.error.invalidTimeFormat", "'yyyy-MM-dd'"));
        // Worked through for an invalid value: for "from", -Long.MIN_VALUE overflows back to
        // Long.MIN_VALUE and minus one gives Long.MAX_VALUE; for "to", -Long.MAX_VALUE - 1 is
        // Long.MIN_VALUE. The resulting range is inverted.
        return -defaultValue - 1;
      }
    }
    // With no date, the time text itself must match "yyyy-MM-dd" plus a pattern, so this succeeds
    // only if the whole date and time was typed into the time field.
    String dateTimeStr = StringUtils.isEmpty(dateStr) ? timeStr : dateStr + " " + timeStr;
    Long tsFromDateTime = parseDateTime(dateTimeStr, true);
    if (tsFromDateTime != null)
      return tsFromDateTime;

    // Decides which message fits. With an empty date, "10:15" parses as a bare time, giving
    // "noDate" on the date field. With a date present and a time field that already contains a
    // date, the result is "superfluousDate". Anything else reports an invalid time and lists every
    // accepted pattern.
    if (StringUtils.isEmpty(dateStr) && parseDateTime(timeStr, false) != null)
      addError(dateFieldName, getText("str.admin.support.syncAuditLog.error.noDate"));
    else if (!StringUtils.isEmpty(dateStr) && parseDateTime(timeStr, true) != null)
      addError(dateFieldName, getText("str.admin.support.syncAuditLog.error.superfluousDate"));
    else {
      String patterns = "'" + Joiner.on("', '").join(TIME_PATTERNS) + "'";
      addError(timeFieldName, getText("str.admin.support.syncAuditLog.error.invalidTimeFormat", patterns));
    }

    return -defaultValue - 1;
  }

  @Nullable
  private Long parseDateTime(String dateTimeStr, boolean withDate) {
    for (String pattern : TIME_PATTERNS) {
      try {
        // A new formatter is built for each attempt, prefixed with "yyyy-MM-dd " when a date is
        // expected, and set to the user's zone so entered times mean local wall-clock time.
        SimpleDateFormat fmt = new SimpleDateFormat(withDate ? "yyyy-MM-dd " + pattern : pattern);
        fmt.setTimeZone(myUserTz);
        return fmt.parse(dateTimeStr).getTime();
      } catch (ParseException e) {
        // ignored - try next pattern
      }
    }
    return null;
  }

  public Long getSyncInstanceId() {
    return mySyncInstanceId;
  }

  public void setSyncInstanceId(Long syncInstanceId) {
    mySyncInstanceId = syncInstanceId;
  }

  public Long getStructureId() {
    return myStructureId;
  }

  public void setStructureId(Long structureId) {
    myStructureId = structureId;
  }

  public String getDateFrom() {
    return myDateFrom;
  }

  public void setDateFrom(String dateFrom) {
    myDateFrom = dateFrom;
  }

  public String getTimeFrom() {
    return myTimeFrom;
  }

  public void setTimeFrom(String timeFrom) {
    myTimeFrom = timeFrom;
  }

  public String getDateTo() {
    return myDateTo;
  }

  public void setDateTo(String dateTo) {
    myDateTo = dateTo;
  }

  public String getTimeTo() {
    return myTimeTo;
  }

  public void setTimeTo(String timeTo) {
    myTimeTo = timeTo;
  }

  public String formatDateTime(long timestamp) {
    // In raw mode the page shows the millisecond number itself; otherwise it uses the user-zone
    // display format.
    return myRawTimestamps ? String.valueOf(timestamp) : myTimestampDisplayFormat.format(timestamp);
  }

  public boolean isRawTimestamps() {
    return myRawTimestamps;
  }

  public void setRawTimestamps(boolean rawTimestamps) {
    myRawTimestamps = rawTimestamps;
  }

  public boolean isShowEmpty() {
    return myShowEmpty;
  }

  public void setShowEmpty(boolean showEmpty) {
    myShowEmpty = showEmpty;
  }

  @Nullable
  public Structure getStructure(long structureId) {
    try {
      // Looked up with PermissionLevel.NONE. Any StructureException is logged at debug level and
      // becomes null, so the page can still list entries for structures it cannot load.
      return myStructureManager.getStructure(structureId, PermissionLevel.NONE);
    } catch (StructureException e) {
      log.debug("Cannot access structure #" + structureId, e);
      return null;
    }
  }

  public boolean isUndoing(long syncInstanceId) {
    // lget returns the value found by the containsKey call just before it, so the two calls must
    // stay adjacent on this map.
    if (myUndoingSynchronizers.containsKey(syncInstanceId)) {
      return myUndoingSynchronizers.lget();
    }
    boolean undoing;
    SyncInstance sync = mySyncManager.getInstalledSynchronizer(syncInstanceId);
    if (sync != null) {
      undoing = sync.getSynchronizer() instanceof UndoingSynchronizer;
    } else
      undoing = false;
    myUndoingSynchronizers.put(syncInstanceId, undoing);
    return undoing;
  }

  public String jsonList(List<?> list) {
    // Joins each element's toString() with commas inside brackets, with no quoting or escaping; a
    // list of 1 and 2 becomes "[1,2]".
    return "[" + COMMA_JOINER.join(list) + "]";
  }

  public MapObject processDescription(MapObject description, @Nullable Structure structure) {
    // A fresh time-only formatter in the user's zone is built for each call. A null structure
    // leaves structureId null, which turns off version links.
    DateFormat tsFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    tsFormat.setTimeZone(myUserTz);
    Long structureId = structure == null ? null : structure.getId();
    return new MapObject(processDescription0(description, structureId, tsFormat, ""));
  }

  /**
   * Rebuilds the description map recursively. A list of objects becomes a list of maps, a nested
   * object becomes a map, and each leaf passes through processDescriptionValue. parentKey is the
   * key this object sits under, and list elements get the list's key, so leaf rewriting depends on
   * both the key and its parent.
   */
  public Map<String, Object> processDescription0(MapObject description, Long structureId, DateFormat tsFormat, String parentKey) {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    for (String key : description.keys()) {
      List<MapObject> mapObjList = description.getObjectList(key);
      Object value;
      if (!mapObjList.isEmpty()) {
        List<Map<String, Object>> newMapObjList = new ArrayList<Map<String, Object>>(mapObjList.size());
        for (MapObject childMapObj : mapObjList) {
          newMapObjList.add(processDescription0(childMapObj, structureId, tsFormat, key));
        }
        value = newMapObjList;
      } else {
        MapObject childMapObj = description.getObject(key);
        if (childMapObj != null) {
          value = processDescription0(childMapObj, structureId, tsFormat, key);
        } else {
          value = processDescriptionValue(key, parentKey, structureId, tsFormat, description.get(key));
        }
      }
      // ImmutableMap.Builder rejects null values, so keys whose processed value is null are left
      // out.
      if (value != null) builder.put(key, value);
    }
    return builder.build();
  }

  private Object processDescriptionValue(String key, String parentKey, Long structureId, DateFormat tsFormat, Object value) {
    // A numeric "version" under "structureEvents" becomes a link descriptor. For structure 12 and
    // version 5, the url is the base URL plus "secure/StructureBoard.jspa?s=12&v=5", with text 5.
    // intValue truncates larger numbers.
    if (isStructureVersionKey(key, parentKey) && structureId != null && value instanceof Number) {
      int versionId = ((Number) value).intValue();
      String url = String.format("%ssecure/StructureBoard.jspa?s=%d&v=%d", myBaseUrl, structureId, versionId);
      return ImmutableMap.of("type", "link", "url", url, "text", versionId);
    }
    // A numeric "timestamp" under "jiraEvents" or "structureEvents" is shown as time of day only,
    // unless raw timestamps were requested.
    if (isTimestampKey(key, parentKey) && !myRawTimestamps && value instanceof Number) {
      long timestamp = ((Number) value).longValue();
      return tsFormat.format(timestamp);
    }
    return value;
  }

  private static boolean isTimestampKey(String key, String parentKey) {
    return "timestamp".equals(key) && ("jiraEvents".equals(parentKey) || "structureEvents".equals(parentKey));
  }

  private static boolean isStructureVersionKey(String key, String parentKey) {
    return "version".equals(key) && "structureEvents".equals(parentKey);
  }

  @Nullable
  public String formatSyncLabel(String moduleKey) {
    // An empty module key yields null. A key with no registered synchronizer yields the localized
    // "unavailable" text naming the key; otherwise the descriptor's label is returned.
    if (StringUtils.isEmpty(moduleKey)) {
      return null;
    }
    StructureSynchronizer synchronizer = myStructureSynchronizers.getSynchronizer(moduleKey);
    if (synchronizer == null) {
      return getText("str.admin.support.syncAuditLog.synchronizer.unavailable", moduleKey);
    }
    return synchronizer.getDescriptor().getLabel();
  }

  public int getMaxGroups() {
    return myMaxGroups;
  }

  private void writeJson(List<SyncAuditLog.ActionGroup> actionGroups) throws IOException {
    HttpServletResponse resp = ActionContext.getResponse();
    String filename = getFilename(myTimestampFrom, myTimestampTo, mySyncInstanceId, myStructureId);
    // reset discards any buffered output and headers before the attachment headers are set.
    resp.reset();
    resp.setBufferSize(8192);
    resp.setHeader("Content-Type", "application/json");
    resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    // An open-ended range can still gain entries, so the download is marked modified now and
    // expiring one millisecond later.
    if (myTimestampTo == Long.MAX_VALUE) {
      resp.setDateHeader("Last-Modified", System.currentTimeMillis());
      resp.setDateHeader("Expires", System.currentTimeMillis() + 1);
    }
    // Try-with-resources closes the servlet stream once Jackson has written the list.
    try (ServletOutputStream os = resp.getOutputStream()) {
      OBJECT_MAPPER.writeValue(os, actionGroups);
    }
  }

  private static String getFilename(long timestampFrom, long timestampTo, Long syncInstanceId, Long structureId) {
    // Bounds are written as compact GMT timestamps, open bounds as "start" and "end", and null ids
    // as "allSyncs" and "allStructures". For example, no bounds with sync 3 and no structure gives
    // "sync-audit-log-start-end-3-allStructures.json".
    DateFormat simpleTsFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
    simpleTsFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String from = timestampFrom == Long.MIN_VALUE ? "start" : simpleTsFormat.format(timestampFrom);
    String to = timestampTo == Long.MAX_VALUE ? "end" : simpleTsFormat.format(timestampTo);
    String syncIdStr = syncInstanceId == null ? "allSyncs" : syncInstanceId.toString();
    String structureIdStr = structureId == null ? "allStructures" : structureId.toString();
    return "sync-audit-log-" + from + "-" + to + "-" + syncIdStr + "-" + structureIdStr + ".json";
  }
}
