/*
 * Serves the admin page that shows the Structure plugin's license state and lets an administrator
 * install or remove a license. action() first copies the license manager's answers and the plugin
 * information into fields. It then builds a debug report, processes a submitted form, or just
 * renders. Most getters read those copies, and the date formats are created there too, so the
 * getters are only usable after action() has run. A submitted form either uninstalls the license
 * or installs the posted text. On success it redirects back to this page; an install failure adds
 * a field error and ends with the "error" result.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.LicenseData;
import com.almworks.jira.structure.services.license.LicenseException;
import com.almworks.jira.structure.services.license.LicenseUtil;
import com.almworks.jira.structure.services.license.StructureLicenseError;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.services.license.StructureLicenseType;
import com.almworks.jira.structure.services.license.SwitchingStructureLicenseManager;
import com.almworks.jira.structure.services.license.VendorStructureLicenseManager;
import com.almworks.jira.structure.util.Hacks;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.license.storage.lib.PluginLicenseStoragePluginUnresolvedException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import webwork.action.ResultException;

public class StructureLicenseDetails extends StructureAdminActionSupport {
  /**
   * A posted license starting with this prefix is installed with validation skipped; the prefix
   * and the whitespace after it are removed first.
   */
  private static final String SKIP_VALIDATION_MARKER = "*skip validation*";

  private final JiraLicenseManager myJiraLicenseManager;
  private final ThirdPartyPluginLicenseStorageManager myPluginLicenseManager;
  private final ApplicationProperties myApplicationProperties;
  /**
   * Copied from the license manager on each request in action(), so the page sees one consistent
   * state even if the manager changes while it renders.
   */
  private boolean myLicensed;
  private boolean myHasAnyLicense;
  private boolean myLicenseInstalled;
  private StructureLicenseError myInstalledLicenseError;
  private LicenseData myEffectiveLicense;
  private PluginInformation myPluginInfo;
  /**
   * Built in action() for the request's locale; they stay null until then, so getReleaseDate() and
   * the expiry formatters depend on action() running first.
   */
  private DateFormat myDateFormat;
  private DateFormat myDateTimeFormat;

  /**
   * Form inputs, filled through the setters below before action() runs; on submit myUninstall
   * chooses between removing the license and installing myUpdatedLicense.
   */
  private String myUpdatedLicense;
  private boolean myUninstall;
  private String myDebugInfo;
  /**
   * True only after an install failed with a certificate error on text starting with "AA", so the
   * page can show an extra hint.
   */
  private boolean myPostedAtlassianLicenseMaybe;

  public StructureLicenseDetails(StructureLicenseManager licenseManager, StructurePluginHelper helper,
    JiraLicenseManager jiraLicenseManager, ThirdPartyPluginLicenseStorageManager pluginLicenseManager,
                                 ApplicationProperties applicationProperties)
  {
    super(licenseManager, helper);
    myJiraLicenseManager = jiraLicenseManager;
    myPluginLicenseManager = pluginLicenseManager;
    myApplicationProperties = applicationProperties;
  }

  @Override
  protected String action() throws ResultException {
    checkAdmin();
    myDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale());
    myDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, getLocale());
    myLicensed = myLicenseManager.isLicensed();
    myHasAnyLicense = myLicenseManager.hasAnyLicense();
    myLicenseInstalled = myLicenseManager.isLicenseInstalled();
    myInstalledLicenseError = myLicenseManager.getInstalledLicenseError();
    myEffectiveLicense = myLicenseManager.getEffectiveLicense();
    PluginAccessor accessor = ComponentAccessor.getPluginAccessor();
    Plugin plugin = accessor.getPlugin("com.almworks.jira.structure");
    if (plugin != null)
      myPluginInfo = plugin.getPluginInformation();
    // The debug view is chosen before any form handling, so a debug request never changes the
    // installed license.
    if (getBoolean("debug")) {
      prepareDebugInfo();
      return "debug";
    }

    if (isExecuted()) {
      // The XSRF token is checked before the license is removed or replaced.
      requireXsrfChecked();
      if (myUninstall) {
        myLicenseManager.uninstallLicense();
      } else {
        updateLicense();
      }
      // Redirecting after a successful change means reloading the result page does not post the
      // form again.
      return getRedirect("/secure/admin/StructureLicenseDetails.jspa");
    }

    return SUCCESS;
  }

  private void updateLicense() throws ResultException {
    String license = Util.nn(myUpdatedLicense).trim();
    // Blank or whitespace-only input is rejected before the manager is called.
    if (license.length() == 0) {
      addError("updatedLicense", getText("s.admin.license.error.nolicense"));
      throw new ResultException("error");
    }
    boolean skipValidation = false;
    // For example "*skip validation*  XYZ" becomes "XYZ", which is installed with skipValidation
    // set to true.
    if (license.startsWith(SKIP_VALIDATION_MARKER)) {
      license = license.substring(SKIP_VALIDATION_MARKER.length()).trim();
      skipValidation = true;
    }
    try {
      myLicenseManager.installLicense(license, skipValidation);
    } catch (LicenseException e) {
      if (e.getError() == StructureLicenseError.LICENSE_CERTIFICATE_ERROR && license.startsWith("AA"))
        myPostedAtlassianLicenseMaybe = true;
      String text = getLicenseErrorText(e.getError());
      addError("updatedLicense", getText("s.admin.license.install.error", text));
      throw new ResultException("error");
    }
  }

  public boolean isPostedAtlassianLicenseMaybe() {
    return myPostedAtlassianLicenseMaybe;
  }

  private String getLicenseErrorText(StructureLicenseError error) {
    // The message key wraps the numeric code in plus signs, so code 5 gives
    // "s.admin.license.error.+5+". When getText returns the key unchanged, no message exists for
    // that code and the generic message with the number is used instead.
    String key = "s.admin.license.error.+" + error.getCode() + "+";
    String text = getText(key);
    if (key.equals(text))
      text = getText("s.admin.license.error.generic", String.valueOf(error.getCode()));
    return text;
  }

  public LicenseData getEffectiveLicense() {
    return myEffectiveLicense;
  }

  public PluginInformation getPluginInfo() {
    return myPluginInfo;
  }

  public String getReleaseDate() {
    long date = myLicenseManager.getReleaseDate();
    // A release date of zero or below is unknown and is shown as "?".
    if (date <= 0)
      return "?";
    return myDateFormat.format(new Date(date));
  }

  public JiraLicenseManager getJiraLicenseManager() {
    return myJiraLicenseManager;
  }

  public String getLicenseType(StructureLicenseType type) {
    return getText("s.admin.license.type.+" + type.getKey() + "+");
  }

  /**
   * The result may contain span markup for expired dates, so the annotation keeps the template
   * from escaping it.
   */
  @HtmlSafe
  public String getExpireDateString(long t) {
    // A time of zero or below means no expiry and is shown as the localized word for none.
    if (t <= 0)
      return getText("common.words.none");
    String r = myDateFormat.format(t);
    long now = System.currentTimeMillis();
    String nowr = myDateFormat.format(now);
    // When the expiry falls on today's date, the date alone cannot show whether it has passed, so
    // the time is shown as well.
    if (r.equals(nowr))
      r = myDateTimeFormat.format(t);
    // Past times are wrapped in spans with the expired styles and followed by the "expired" text.
    if (t < now)
      r = "<span class=\"st-expired\">" + r + "</span> <span class=\"st-expired-e\">(" + getText("s.admin.expired") + ")</span>";
    return r;
  }

  public String getMaintenanceExpirationDate() {
    // An empty string is returned when the effective license carries no maintenance expiration.
    if (!myEffectiveLicense.hasMaintenanceExpiration())
      return "";
    long date = myEffectiveLicense.getMaintenanceExpirationDate();
    return myDateFormat.format(new Date(date));
  }

  @Override
  public boolean isLicensed() {
    return myLicensed;
  }

  public boolean hasAnyLicense() {
    return myHasAnyLicense;
  }

  public boolean isLicenseInstalled() {
    return myLicenseInstalled;
  }

  public boolean hasInstalledLicenseError() {
    return myInstalledLicenseError != StructureLicenseError.NO_ERROR;
  }

  public String getInstalledLicenseError() {
    return myInstalledLicenseError == StructureLicenseError.NO_ERROR
      ? ""
      : getText("s.admin.license.installed.error", getLicenseErrorText(myInstalledLicenseError));
  }

  public boolean isMarketplaceLicense() {
    // A missing effective license counts as not a marketplace license.
    return myEffectiveLicense != null && myEffectiveLicense.isMarketplaceLicense();
  }

  public String getUpdatedLicense() {
    return myUpdatedLicense;
  }

  public void setUpdatedLicense(String updatedLicense) {
    myUpdatedLicense = updatedLicense;
  }

  public boolean isUninstall() {
    return myUninstall;
  }

  public void setUninstall(boolean uninstall) {
    myUninstall = uninstall;
  }

  public boolean isEffectiveLicenseDisabled() {
    // A missing effective license is reported as disabled.
    return myEffectiveLicense == null || myEffectiveLicense.getLicenseType() == StructureLicenseType.DISABLED;
  }

  public boolean isLicenseExpiringSoon() {
    return LicenseUtil.isExpiringSoon(myEffectiveLicense);
  }

  public boolean isMaintenanceExpiringSoon() {
    return LicenseUtil.isMaintenanceExpiringSoon(myEffectiveLicense);
  }

  public boolean isMaintenanceExpired() {
    return LicenseUtil.isMaintenanceExpired(myEffectiveLicense);
  }

  public boolean isFreeLicenseInstalled() {
    return myEffectiveLicense.getLicenseType() == StructureLicenseType.FREE;
  }

  public boolean isEvaluationLicenseInstalled() {
    return myEffectiveLicense.getLicenseType() == StructureLicenseType.EVALUATION;
  }

  public boolean isLicenseInvalidBecauseMaintenanceExpired() {
    // Asks the manager directly rather than using the copy made in action().
    return myLicenseManager.getInstalledLicenseError() == StructureLicenseError.UNSUPPORTED_VERSION;
  }

  public String getEvaluationUrl() {
    return "http://vendor.example/evaluate.html?serverId=" + Util.encodeURL(myJiraLicenseManager.getServerId());
  }

  public String getEvaluationMailUrl() {
    // The spaces in the fixed subject text become %20 so the mailto subject stays intact; the
    // server ID is appended URL-encoded.
    return "mailto:sales@vendor.example?subject="
            + "Structure License Request, Server ID ".replaceAll("\\s", "%20")
            + Util.encodeURL(myJiraLicenseManager.getServerId());
  }

  public String getRenewalMailUrl() {
    return "mailto:sales@vendor.example?subject="
            + "Structure Renewal Request, Server ID ".replaceAll("\\s", "%20")
            + Util.encodeURL(myJiraLicenseManager.getServerId());
  }

  public String getUpmManageUrl() {
    try {
      // Returns null when the plugin license storage component cannot be resolved, so the page can
      // leave out that link.
      return myPluginLicenseManager.getPluginManagementUri().toString();
    } catch (PluginLicenseStoragePluginUnresolvedException e) {
      return null;
    }
  }

  public String getPlspUpmManageUrl() {
    return myApplicationProperties.getBaseUrl() + "/plugins/servlet/upm?fragment=manage/com.atlassian.upm.plugin-license-storage-plugin";
  }

  /**
   * Builds a plain-text report of license state, clock values and the vendor manager's internal
   * fields. Any failure part way through appends the exception and its stack trace to the partial
   * report instead of failing the page.
   */
  private void prepareDebugInfo() {
    StringBuilder b = new StringBuilder();
    try {
      b.append("---- Structure License Debug Report ----");
      b.append("\nplugin version: ").append(myPluginInfo == null ? "null" : myPluginInfo.getVersion());
      b.append("\nrelease date: ").append(getReleaseDate());
      b.append("\nserver id: ").append(myJiraLicenseManager.getServerId());
      b.append("\nlicense error: ").append(getInstalledLicenseError());
      b.append("\neffective license: ").append(myEffectiveLicense);
      b.append("\nlicense installed: ").append(myLicenseManager.isLicenseInstalled());
      b.append("\nhas any license: ").append(myLicenseManager.hasAnyLicense());
      b.append("\n");
      b.append("\nis_effective_disabled: ").append(isEffectiveLicenseDisabled());
      b.append("\nexpire_soon: ").append(isLicenseExpiringSoon());
      b.append("\nstructureboard_licensed: ").append(myLicenseManager.isLicensed());
      b.append("\n");
      long now = System.currentTimeMillis();
      b.append("\ncurrentTimeMillis: ").append(now);
      b.append("\ndatetime: ").append(myDateTimeFormat.format(new Date(now))).append(" (").append(TimeZone.getDefault().getDisplayName()).append(')');
      b.append("\nnanoTime: ").append(System.nanoTime());
      b.append("\n");
      // These internal field values are read by name through reflection; see debugVLMProperty().
      debugVLMProperty(b, "myLastValidationTimeNano");
      debugVLMProperty(b, "myLastValidationTimeMillis");
      debugVLMProperty(b, "myEffectiveLicenseValid");
      debugVLMProperty(b, "myInstalledLicenseError");
      debugVLMProperty(b, "myReleaseDate");
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      b.append("\n\n");
      b.append("Caught ").append(e).append(":\n");
      StringWriter wr = new StringWriter();
      PrintWriter pw = new PrintWriter(wr);
      e.printStackTrace(pw);
      pw.close();
      b.append(wr.toString());
    }
    myDebugInfo = b.toString();
  }

  /**
   * Unwraps a switching manager through its "myVendorManager" field, then reads the named field
   * from the vendor manager. A failure is recorded as "!" followed by the exception. If neither
   * step applies, the value is the class of the configured manager. Each call appends one
   * "VLM.<name>: <value>" line.
   */
  private void debugVLMProperty(StringBuilder b, String name) {
    String value = null;
    StructureLicenseManager lm = myLicenseManager;
    if (lm instanceof SwitchingStructureLicenseManager) {
      try {
        lm = (StructureLicenseManager) Hacks.getField(lm, "myVendorManager");
      } catch (Exception e) {
        value = "!" + e;
      }
    }
    if (lm instanceof VendorStructureLicenseManager) {
      try {
        value = String.valueOf(Hacks.getField(lm, name));
      } catch (Exception e) {
        value = "!" + e;
      }
    } else if (value == null) {
      value = "cls(" + myLicenseManager.getClass() + ")";
    }
    b.append("\nVLM.").append(name).append(": ").append(value);
  }

  public String getDebugInfo() {
    return Util.nn(myDebugInfo);
  }
}
