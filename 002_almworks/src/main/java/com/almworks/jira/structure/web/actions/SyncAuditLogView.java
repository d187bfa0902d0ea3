/*
 * Serves the system-admin page that shows the synchronization audit log, either as an HTML table
 * or as a downloaded JSON file. action() turns the date and time query fields into a millisecond
 * range and then either streams JSON or redirects once so the results table is shown.
 * getActionGroups() then queries SyncAuditLog with the instance id, structure id and range.
 * Templates call the public helpers (formatDateTime, isUndoing, processDescription,
 * formatSyncLabel) while rendering each group, all sharing the user's time zone and the
 * raw-timestamps flag.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.structure.Structure;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.StructureSynchronizer;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog.ActionGroup;
import com.almworks.jira.structure.api2g.sync.SyncInstance;
import com.almworks.jira.structure.api2g.sync.UndoingSynchronizer;
import com.almworks.jira.structure.services.ExtensionService;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.MapObject;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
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

import static org.apache.commons.lang.StringUtils.isEmpty;

/**
 * Displays the synchronization audit log in a table.
 */
public class SyncAuditLogView extends StructureAdminActionSupport {
  private static final Logger log = LoggerFactory.getLogger(SyncAuditLogView.class);
  /**
   * Tried in this order by parseDateTime. DateFormat.parse(String) may stop before the end of the
   * text, so "HH:mm" alone would accept "12:30:45" and drop the seconds. The longer patterns with
   * millis and offsets therefore come first, so the fullest match wins.
   */
  private static final List<String> TIME_PATTERNS = Arrays.asList(
    "hh:mm:ss.SSS a XX", "hh:mm:ss.SSS a Z", "HH:mm:ss.SSS XX", "HH:mm:ss.SSS Z",
    "hh:mm:ss.SSS a", "HH:mm:ss.SSS",
    "hh:mm:ss a", "HH:mm:ss",
    "hh:mm a", "HH:mm"
  );

  /**
   * Shared mapper for the JSON download. The module writes a MapObject's toString text into the
   * output unquoted, as a raw JSON value.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  static {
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
   * Used by getActionGroups to drop groups that contain no actions when showEmpty is off.
   */
  private static final La<ActionGroup, Boolean> HAS_ACTIONS = new La<ActionGroup, Boolean>() {
    @Override
    public Boolean la(ActionGroup gr) { return !gr.getActions().isEmpty(); }
  };
  private static final Joiner COMMA_JOINER = Joiner.on(",");

  /**
   * Read from a system property when the action is created, defaulting to 1000. It is only exposed
   * to templates through getMaxGroups.
   */
  private final int myMaxGroups = Integer.getInteger("structure.syncAuditLog.maxGroups", 1000);
  private final DateTimeFormatter myIso8601DateParser;  
  private final StructureManager myStructureManager;
  private final StructureSyncManager mySyncManager;
  private final ExtensionService.StructureSynchronizers myStructureSynchronizers;
  private final SyncAuditLog mySyncAuditLog;
  private final DateFormat myTimestampDisplayFormat;
  private final TimeZone myUserTz;
  private final String myBaseUrl;
  /**
   * Per-request cache for isUndoing, keyed by sync instance id, so each instance's synchronizer is
   * looked up once per page render.
   */
  private final LongObjHppcOpenHashMap<Boolean> myUndoingSynchronizers = new LongObjHppcOpenHashMap<>();

  // query
  private Long mySyncInstanceId;
  private Long myStructureId;
  private String myDateFrom;
  private String myTimeFrom;
  private String myDateTo;
  private String myTimeTo;
  private boolean myShowEmpty;

