/*
 * Loads the settings shown in a Confluence macro editor from a linked Jira server over an
 * application link. loadSettings picks the link, creates a fresh settings object from the supplier
 * and fills its applinks list from every Jira link. It then sends a GET to the configured URL and
 * hands a successful response to the populate function. Any other status is turned into either an
 * error message or an authorisation URL on the same object. Failures inside the request are
 * recorded on the returned settings rather than thrown, so callers check error and authurl.
 */
package com.almworks.structure.confluence.macro;

import com.almworks.structure.confluence.macro.rest.data.RestEntity;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacroSettingsLoader<T extends CommonSettings> {

  private static final Logger log = LoggerFactory.getLogger(MacroSettingsLoader.class);

  private final String myMacroKey;
  private final String mySettingsUrl;
  private final Supplier<T> myCreateSettings;
  private final PopulateSettingsFunction<T> myPopulateFromResponse;
  private final MacroAppLinkClient myAppLinkClient;
  private final I18nResolver myI18nResolver;

  public MacroSettingsLoader(String macroKey, String settingsUrl, Supplier<T> createSettings, PopulateSettingsFunction<T> populateFromResponse, MacroAppLinkClient appLinkClient, I18nResolver i18nResolver) {
    myMacroKey = macroKey;
    mySettingsUrl = settingsUrl;
    myCreateSettings = createSettings;
    myPopulateFromResponse = populateFromResponse;
    myAppLinkClient = appLinkClient;
    myI18nResolver = i18nResolver;
  }

  /**
   * Passes an empty map, so the settings URL is requested without any query string.
   */
  public T loadSettings(String appLinkId) {
    return loadSettings(appLinkId, Collections.<String, String>emptyMap());
  }

  public T loadSettings(String appLinkId, Map<String, String> params) {
    List<ReadOnlyApplicationLink> links = myAppLinkClient.getJiraLinks();
    // A blank id falls back to the first Jira link, or null when there are none. Otherwise the id
    // is looked up, and a null result is reported below as a deleted link.
    ReadOnlyApplicationLink link = StringUtils.isBlank(appLinkId) ? links.stream().findFirst().orElse(null) : myAppLinkClient.getJiraLink(appLinkId);
    T settings = myCreateSettings.get();
    // The link list is filled before the request, so even a result that carries an error still
    // lists every available link.
    settings.applinks = links.stream().map(l -> RestEntity.create(l.getId().get(), l.getName())).collect(Collectors.toList());

    // A null link with a blank id can only mean the link list was empty. With a non-blank id it
    // means that id no longer resolves.
    if (link == null) {
      if (StringUtils.isBlank(appLinkId))
        settings.error = myI18nResolver.getText("macro.error.no-applinks");
      else
        settings.error = myI18nResolver.getText("macro.error.applink-deleted", appLinkId);
    } else {
      try {
        ApplicationLinkRequestFactory factory = link.createAuthenticatedRequestFactory();
        // Parameters are appended only when present, so an empty map keeps the URL exactly as
        // configured.
        String url = !params.isEmpty() ? MacroUtil.buildUrlWithParams(mySettingsUrl, params) : mySettingsUrl;
        Response response = myAppLinkClient.get(factory, url);
        if (response.isSuccessful()) {
          try {
            // Parse failures, including runtime ones thrown by the populate function, become a
            // per-macro error. For example, the key "structuremacro" yields
            // "structuremacro.error.not-installed".
            myPopulateFromResponse.populate(settings, response);
          } catch (ResponseException | RuntimeException | JsonProcessingException e) {
            log.warn("Failed to parse {} settings response: {}", myMacroKey, e.getMessage());
            settings.error = myI18nResolver.getText(myMacroKey + ".error.not-installed");
          }
        } else if (response.getStatusCode() == 401) { // authorization required, fetching the authurl
          URI uri = link.createAuthenticatedRequestFactory().getAuthorisationURI();
          settings.authurl = uri == null ? null : uri.toString();
          if (settings.authurl == null)
            settings.error = myI18nResolver.getText("macro.error.no-auth-uri");
        } else if (response.getStatusCode() == 403) {
          settings.error = myI18nResolver.getText(myMacroKey + ".error.no-access");
        } else if (response.getStatusCode() == 404) {
          settings.error = myI18nResolver.getText(myMacroKey + ".error.old-app");
        } else if (StringUtils.isBlank(response.getStatusText())) {
          settings.error = myI18nResolver.getText("macro.error.http.no-message", response.getStatusCode());
        } else {
          settings.error = response.getStatusText();
          log.debug("{} got unexpected response from Jira server: status={}, body='{}'", myMacroKey, response.getStatusCode(), response.getResponseBodyAsString());
        }
      } catch (CredentialsRequiredException e) {
        // Thrown when the link needs the user's credentials. Only authurl is set here, and if the
        // exception has no URI both authurl and error stay null.
        URI uri = e.getAuthorisationURI();
        settings.authurl = uri == null ? null : uri.toString();
      } catch (ResponseException | RuntimeException e) {
        // Any other request failure surfaces its localized exception message as the error.
        settings.error = e.getLocalizedMessage();
        log.warn("error getting structure macro settings", e);
      }
    }
    return settings;
  }
}
