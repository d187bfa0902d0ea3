/*
 * REST endpoint, open to anonymous access, that gathers the data a macro editor needs. It lists
 * the Jira application links and picks one, either the first or the one named by the "link" query
 * parameter. It then calls that Jira's Structure settings endpoint and copies the structures,
 * views, saved filters and error from the reply into a RestSettings. Every failure is reported in
 * the error or authurl field of a 200 response, never through the HTTP status.
 */
package com.almworks.structure.confluence.macro.web;

import com.almworks.structure.confluence.helper.rest.AbstractResource;
import com.almworks.structure.confluence.macro.MacroAppLinkClient;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.ResponseException;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/macro")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@AnonymousAllowed
@AnonymousSiteAccess
public class MacroResource extends AbstractResource {
  private static final Logger log = LoggerFactory.getLogger(MacroResource.class);

  private final MacroAppLinkClient myAppLinkClient;
  protected final I18nResolver myI18nResolver;

  @Inject
  public MacroResource(final MacroAppLinkClient appLinkClient, final I18nResolver i18nResolver) {
    myAppLinkClient = appLinkClient;
    myI18nResolver = i18nResolver;
  }

  @GET
  @Path("/settings")
  public Response settings(@QueryParam("link") String appLinkId) {
    // A blank id picks the first link, or null if there are none. A non-blank id is looked up and
    // gives null if no link with that id exists.
    List<ReadOnlyApplicationLink> links = myAppLinkClient.getJiraLinks();
    ReadOnlyApplicationLink link = StringUtils.isBlank(appLinkId) ?
        links.stream().findFirst().orElse(null) : myAppLinkClient.getJiraLink(appLinkId);
    RestSettings settings = new RestSettings();
    // The applinks list is filled before any check, so the choices are returned even when the
    // chosen link is missing. Each entry's key is the link id and its value is the link name.
    settings.applinks = links.stream().map(l -> RestEntity.create(l.getId().get(), l.getName())).collect(Collectors.toList());
    if (link == null) {
      // A null link with a blank id means there are no links at all. With a given id, it means
      // that link is gone.
      if (StringUtils.isBlank(appLinkId)) {
        settings.error = myI18nResolver.getText("structuremacro.error.no-applinks");
      } else {
        settings.error = myI18nResolver.getText("structuremacro.error.applink-deleted", appLinkId);
      }
      return ok(settings);
    }

    try {
      ApplicationLinkRequestFactory factory = link.createAuthenticatedRequestFactory();
      com.atlassian.sal.api.net.Response response = myAppLinkClient.get(
          factory,
          "/rest/structure/2.0/macro/settings"
      );
      if (response.isSuccessful()) {
        try {
          // A body that cannot be read as RestSettings is reported as Structure not being
          // installed on the Jira side.
          RestSettings jiraData = response.getEntity(RestSettings.class);
          settings.structures = jiraData.structures;
          settings.views = jiraData.views;
          settings.savedfilters = jiraData.savedfilters;
          // Jira's own error text is passed through and may be null.
          settings.error = jiraData.error;
        } catch (ResponseException | RuntimeException e) {
          settings.error = myI18nResolver.getText("structuremacro.error.no-structure-installed");
        }
      } else if (response.getStatusCode() == 401) {
        // On 401 a fresh authenticated factory supplies the authorisation URL. If it has none, an
        // error is set instead.
        URI uri = link.createAuthenticatedRequestFactory().getAuthorisationURI();
        settings.authurl = uri == null ? null : uri.toString();
        if (settings.authurl == null) {
          settings.error = myI18nResolver.getText("structuremacro.error.no-auth-uri");
        }
      } else if (response.getStatusCode() == 403) {
        // 403 means Jira answered but denied access to Structure.
        settings.error = myI18nResolver.getText("structuremacro.error.no-structure-access");
      } else if (response.getStatusCode() == 404) {
        // 404 is mapped to the no-Jira-access message.
        settings.error = myI18nResolver.getText("structuremacro.error.no-jira-access");
      } else {
        // Any other status uses the status text if present. For example, a 500 with an empty text
        // becomes the "http.no-message" text with 500 filled in.
        if (StringUtils.isBlank(response.getStatusText())) {
          settings.error = myI18nResolver.getText("structuremacro.error.http.no-message", response.getStatusCode());
        } else {
          settings.error = response.getStatusText();
        }
      }
    } catch (CredentialsRequiredException e) {
      // The user must authorise the link first. Only authurl is set, and it stays null when no URI
      // is given.
      URI uri = e.getAuthorisationURI();
      settings.authurl = uri == null ? null : uri.toString();
    } catch (ResponseException | RuntimeException e) {
      // Other failures surface their localized message to the caller and are logged as warnings.
      settings.error = e.getLocalizedMessage();
      log.warn("error getting structure macro settings", e);
    }
    return ok(settings);
  }

}
