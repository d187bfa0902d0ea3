/*
 * Answers whether and what welcome message to show the logged-in user, and records its dismissal.
 * GET checks, in this order, that a user is logged in, that the message was not dismissed (unless
 * debug is set) and that the license is valid. Only then does it fill the localized pattern with
 * this plugin's version and the Jira version. DELETE marks the message dismissed for the user.
 * Every successful response is sent with no-cache and no-store headers.
 */
package com.almworks.jira.client.rest;

import com.almworks.jira.client.Jira42CompatibilityUtil;
import com.almworks.jira.client.WelcomeMessageDecorator;
import com.almworks.jira.client.license.LicenseInfoProvider;
import com.almworks.jira.client.rest.model.WelcomeMessageModel;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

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
 * A REST endpoint to inquiry or update a welcome screen state and content. GET answers with the welcome screen content
 * or with an absence of any content, if welcome screen is already dismissed by a user. DELETE dismisses welcome message
 * for the logged-in user.
 */
@Path("/message")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
public class WelcomeMessageResource {
  private static final Logger log = LoggerFactory.getLogger(WelcomeMessageResource.class);

  // Key used by getOwnVersion to find this plugin in the PluginAccessor.
  public static final String OWN_PLUGIN_KEY = "com.almworks.jira.plugin.jiraclient";

  private final JiraAuthenticationContext myAuthenticationContext;
  private final I18nResolver myI18N;
  private final PluginAccessor myPluginAccessor;
  private final BuildUtilsInfo myBuildInfo;
  private final LicenseInfoProvider myLicenseInfoProvider;

  public WelcomeMessageResource(
    JiraAuthenticationContext authenticationContext,
    I18nResolver i18n,
    ThirdPartyPluginLicenseStorageManager licenseManager,
    PluginAccessor pluginAccessor, BuildUtilsInfo buildInfo)
  {
    myAuthenticationContext = authenticationContext;
    myI18N = i18n;
    myPluginAccessor = pluginAccessor;
    myBuildInfo = buildInfo;
    myLicenseInfoProvider = new LicenseInfoProvider(licenseManager);
  }

  @GET
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public Response getMessage(@QueryParam("debug") boolean debug) {
    User user = myAuthenticationContext.getLoggedInUser();
    if (user == null) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    UserPropertyManager userProperties = Jira42CompatibilityUtil.getUserPropertyManager();
    // A missing UserPropertyManager counts as dismissed. debug skips this check only; it bypasses
    // neither the login check above nor the license check below.
    if ((userProperties == null || WelcomeMessageDecorator.isWelcomeMessageDismissed(userProperties, user)) && !debug) {
      return ok(WelcomeMessageModel.noMessage());
    }
    // An invalid license yields the same empty message as a dismissed one, not an error.
    if (!myLicenseInfoProvider.isLicenseValid()) {
      return ok(WelcomeMessageModel.noMessage());
    }
    String pluginVersion = getOwnVersion(myPluginAccessor);
    String jiraVersion = myBuildInfo.getVersion();
    // The versions are URL-encoded before being substituted as {0} and {1}, e.g. "1.2 beta"
    // becomes "1.2+beta". If encoding throws, the raw values are used.
    try {
      pluginVersion = URLEncoder.encode(pluginVersion, "UTF-8");
      jiraVersion = URLEncoder.encode(jiraVersion, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      log.error("Cannot encode plugin version: No UTF-8");
    }
    String pattern = myI18N.getText("almworks.jcpl.welcome-message");
    String message = MessageFormat.format(pattern, pluginVersion, jiraVersion);
    return ok(new WelcomeMessageModel(message));
	}

  // Returns an empty string when no plugin with OWN_PLUGIN_KEY is installed.
  public static String getOwnVersion(PluginAccessor pluginAccessor) {
    Plugin plugin = pluginAccessor.getPlugin(OWN_PLUGIN_KEY);
    if (plugin == null)
      return "";
    return plugin.getPluginInformation().getVersion();
  }

  @DELETE
  @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
  public Response dismiss() {
    User user = myAuthenticationContext.getLoggedInUser();
    if (user == null) {
      return Response.status(Response.Status.FORBIDDEN).build();
    }
    // Passes whatever the compatibility helper returns, without the null check that GET applies.
    WelcomeMessageDecorator.dismissWelcomeMessage(Jira42CompatibilityUtil.getUserPropertyManager(), user, true);
    // The entity is the literal string "{}", sent through the same no-cache wrapper as GET.
    return ok("{}");
  }

  // Shared by every reply so that clients refetch instead of reusing a stale answer after a
  // dismissal.
  private final static CacheControl NO_CACHE;

  static {
    NO_CACHE = new CacheControl();
    NO_CACHE.setNoCache(true);
    NO_CACHE.setNoStore(true);
  }

  private static Response ok(Object entity) {
    return Response.ok(entity).cacheControl(NO_CACHE).build();
  }

}
