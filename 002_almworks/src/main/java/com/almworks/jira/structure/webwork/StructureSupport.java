/*
 * Serves the system-admin support page, which can either show a plain-text statistics report or
 * save the statistics-sending switch. action() first requires system admin rights and a page
 * resource, then branches. A showStatistics request builds the report into myStatisticsReport and
 * returns the showStatistics result. A non-executed request just renders the page. An executed one
 * checks the XSRF token, stores the sending flag and redirects back to the page. The report
 * getters read myStatisticsReport, so they only have content after the showStatistics branch has
 * run.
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

import org.apache.commons.lang.StringUtils;

import webwork.action.ResultException;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class StructureSupport extends StructureAdminActionSupport {
  private static final String SHOW_STATISTICS = "showStatistics";

  private final StructureStatisticsManager myStatisticsManager;
  private final TimeZoneService myTzService;
  private String myStatisticsReport;

  public StructureSupport(StructureLicenseManager licenseManager, StructurePluginHelper helper,
    StructureStatisticsManager statisticsManager, TimeZoneService tzService)
  {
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
    checkSystemAdmin();
    myHelper.requireResource("com.almworks.jira.structure:page-rc");

    // Checked before isExecuted, so a report request never reaches the sending-flag update.
    if (getBoolean("showStatistics"))
      return actionShowStatistics();

    if (!isExecuted())
      return SUCCESS;

    requireXsrfChecked();
    boolean sendingEnabled = getBoolean("sendingEnabled");
    myStatisticsManager.setSendingEnabled(sendingEnabled);
    // Redirecting after the update means reloading the page repeats a GET rather than the form
    // submission.
    return getRedirect("/secure/admin/StructureSupport.jspa");
  }

  private String actionShowStatistics() {
    StatisticsReport report = myStatisticsManager.getStatisticsReport();
    long finish = System.currentTimeMillis();
    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
    // The interval runs from the report's start date to now, both formatted as medium dates in the
    // US locale.
    String reportInterval = format.format(report.startDate) + " - " + format.format(finish);
    StringBuilder sb = new StringBuilder();
    appendStat(sb, getText("s.admin.statistics.report.general.interval"), reportInterval);
    // The pattern keeps at most two fraction digits and drops trailing zeros: 3.456 gives "3.46"
    // and 2.0 gives "2".
    DecimalFormat df = new DecimalFormat("#.##");
    for (Map.Entry<String,Double> e : report.statistics.entrySet()) {
      Double val = e.getValue();
      String valString;
      valString = df.format(val);
      appendStat(sb, e.getKey(), valString);
    }
    myStatisticsReport = sb.toString();
    return SHOW_STATISTICS;
  }

  private static void appendStat(StringBuilder sb, String stat, Object val) {
    // A newline goes only between entries, so the report has no blank first or last line and its
    // line count is the newline count plus one.
    if (sb.length() != 0)
      sb.append("\n");
    sb.append(stat).append(": ").append(val);
  }

  public String getStatisticsReport() {
    return htmlEncode(myStatisticsReport);
  }

  public int getReportLineCount() {
    // Three entries have two separators and give 3; a null report has no matches in commons-lang
    // and gives 1.
    return StringUtils.countMatches(myStatisticsReport, "\n") + 1;
  }

  public int getReportLineCount(int min, int max) {
    // Clamps the count into min..max: with 12 lines, min 5 and max 10 it gives 10, and max wins if
    // min exceeds max.
    return Math.min(Math.max(getReportLineCount(), min), max);
  }

  public boolean isSendingEnabled() {
    return myStatisticsManager.isSendingEnabled();
  }

  public String getDateIso8601(int rel) {
    TimeZone userTz = myTzService.getUserTimeZoneInfo(new JiraServiceContextImpl(StructureAuth.getUser())).toTimeZone();
    Calendar calendar = new GregorianCalendar(userTz);
    // rel shifts the calendar by whole days from now, so -1 gives the previous day's date as
    // yyyy-MM-dd.
    calendar.add(Calendar.DATE, rel);
    return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
  }

  public boolean showSynchronizationNote() {
    return !myHelper.isStructureLocked() && !isSyncEnabledOrInstalled();
  }
}