  // derived
  private long myTimestampFrom;
  /**
   * Range bounds in epoch millis, set by action(). Long.MIN_VALUE and Long.MAX_VALUE mean
   * unbounded. They also mark open ends in writeJson and getFilename.
   */
  private long myTimestampTo;
  /**
   * When true, timestamps are shown as plain millis both in the table and in description values.
   */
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
    // Date-only fields are parsed with the logged-in user's ISO date formatter, while date-time
    // fields go through SimpleDateFormat set to myUserTz.
    myIso8601DateParser = formatterForLoggedInUser.withStyle(DateTimeStyle.ISO_8601_DATE);
    myUserTz = tzService.getUserTimeZoneInfo(new JiraServiceContextImpl(StructureAuth.getUser())).toTimeZone();
    myTimestampDisplayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS XX");
    myTimestampDisplayFormat.setTimeZone(myUserTz);
    String baseUrl = StructureUtil.nn(applicationProperties.getBaseUrl(UrlMode.RELATIVE));
    // Forces a trailing slash so processDescriptionValue can append "secure/..." directly, e.g.
    // "/jira" becomes "/jira/".
    if (!baseUrl.endsWith("/")) {
      baseUrl += "/";
    }
    myBaseUrl = baseUrl;
  }

  /**
   * Checks the admin first, then parses both bounds before either branch, because the JSON
   * download and the table both read myTimestampFrom and myTimestampTo. A save returns NONE since
   * the response body has already been written.
   */
  protected String action() throws ResultException {
    checkSystemAdmin();
    myTimestampFrom = parseTimestamp(myDateFrom, "dateFrom", myTimeFrom, "timeFrom", Long.MIN_VALUE);
    myTimestampTo = parseTimestamp(myDateTo, "dateTo", myTimeTo, "timeTo", Long.MAX_VALUE);
    if (isSave()) {
      try {
        writeJson(getActionGroups());
        return NONE;
      } catch (IOException e) {
        log.warn("cannot write JSON", e);
        return ERROR;
      }
    }
    // A fresh request with no errors and no "entries" parameter is redirected once. The added
    // parameter makes the second request fall through to SUCCESS.
    if (shouldJumpToTable()) {
      return jumpToTable();
    }
    return SUCCESS;
  }

  private static boolean isSave() {
    return !isEmpty(getString("save"));
  }

  private boolean shouldJumpToTable() {
    return !hasAnyErrors() && isEmpty(getString("entries"));
  }

  private String jumpToTable() {
    // Keeps the user's filters in the redirect, e.g. "structureId=5" becomes
    // "structureId=5&entries=true" with an "#entries" anchor.
    String query = getHttpRequest().getQueryString();
    if (query == null) {
      query = "entries=true";
    } else {
      query += "&entries=true";
    }
    return getRedirect("/secure/SyncAuditLogView.jspa?" + query + "#entries");
  }

  public List<ActionGroup> getActionGroups() {
    long syncInstanceId = StructureUtil.nnl(mySyncInstanceId);
    long structureId = StructureUtil.nnl(myStructureId);
    // make timestampTo inclusive without overflowing at Long.MAX_VALUE
    long to = Math.max(myTimestampTo, myTimestampTo + 1);
    List<ActionGroup> actions = mySyncAuditLog.getActions(syncInstanceId, structureId, myTimestampFrom, to);
    return myShowEmpty ? actions : HAS_ACTIONS.filter(actions);
  }

  /**
   * Returns defaultValue when both fields are empty. A time field holding a bare number is taken
   * as epoch millis. An empty time field parses the date alone, and otherwise date and time are
   * parsed together. On failure it records a form error and returns -defaultValue - 1, which wraps
   * to the opposite extreme: from becomes Long.MAX_VALUE and to becomes Long.MIN_VALUE, so the
   * range matches nothing.
   */
  private long parseTimestamp(
    String dateStr, String dateFieldName, String timeStr, String timeFieldName, long defaultValue)
  {
    if (isEmpty(dateStr) && isEmpty(timeStr)) return defaultValue;
    try {
      // Long.parseLong throws NumberFormatException on null or non-numeric text, so that path
      // simply falls through to date parsing.
      long tsFromTime = Long.parseLong(timeStr);
      // With raw millis the date field is cleared, so the redisplayed form does not show a date
      // that was ignored.
      if ("dateFrom".equals(dateFieldName)) {
        setDateFrom(null);
      } else {
        setDateTo(null);
      }
      return tsFromTime;
    } catch (NumberFormatException e) {
      log.debug("Failed to parse timestamp from {}: {}", timeFieldName, e.getMessage());
    }

    if (isEmpty(timeStr)) {
      try {
        return myIso8601DateParser.parse(dateStr).getTime();
      } catch (IllegalArgumentException e) {
        log.warn("Cannot parse date '" + dateStr + "' (" + timeFieldName + "). Expected yyyy-MM-dd. " + e.getMessage());
        addError(dateFieldName, getText("str.admin.support.syncAuditLog.error.invalidTimeFormat", "'yyyy-MM-dd'"));
        return -defaultValue - 1;
      }
    }

    // With no date the time field must carry its own date, since every pattern below is tried with
    // a "yyyy-MM-dd " prefix.
    String dateTimeStr = isEmpty(dateStr) ? timeStr : dateStr + " " + timeStr;
    Long tsFromDateTime = parseDateTime(dateTimeStr, true);
    if (tsFromDateTime != null) return tsFromDateTime;

    // Picks the error message: a time that parses without a date means the date is missing. A time
    // field that already parses with a date prefix means the date field is redundant. Otherwise
    // the format is rejected and all accepted patterns are listed.
    if (isEmpty(dateStr) && parseDateTime(timeStr, false) != null) {
      addError(dateFieldName, getText("str.admin.support.syncAuditLog.error.noDate"));
    } else if (!isEmpty(dateStr) && parseDateTime(timeStr, true) != null) {
      addError(dateFieldName, getText("str.admin.support.syncAuditLog.error.superfluousDate"));
    } else {
      String patterns = "'" + Joiner.on("', '").join(TIME_PATTERNS) + "'";
      addError(timeFieldName, getText("str.admin.support.syncAuditLog.error.invalidTimeFormat", patterns));
    }
    return -defaultValue - 1;
  }

  @Nullable
  private Long parseDateTime(String dateTimeStr, boolean withDate) {
    for (String pattern : TIME_PATTERNS) {
      try {
        SimpleDateFormat fmt = new SimpleDateFormat(withDate ? "yyyy-MM-dd " + pattern : pattern);
        fmt.setTimeZone(myUserTz);
        return fmt.parse(dateTimeStr).getTime();
      } catch (ParseException ignored) {}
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

  // for templates
  public String formatDateTime(long timestamp) {
    // Raw mode prints the millis number, e.g. "1700000000000". Otherwise it uses the full date,
    // millis and offset format in the user's time zone.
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
      // Uses PermissionLevel.NONE. Any StructureException becomes null, which processDescription
      // accepts as "no structure".
      return myStructureManager.getStructure(structureId, PermissionLevel.NONE);
    } catch (StructureException e) {
      log.debug("Cannot access structure #" + structureId, e);
      return null;
    }
  }

  // for templates
  public boolean isUndoing(long syncInstanceId) {
    // On a hit, lget() returns the value found by this containsKey lookup.
    if (myUndoingSynchronizers.containsKey(syncInstanceId)) {
      return myUndoingSynchronizers.lget();
    }
    boolean undoing;
    SyncInstance sync = mySyncManager.getInstalledSynchronizer(syncInstanceId);
    if (sync != null) {
      undoing = sync.getSynchronizer() instanceof UndoingSynchronizer;
    } else {
      // Sync doesn't exist any longer, so we can't tell whether it was undoing; treat it as not undoing.
      undoing = false;
    }
    myUndoingSynchronizers.put(syncInstanceId, undoing);
    return undoing;
  }

  public String jsonList(List<?> list) {
    // Writes each element's toString unquoted between brackets, e.g. [1, 2] gives "[1,2]".
    return "[" + COMMA_JOINER.join(list) + "]";
  }

  // Converts MapObject to ImmutableMap and converts some values to a more readable format for JSON output.
  public MapObject processDescription(MapObject description, @Nullable Structure structure) {
    // Built per call with a time-only format in the user's zone, because description timestamps
    // are shown without a date.
    DateFormat tsFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    tsFormat.setTimeZone(myUserTz);
    Long structureId = structure == null ? null : structure.getId();
    return new MapObject(processDescription0(description, structureId, tsFormat, ""));
  }

  /**
   * Rebuilds the description recursively. Lists of objects and nested objects are processed with
   * the current key passed as parentKey. Leaf values go through processDescriptionValue.
   */
  public Map<String, Object> processDescription0(
    MapObject description, Long structureId, DateFormat tsFormat, String parentKey)
  {
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    for (String key : description.keys()) {
      Object value;
      List<MapObject> mapObjList = description.getObjectList(key);
      if (!mapObjList.isEmpty()) {
        List<Map<String, Object>> newMapObjList = new ArrayList<>(mapObjList.size());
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
      // Null values are skipped because ImmutableMap.Builder rejects null keys and values.
      if (value != null) {
        builder.put(key, value);
      }
    }
    return builder.build();
  }

  private Object processDescriptionValue(String key, String parentKey, Long structureId, DateFormat tsFormat, Object value) {
    // A numeric "version" under "structureEvents" becomes a link object when the structure is
    // known, e.g. base "/jira/", structure 12 and version 3 give
    // "/jira/secure/StructureBoard.jspa?s=12&v=3".
    if (isStructureVersionKey(key, parentKey) && structureId != null && value instanceof Number) {
      int versionId = ((Number) value).intValue();
      String url = String.format("%ssecure/StructureBoard.jspa?s=%d&v=%d", myBaseUrl, structureId, versionId);
      return ImmutableMap.of("type", "link", "url", url, "text", versionId);
    }
    // Numeric timestamps under "jiraEvents" or "structureEvents" are formatted with tsFormat
    // unless raw timestamps were requested. Other values pass through unchanged.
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
    // Empty module keys yield null. Keys whose synchronizer is not registered get a localized
    // "unavailable" text that includes the key, instead of a label.
    if (isEmpty(moduleKey)) return null;
    StructureSynchronizer synchronizer = myStructureSynchronizers.getSynchronizer(moduleKey);
    if (synchronizer == null) {
      return getText("str.admin.support.syncAuditLog.synchronizer.unavailable", moduleKey);
    } else {
      return synchronizer.getDescriptor().getLabel();
    }
  }

  public int getMaxGroups() {
    return myMaxGroups;
  }

  private void writeJson(List<ActionGroup> actionGroups) throws IOException {
    HttpServletResponse resp = ActionContext.getResponse();
    String filename = getFilename(myTimestampFrom, myTimestampTo, mySyncInstanceId, myStructureId);
    // Clears any buffered output and headers before setting the JSON download headers.
    resp.reset();
    resp.setBufferSize(8192);
    resp.setHeader("Content-Type", "application/json");
    resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    // An open-ended range has no fixed end, so the download is stamped with the current time and
    // set to expire immediately.
    if (myTimestampTo == Long.MAX_VALUE) { // request comes from the current time, not from a particular fixed moment
      resp.setDateHeader("Last-Modified", System.currentTimeMillis());
      resp.setDateHeader("Expires", System.currentTimeMillis() + 1); // set immediate expiration
    }
    // The mapper writes straight to the servlet stream, which try-with-resources closes
    // afterwards.
    try (ServletOutputStream os = resp.getOutputStream()) {
      OBJECT_MAPPER.writeValue(os, actionGroups);
    }
  }

  private static String getFilename(long timestampFrom, long timestampTo, Long syncInstanceId, Long structureId) {
    // Timestamps in the name are always in GMT and do not depend on the user's zone. With
    // unbounded range and null ids the name is
    // "sync-audit-log-start-end-allSyncs-allStructures.json".
    DateFormat simpleTsFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
    simpleTsFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String from = timestampFrom == Long.MIN_VALUE ? "start" : simpleTsFormat.format(timestampFrom);
    String to = timestampTo == Long.MAX_VALUE ? "end" : simpleTsFormat.format(timestampTo);
    String syncIdStr = syncInstanceId == null ? "allSyncs" : syncInstanceId.toString();
    String structureIdStr = structureId == null ? "allStructures" : structureId.toString();
    return "sync-audit-log-" + from + "-" + to + "-" + syncIdStr + "-" + structureIdStr + ".json";
  }
}
