/*
 * REST resource under /message that serves the logged-in user a localized welcome message and lets
 * them dismiss it. GET checks three things in order: the caller is logged in, the user's dismissed
 * flag (read through WelcomeMessageDecorator from user properties) is not set, and the license is
 * valid. It then fills the message pattern with the URL-encoded plugin and JIRA versions. DELETE
 * sets that same flag. Both methods answer anonymous callers with 403, and every 200 response goes
 * through ok, which adds no-cache and no-store headers.
 */
package com.almworks.jira.client.welcome;

import com.almworks.jira.client.license.LicenseInfoProvider;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Welcome message resource.
 *
 * @see WelcomeMessageDecorator
 */
@Path ("/message")
@Consumes ("application/json")
@Produces ({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public class WelcomeMessageResource {
  private static final Logger log = LoggerFactory.getLogger(WelcomeMessageResource.class);

  public static final String OWN_PLUGIN_KEY = "com.almworks.jira.plugin.jiraclient";

  private final JiraAuthenticationContext myAuthenticationContext;
  private final I18nResolver myI18N;
  private final PluginAccessor myPluginAccessor;
  private final BuildUtilsInfo myBuildInfo;
  private final UserPropertyManager myUserPropertyManager;
  private final LicenseInfoProvider myLicenseInfoProvider;

  public WelcomeMessageResource(JiraAuthenticationContext authenticationContext, I18nResolver i18n,
    PluginLicenseManager licenseManager, PluginAccessor pluginAccessor, BuildUtilsInfo buildInfo,
    UserPropertyManager userPropertyManager)
  {
    myAuthenticationContext = authenticationContext;
    myI18N = i18n;
    myPluginAccessor = pluginAccessor;
    myBuildInfo = buildInfo;
    myUserPropertyManager = userPropertyManager;
    // The license provider is built here from the injected license manager rather than injected
    // itself.
    myLicenseInfoProvider = new LicenseInfoProvider(licenseManager);
  }

  @GET
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Response getMessage(@QueryParam ("debug") boolean debug) {
    ApplicationUser user = myAuthenticationContext.getUser();
    if (user == null)
      return Response.status(Response.Status.FORBIDDEN).build();
    // With debug=true a dismissed message is shown again, but the license check below still
    // applies.
    if (WelcomeMessageDecorator.isWelcomeMessageDismissed(user, myUserPropertyManager) && !debug)
      return ok(WelcomeMessageModel.noMessage());
    // An invalid license gives an empty model with status 200, not an error.
    if (!myLicenseInfoProvider.isLicenseValid())
      return ok(WelcomeMessageModel.noMessage());

    String pluginVersion = getOwnVersion(myPluginAccessor);
    String jiraVersion = myBuildInfo.getVersion();
    try {
      // URL-encoding turns a version like "1.2 beta" into "1.2+beta". If an encode call throws,
      // that version and any not yet encoded stay raw.
      pluginVersion = URLEncoder.encode(pluginVersion, "UTF-8");
      jiraVersion = URLEncoder.encode(jiraVersion, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      log.error("Cannot encode plugin version: No UTF-8");
    }
    String pattern = myI18N.getText("almworks.jcpl.welcome-message");
    // Argument {0} in the pattern is the plugin version and {1} is the JIRA version.
    String message = MessageFormat.format(pattern, pluginVersion, jiraVersion);
    return ok(new WelcomeMessageModel(message));
  }

  public static String getOwnVersion(PluginAccessor pluginAccessor) {
    Plugin plugin = pluginAccessor.getPlugin(OWN_PLUGIN_KEY);
    // An empty string means no plugin is registered under OWN_PLUGIN_KEY.
    if (plugin == null)
      return "";
    return plugin.getPluginInformation().getVersion();
  }

  @DELETE
  @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
  public Response dismiss() {
    ApplicationUser user = myAuthenticationContext.getUser();
    if (user == null)
      return Response.status(Response.Status.FORBIDDEN).build();
    WelcomeMessageDecorator.dismissWelcomeMessage(user, true, myUserPropertyManager);
    // The body is the literal string "{}", not a model object.
    return ok("{}");
  }

  // This one static instance is shared by every response and is configured once in the static
  // block below.
  private static final CacheControl NO_CACHE = new CacheControl();
  static {
    NO_CACHE.setNoCache(true);
    NO_CACHE.setNoStore(true);
  }

  private static Response ok(Object entity) {
    return Response.ok(entity).cacheControl(NO_CACHE).build();
  }
}
