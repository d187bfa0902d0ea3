/*
 * Backs an admin page that shows and changes the plugin's license. action() checks admin rights,
 * builds locale date formats and copies the license manager's state and the plugin's information
 * into fields that the page's getters then read; getReleaseDate, getExpireDateString and
 * getMaintenanceExpirationDate use the formats set there. When the form is executed, it passes an
 * XSRF check, then either uninstalls the license or installs the posted text, and redirects to a
 * location the subclass chooses. A failed install adds a field error and ends with the ERROR
 * result. Subclasses supply the plugin key, the redirect and the external URLs, and may override
 * debug().
 */
package com.almworks.structure.commons.license.web;

import com.almworks.jira.structure.api.extension.license.LicenseData;
import com.almworks.jira.structure.api.extension.license.LicenseException;
import com.almworks.jira.structure.api.extension.license.StructureLicenseError;
import com.almworks.jira.structure.api.extension.license.StructureLicenseType;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.license.LicenseUtil;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.web.FunnelledActionSupport;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import webwork.action.ResultException;

@SuppressWarnings("UnusedDeclaration")
public abstract class AbstractLicenseDetailsAction extends FunnelledActionSupport {
  /**
   * When the posted license text starts with this prefix, the prefix is stripped and
   * installLicense runs with validation skipped.
   */
  private static final String SKIP_VALIDATION_MARKER = "*skip validation*";

  protected final ApplicationProperties myApplicationProperties;
  private final PluginAccessor myPluginAccessor;
  protected final JiraLicenseManager myJiraLicenseManager;

  protected final StructureLicenseManager myLicenseManager;

  protected DateFormat myDateFormat;
  protected DateFormat myDateTimeFormat;

  /**
   * Set in action() and may be null, which isEffectiveLicenseDisabled treats as disabled and
   * isMarketplaceLicense treats as false.
   */
  protected LicenseData myEffectiveLicense;

  protected PluginInformation myPluginInfo;

  private boolean myLicensed;

  private boolean myHasAnyLicense;
  private boolean myLicenseInstalled;
  private StructureLicenseError myInstalledLicenseError;

  private boolean myUninstall;
  /**
   * Set only by updateLicense, when installation fails with a certificate error and the trimmed
   * text starts with "AA".
   */
  private boolean myPostedAtlassianLicenseMaybe;
  private String myUpdatedLicense;

  public AbstractLicenseDetailsAction(StructureLicenseManager licenseManager, JiraLicenseManager jiraLicenseManager,
                              ApplicationProperties applicationProperties, PluginAccessor pluginAccessor) {
    myLicenseManager = licenseManager;
    myJiraLicenseManager = jiraLicenseManager;
    myApplicationProperties = applicationProperties;
    myPluginAccessor = pluginAccessor;
  }

  public String getStaticResourcePrefix() {
    return getWebResourceManager().getStaticResourcePrefix();
  }

