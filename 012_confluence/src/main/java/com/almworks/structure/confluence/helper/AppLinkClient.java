/*
 * Sends JSON POST requests over application links and works out which configured application link
 * serves a given remote base URL. findLink searches the links first by RPC URL and, if that pass
 * finds nothing, by display URL. Both passes reduce each URL to lowercase host, port and path
 * through normalize. Each pass takes the first link, in the order the link service yields them,
 * whose reduced URI is a character prefix of the reduced target. A pass that finds nothing logs
 * every candidate URI and throws NoAppLinkException.
 */
package com.almworks.structure.confluence.helper;

import com.almworks.structure.confluence.helper.util.RemoteResponse;
import com.almworks.structure.confluence.helper.util.RemoteResponseAnonymousAppLinkHandler;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.applinks.api.auth.AuthenticationProvider;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLinkClient {
  private static final Logger log = LoggerFactory.getLogger(AppLinkClient.class);

  /**
   * Link source that every lookup queries afresh; this class only reads from it.
   */
  private final ReadOnlyApplicationLinkService myLinkService;

  public AppLinkClient(ReadOnlyApplicationLinkService linkService) {
    myLinkService = linkService;
  }

  /**
   * Posts with Anonymous authentication and returns whatever a
   * RemoteResponseAnonymousAppLinkHandler built for responseClass makes of the response.
   */
  public static <R> RemoteResponse<R> anonymousPost(ReadOnlyApplicationLink link, String url, Object requestEntity, Class<R> responseClass)
    throws CredentialsRequiredException, ResponseException
  {
    return post(link, url, requestEntity, new RemoteResponseAnonymousAppLinkHandler<>(responseClass), Anonymous.class);
  }

  /**
   * The request factory is bound to the given authentication provider. Credential and response
   * failures are not caught here and reach the caller. The handler's result is returned unchanged.
   */
  public static <T> T post(ReadOnlyApplicationLink link, String url, Object entity, ApplicationLinkResponseHandler<T> handler, Class<? extends AuthenticationProvider> authProvider)
    throws CredentialsRequiredException, ResponseException
  {
    ApplicationLinkRequestFactory factory = link.createAuthenticatedRequestFactory(authProvider);
    ApplicationLinkRequest request = factory.createRequest(Request.MethodType.POST, url);
    // Marks the body as JSON; the entity object is handed to the request as given.
    request.setHeader("Content-Type", "application/json");
    request.setEntity(entity);
    return request.execute(handler);
  }

  public ReadOnlyApplicationLink findLink(URI remoteAppBaseUrl) throws NoAppLinkException {
    // if no application link matches by RPC URL, check application link display URLs instead
    try {
      // A NoAppLinkException from the RPC pass starts the display-URL pass; if that pass also
      // fails, its exception reaches the caller.
      return findLinkByLongestPrefixMatch(remoteAppBaseUrl, ReadOnlyApplicationLink::getRpcUrl);
    } catch (NoAppLinkException e) {
      log.warn("Trying application link display URIs");
      return findLinkByLongestPrefixMatch(remoteAppBaseUrl, ReadOnlyApplicationLink::getDisplayUrl);
    }
  }

  private ReadOnlyApplicationLink findLinkByLongestPrefixMatch(URI remoteAppBaseUrl, Function<ReadOnlyApplicationLink, URI> linkToUri) throws NoAppLinkException {
    String remoteAppBaseUriNorm = normalize(remoteAppBaseUrl);
    // Fetched once and iterated twice: once for matching and again for the failure log.
    Iterable<ReadOnlyApplicationLink> applicationLinks = myLinkService.getApplicationLinks();
    for (ReadOnlyApplicationLink candidateLink : applicationLinks) {
      String candidateUri = normalize(linkToUri.apply(candidateLink));
      if (remoteAppBaseUriNorm.startsWith(candidateUri)) {
        return candidateLink;
      }
    }

    // log all app links and see the reasons of failure
    if (log.isWarnEnabled()) {
      // Built only when warnings are logged; it lists the URIs as the links report them, not
      // reduced.
      String candidateUris = StreamSupport.stream(applicationLinks.spliterator(), false)
              .map(linkToUri).map(URI::toString).collect(Collectors.joining(", "));
      log.warn("Cannot find application link for remote base URL {}. Candidate URIs: {}", remoteAppBaseUrl, candidateUris);
    }

    throw new NoAppLinkException();
  }

  private static String normalize(URI uri) {
    // Removes dot segments first, so "/a/../b" compares as "/b".
    uri = uri.normalize();
    // keep only host, port and path
    try {
      uri = new URI(null, null, uri.getHost(), uri.getPort(), uri.getPath(), null, null);
    } catch (URISyntaxException e) {
      // When rebuilding fails, the normalized URI is used with its scheme and other parts still in
      // place.
      log.warn("normalize failed for " + uri, e);
    }
    // toASCIIString escapes non-ASCII characters, and Locale.ROOT makes the lowercasing the same
    // under any default locale.
    return uri.toASCIIString().toLowerCase(Locale.ROOT);
  }

  /**
   * Thrown when a lookup pass finds no link; it has no message or cause.
   */
  public static class NoAppLinkException extends Exception { }
}
