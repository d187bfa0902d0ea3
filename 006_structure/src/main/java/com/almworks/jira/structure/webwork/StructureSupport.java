/*
 * Admin page action for support settings: it requires system admin rights, then either builds a
 * plain-text statistics report or, on an executed submit, saves the statistics sending flag and
 * redirects back. The report is built by actionShowStatistics and stored in a field that the view
 * reads through getStatisticsReport and the line-count getters, so those getters only have content
 * after the showStatistics path has run. getDateIso8601 gives today's date in the user's time
 * zone, shifted by a number of days.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.statistics.StatisticsReport;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.timezone.TimeZoneService;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import webwork.action.ResultException;

/**
 * GET serves the page and the report, and POST saves the sending flag.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureSupport extends StructureAdminActionSupport {
  // Used both as the request parameter name and as the result name returned when the report is
  // shown.
  private static final String SHOW_STATISTICS = "showStatistics";

  private final StructureStatisticsManager myStatisticsManager;
  private final TimeZoneService myTzService;
  // Set only by actionShowStatistics and stays null on every other path.
  private String myStatisticsReport;

  public StructureSupport(StructureLicenseManager licenseManager, StructurePluginHelper helper, StructureStatisticsManager statisticsManager,
    TimeZoneService tzService) {
    super(licenseManager, helper);
    myStatisticsManager = statisticsManager;
    myTzService = tzService;
  }

  @Override
  protected boolean checkStopped() {
    return false;
  }

  @Override
  protected String action() throws ResultException {
    // Checked before anything else, so both the report path and the save path need system admin
    // rights.
    checkSystemAdmin();

    myHelper.requireResource("com.almworks.jira.structure:page-rc");

    // The report path is tested before isExecuted, so a showStatistics request never changes the
    // sending flag.
    if (getBoolean(SHOW_STATISTICS)) {
      return actionShowStatistics();
    }

    // A request that is not executed just renders the page, and the current flag comes from
    // isSendingEnabled.
    if (!isExecuted())
      return SUCCESS;

    // The XSRF check guards the only state change this action makes.
    requireXsrfChecked();
    final boolean sendingEnabled = getBoolean("sendingEnabled");
    myStatisticsManager.setSendingEnabled(sendingEnabled);

    // Redirecting after the save means reloading the page does not repeat the POST.
    return getRedirect("/secure/admin/StructureSupport.jspa");
  }

  private String actionShowStatistics() {
    final StatisticsReport report = myStatisticsManager.getStatisticsReport();
    long finish = System.currentTimeMillis();
    // Both ends of the interval use the US medium date style, so the interval text does not depend
    // on the user's locale.
    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
    String reportInterval = format.format(report.startDate) + " - " + format.format(finish);

    final StringBuilder sb = new StringBuilder();
    appendStat(sb, getText("s.admin.statistics.report.general.interval"), reportInterval);

    // The pattern "#.##" keeps at most two decimals and drops trailing zeros, so 3.0 prints as "3"
    // and 2.456 prints as "2.46".
    final DecimalFormat df = new DecimalFormat("#.##");
    for (Map.Entry<String, Double> e : report.statistics.entrySet()) {
      Double val = e.getValue();
      String valString = df.format(val);
      appendStat(sb, e.getKey(), valString);
    }

    myStatisticsReport = sb.toString();
    return SHOW_STATISTICS;
  }

  private static void appendStat(StringBuilder sb, String stat, Object val) {
    // A newline is added only between entries, so the text has no trailing newline, and
    // getReportLineCount relies on that.
    if (sb.length() != 0)
      sb.append("\n");
    sb.append(stat).append(": ").append(val);
  }

  public String getStatisticsReport() {
    // The stored report stays unencoded so that encoding does not change the line count.
    return htmlEncode(myStatisticsReport);
  }

  public int getReportLineCount() {
    // Adds one to the number of newline separators; countMatches returns 0 for null, so a request
    // without a report gives 1.
    return StringUtils.countMatches(myStatisticsReport, "\n") + 1;
  }

  public int getReportLineCount(int min, int max) {
    // Clamps the count into min..max: 25 lines with min 5 and max 20 gives 20, and if min exceeds
    // max, max wins.
    return Math.min(Math.max(getReportLineCount(), min), max);
  }

  public boolean isSendingEnabled() {
    return myStatisticsManager.isSendingEnabled();
  }

  // rel is a day offset, so -1 is yesterday and 1 is tomorrow; the calendar and the formatter both
  // use the user's zone, so the day boundary is the user's, not the server's.
  public String getDateIso8601(int rel) {
    TimeZone userTz = myTzService.getUserTimeZoneInfo(new JiraServiceContextImpl(StructureAuth.getUser())).toTimeZone();
    Calendar calendar = new GregorianCalendar(userTz);
    calendar.add(Calendar.DAY_OF_MONTH, rel);
    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
    isoFormat.setTimeZone(userTz);
    return isoFormat.format(calendar.getTime());
  }

  public boolean showSynchronizationNote() {
    // The note shows only when the structure is not locked and no synchronization is enabled or
    // installed.
    return !myHelper.isStructureLocked() && !isSyncEnabledOrInstalled();
  }
}
