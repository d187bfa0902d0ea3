/*
 * Backs a GET-only welcome page. The constructor gathers values that do not depend on the request:
 * the absolute image URL, the wiki renderer and the current user's recent structures. action()
 * then loads help content and records an "openWelcome" statistic before returning SUCCESS. The
 * page template reads the getters afterwards. The help getters fall back to empty values when no
 * help content was loaded, and the add-on checks ask the plugin accessor again on every call.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.welcome.HelpContentManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.rest.data.RestUser;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import webwork.action.ResultException;

@SupportedMethods(RequestMethod.GET)
public class StructureWelcome extends StructureActionSupport {
  private final HelpContentManager myHelpContentManager;
  private final StructureLicenseManager myLicenseManager;
  /**
   * May be null when no renderer of type "atlassian-wiki-renderer" is found; it is still passed
   * unchanged to getContentHtml.
   */
  @Nullable
  private final JiraRendererPlugin myRenderer;
  private final String myImagePath;
  /**
   * Set only in action() and null before it; every help getter treats null as "no help to show".
   */
  private HelpContentManager.HelpContent myHelpContent;
  private final StructureStatisticsManager myStatisticManager;
  private final List<Structure> myRecentStructures;

  public StructureWelcome(StructurePluginHelper helper, WebResourceUrlProvider urlProvider,
    StructureRecentsManager recentsManager, HelpContentManager helpContentManager, RendererManager rendererManager,
    StructureLicenseManager licenseManager, StructureStatisticsManager statisticsManager)
  {
    super(helper);
    myImagePath = urlProvider.getStaticPluginResourceUrl("com.almworks.jira.structure:welcome", "img", UrlMode.ABSOLUTE);
    myHelpContentManager = helpContentManager;
    myLicenseManager = licenseManager;
    myRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
    myStatisticManager = statisticsManager;
    // Fetched once, for the user current at construction, so isRecentStructuresEmpty reports this
    // snapshot rather than a fresh lookup.
    myRecentStructures = recentsManager.getRecentStructures(StructureAuth.getUser());
  }

  @Override
  protected String action() throws ResultException {
    myHelpContent = myHelpContentManager.getHelpContent();
    myStatisticManager.addTotalCountAsync("openWelcome");
    return SUCCESS;
  }

  public String getImagePath() {
    return myImagePath;
  }

  public boolean isHelpHidden() {
    // Help is hidden when nothing was loaded or when there is no user key, so a visitor who is not
    // logged in never gets the help block.
    return myHelpContent == null || StructureAuth.getUserKey() == null;
  }

  public String getHelpTitle() {
    if (myHelpContent == null)
      return "";
    return StructureUtil.nnv(myHelpContent.title, "");
  }

  @HtmlSafe
  public String getHelpContentHtml() {
    if (myHelpContent == null)
      return "";
    // A null rendering result is replaced by the "" fallback passed to nnv, so the template never
    // receives null HTML.
    return StructureUtil.nnv(myHelpContent.getContentHtml(myRenderer), "");
  }

  public List<HelpContentManager.Contact> getHelpContacts() {
    if (myHelpContent == null)
      return Collections.emptyList();
    return myHelpContent.getContacts(myHelper);
  }

  public boolean isRecentStructuresEmpty() {
    return myRecentStructures.isEmpty();
  }

  public boolean isGanttInstalled() {
    return isPluginInstalled("com.almworks.structure.gantt");
  }

  public boolean isPagesInstalled() {
    return isPluginInstalled("com.almworks.structure.pages");
  }

  public boolean isColorsInstalled() {
    return isPluginInstalled("com.almworks.jira.colors.colors-plugin");
  }

  public boolean isTestyInstalled() {
    return isPluginInstalled("com.almworks.testy");
  }

  public boolean isDeliverInstalled() {
    return isPluginInstalled("com.almworks.structure.deliver");
  }

  public boolean isCreateStructureAllowed() {
    return myHelper.isCreateStructureAllowed(StructureAuth.getUser());
  }

  public boolean isLicensed() {
    return myLicenseManager.isLicensed();
  }

  public String getAvatarUrl() {
    ApplicationUser currentUser = StructureAuth.getUser();
    // For an anonymous visitor both the key and the user passed to fromUserKey are null, and
    // whatever avatarUrl that yields is returned.
    RestUser restUser = RestUser.fromUserKey(currentUser == null ? null : currentUser.getKey(), currentUser, myHelper);
    return restUser.avatarUrl;
  }

  /**
   * Asks the Gantt add-on through reflection. Only an enabled plugin is considered, then its
   * "gantt-license-manager" module, whose isLicensed method is called by name. A missing plugin,
   * descriptor or module returns false.
   */
  public boolean isGanttLicensed() {
    Plugin plugin = myHelper.getPluginAccessor().getEnabledPlugin("com.almworks.structure.gantt");
    if (plugin == null)
      return false;
    ModuleDescriptor<?> descriptor = plugin.getModuleDescriptor("gantt-license-manager");
    if (descriptor == null)
      return false;
    Object module = descriptor.getModule();
    if (module == null)
      return false;
    try {
      return (Boolean) CommonHacks.callMethod(module, "isLicensed");
    } catch (Exception | LinkageError e) {
      log.warn("Cannot check Gantt license", e);
      return false;
    }
  }

  /**
   * Uses getPlugin rather than getEnabledPlugin, so a disabled add-on that is still present counts
   * as installed. Only an absent plugin or one in state UNINSTALLED gives false.
   */
  private boolean isPluginInstalled(String pluginKey) {
    Plugin plugin = myHelper.getPluginAccessor().getPlugin(pluginKey);
    return plugin != null && plugin.getPluginState() != PluginState.UNINSTALLED;
  }
}