  @Override
  protected String action() throws ResultException {
    checkAdmin();
    myDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, getLocale());
    myDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, getLocale());

    // This state is read before any install or uninstall below, so it describes the license as it
    // was when the request arrived; the redirect that follows lets the next page read the new
    // state.
    myLicensed = myLicenseManager.isLicensed();

    myHasAnyLicense = myLicenseManager.hasAnyLicense();
    myLicenseInstalled = myLicenseManager.isLicenseInstalled();
    myInstalledLicenseError = myLicenseManager.getInstalledLicenseError();
    myEffectiveLicense = myLicenseManager.getEffectiveLicense();

    // A missing plugin leaves myPluginInfo null, so getPluginInfo can return null.
    Plugin plugin = myPluginAccessor.getPlugin(getPluginKey());
    if (plugin != null) {
      myPluginInfo = plugin.getPluginInformation();
    }

    // A non-null result from the debug() hook ends the request here, before any license change is
    // made.
    String result = debug();
    if (result != null) {
      return result;
    }

    if (isExecuted()) {
      // The XSRF check comes before either change, and uninstall takes precedence when both the
      // uninstall flag and license text were posted.
      requireXsrfChecked();
      if (myUninstall) {
        myLicenseManager.uninstallLicense();
      } else {
        updateLicense();
      }
      return getRedirect(getLicenseRedirect());
    }

    return SUCCESS;
  }

  protected String debug() {
    return null;
  }

  protected abstract String getLicenseRedirect();

  protected abstract String getPluginKey();

  private void updateLicense() throws ResultException {
    // Surrounding whitespace is removed before the empty check, so text made only of spaces is
    // reported as no license.
    String license = StructureUtil.nn(myUpdatedLicense).trim();

    if (license.length() == 0) {
      addError("updatedLicense", getText("s.admin.license.error.nolicense"));
      throw new ResultException(ERROR);
    }

    boolean skipValidation = false;

    if (license.startsWith(SKIP_VALIDATION_MARKER)) {
      // Example: "*skip validation*  ABC " is first trimmed to "*skip validation*  ABC", then
      // becomes "ABC" with skipValidation true.
      license = license.substring(SKIP_VALIDATION_MARKER.length()).trim();
      skipValidation = true;
    }

    try {
      myLicenseManager.installLicense(license, skipValidation);
    } catch (LicenseException e) {
      // The "AA" check looks at the text after any marker has been stripped.
      if (e.getError() == StructureLicenseError.LICENSE_CERTIFICATE_ERROR && license.startsWith("AA")) {
        myPostedAtlassianLicenseMaybe = true;
      }
      String text = getLicenseErrorText(e.getError());
      addError("updatedLicense", getText("s.admin.license.install.error", text));
      throw new ResultException(ERROR);
    }
  }

  public boolean isPostedAtlassianLicenseMaybe() {
    return myPostedAtlassianLicenseMaybe;
  }

  private String getLicenseErrorText(StructureLicenseError error) {
    // Builds the key from the error code; for example, code 5 gives "s.admin.license.error.+5+".
    // If the lookup returns the key itself, there is no specific message, and the generic text
    // with the numeric code is used instead.
    String key = "s.admin.license.error.+" + error.getCode() + "+";
    String text = getText(key);
    if (key.equals(text)) {
      text = getText("s.admin.license.error.generic", String.valueOf(error.getCode()));
    }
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
    // A non-positive release date is shown as "?" rather than formatted.
    if (date <= 0) return "?";
    return myDateFormat.format(new Date(date));
  }

  public JiraLicenseManager getJiraLicenseManager() {
    return myJiraLicenseManager;
  }

  public String getLicenseType(StructureLicenseType type) {
    return getText("s.admin.license.type.+" + type.getKey() + "+");
  }

  @HtmlSafe
  public String getExpireDateString(long t) {
    if (t <= 0) {
      return getText("common.words.none");
    }
    String r = myDateFormat.format(t);
    long now = System.currentTimeMillis();
    String nowr = myDateFormat.format(now);
    if (r.equals(nowr)) {
      r = myDateTimeFormat.format(t);
    }
    if (t < now) {
      r = "<span class=\"st-expired\">" + r + "</span> <span class=\"st-expired-e\">(" + getText("s.admin.expired") + ")";
    }
    return r;
  }

  public String getMaintenanceExpirationDate() {
    // Returns an empty string when the license has no maintenance expiration, instead of
    // formatting a date.
    if (!myEffectiveLicense.hasMaintenanceExpiration()) return "";
    long date = myEffectiveLicense.getMaintenanceExpirationDate();
    return myDateFormat.format(new Date(date));
  }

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
    // Empty when there is no error; otherwise the installed-error message wraps the same per-code
    // text that updateLicense shows.
    return myInstalledLicenseError == StructureLicenseError.NO_ERROR ? "" :
      getText("s.admin.license.installed.error", getLicenseErrorText(myInstalledLicenseError));
  }

  public boolean isMarketplaceLicense() {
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
    // Asks the license manager again rather than using the state copied in action().
    return myLicenseManager.getInstalledLicenseError() == StructureLicenseError.UNSUPPORTED_VERSION;
  }


  /**
   * Subclasses may return null from this getter and the next two URL getters.
   */
  @Nullable
  public abstract String getEvaluationUrl();

  @Nullable
  public abstract String getEvaluationMailUrl();

  @Nullable
  public abstract String getRenewalMailUrl();

  public abstract String getUpmManageUrl();

  public abstract String getMarketplaceUrl();
}
