/*
 * Backs the administrator support page: turning statistics sending on or off, showing the
 * collected statistics as plain text, and building the subject for a support request. A
 * "showStatistics" request renders the report and takes precedence over a form submit; a submit
 * needs a passed XSRF check, saves the sending flag and redirects back to the page. The report
 * text is kept in a field that the getters encode and measure for the view.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.LicenseData;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.services.license.StructureLicenseType;
import com.almworks.jira.structure.services.statistics.StatisticsReport;
import com.almworks.jira.structure.services.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import webwork.action.ResultException;

public class StructureSupport extends StructureAdminActionSupport {
  private static final String SHOW_STATISTICS = "showStatistics";

  private final StructureStatisticsManager myStatisticsManager;
  private final StructureLicenseManager myLicenseManager;
  private String myStatisticsReport;

  public StructureSupport(
    StructureLicenseManager licenseManager,
    StructurePluginHelper helper, StructureStatisticsManager statisticsManager, StructureLicenseManager structureLicenseManager)
  {
    super(licenseManager, helper);
    myStatisticsManager = statisticsManager;
    myLicenseManager = structureLicenseManager;
  }

  @Override
  protected String action() throws ResultException {
    checkSystemAdmin();
    myHelper.requireResource("com.almworks.jira.structure:page-rc");

    // Checked before isExecuted, so a request asking for statistics shows them even when the form
    // was submitted.
    if (getBoolean(SHOW_STATISTICS))
      return actionShowStatistics();

    if (!isExecuted())
      return SUCCESS;
    requireXsrfChecked();
    boolean sendingEnabled = getBoolean("sendingEnabled");
    myStatisticsManager.setSendingEnabled(sendingEnabled);
    // Redirecting after the save means reloading the page does not post the form again.
    return getRedirect("/secure/admin/StructureSupport.jspa");
  }

  private String actionShowStatistics() {
    StatisticsReport report = myStatisticsManager.getStatisticsReport();
    long finish = System.currentTimeMillis();

    // A fixed US locale makes the interval text the same whatever the administrator's locale.
    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
    final String reportInterval =
      format.format(report.startDate) + " - " + format.format(finish);
    StringBuilder sb = new StringBuilder();
    appendStat(sb, getText("s.admin.statistics.report.general.interval"), reportInterval);
    // At most two decimals and no trailing zeros: 3.14159 gives "3.14" and 2.0 gives "2".
    DecimalFormat df = new DecimalFormat("#.##");
    for (Map.Entry<String, Double> e : report.statistics.entrySet()) {
      final Double val = e.getValue();
      final String valString = df.format(val);
      appendStat(sb, e.getKey(), valString);
    }
    myStatisticsReport = sb.toString();
    return SHOW_STATISTICS;
  }

  private static void appendStat(StringBuilder sb, String stat, Object val) {
    // The newline goes only between entries, so with N statistics the report has N + 1 lines (the
    // interval first) and no trailing newline.
    if (sb.length() != 0)
      sb.append("\n");
    sb.append(stat).append(": ").append(val);
  }

  public String getStatisticsReport() {
    return htmlEncode(myStatisticsReport);
  }

  public int getReportLineCount() {
    // Line count is newlines plus one; before any report is built the field is null, countMatches
    // gives 0 and this returns 1.
    return StringUtils.countMatches(myStatisticsReport, "\n") + 1;
  }

  public int getReportLineCount(int min, int max) {
    // Clamps to the range: a 25-line report with min 5 and max 20 gives 20, a 2-line one gives 5.
    return Math.min(Math.max(getReportLineCount(), min), max);
  }

  public boolean isSendingEnabled() {
    return myStatisticsManager.isSendingEnabled();
  }

  public String getSupportRequestSubject() {
    String subject = "Structure Support Request";
    LicenseData license = myLicenseManager.getEffectiveLicense();
    // The serial is added only for a commercial license that has one.
    if (license.getLicenseType() == StructureLicenseType.COMMERCIAL) {
      String serial = license.getSerial();
      if (serial != null)
        subject = subject + " (" + serial + ")";
    }
    // Any plus signs the encoder emits become %20, so spaces in the subject are not shown as
    // pluses.
    return Util.encodeURL(subject).replaceAll("\\+", "%20");
  }
}
