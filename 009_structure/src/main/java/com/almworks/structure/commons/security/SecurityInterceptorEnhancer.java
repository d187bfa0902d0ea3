/*
 * Extends the Content-Security-Policy frame-ancestors directive and sets X-Frame-Options so pages
 * can be framed by the origins of configured application links. Two caches built from the link
 * service back both paths: one holds the frame-ancestor source list under the single key "*", the
 * other maps a raw referrer string to a set with at most one matching link URL. setXFrameOptions
 * looks for a known referrer first in the structure.pages.referrer cookie, then in the Referer
 * header, and after a header match writes that cookie. Any application link event empties both
 * caches, and destroy unregisters the listener that the constructor registers.
 */
package com.almworks.structure.commons.security;

import com.almworks.structure.compat.bridge.HttpRequestBridge;
import com.almworks.structure.compat.bridge.HttpResponseBridge;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.event.ApplicationLinkEvent;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityInterceptorEnhancer {
    private static final Logger logger = LoggerFactory.getLogger(SecurityInterceptorEnhancer.class);

    private static final String REFERRER_COOKIE = "structure.pages.referrer";

    private final Cache<String, Set<String>> myFrameAncestorsCache;
    private final ReadOnlyApplicationLinkService myLinkService;
    private final EventPublisher myEventPublisher;
    /**
     * Keyed by the raw cookie value or Referer header; the value is empty or holds the URL of the
     * first link whose host and port match.
     */
    private final Cache<String, Set<String>> myKnownReferrerCache;

    /**
     * Both the cookie and the header lookups go through this function, so a stale cookie counts
     * only while it still matches a current link.
     */
    private final Function<String, Set<String>> myKnownReferrerLookup = new Function<String, Set<String>>() {
        @Override
        public Set<String> apply(String cookieRef) {
            return myKnownReferrerCache.get(cookieRef);
        }
    };

    public SecurityInterceptorEnhancer(String pluginKey,
                                        ReadOnlyApplicationLinkService linkService,
                                        CacheManager cacheManager,
                                        EventPublisher eventPublisher) {
        myLinkService = linkService;
        myEventPublisher = eventPublisher;
        myFrameAncestorsCache = cacheManager.getCache(pluginKey + ".app-links", new FrameAncestorsLoader());
        myKnownReferrerCache = cacheManager.getCache(pluginKey + ".known-referrer", new KnownReferrerLoader());
        // Registration is what makes onAppLinkEvent receive events; destroy must be called to undo
        // it.
        eventPublisher.register(this);
    }

    public void setContentSecurityPolicy(HttpResponseBridge httpResponse, @Nullable String currentHeader) {
        // "*" is the only key ever used here, and FrameAncestorsLoader ignores it.
        Set<String> ancestorSources = myFrameAncestorsCache.get("*");
        // A null or blank header becomes empty, so the result is only the frame-ancestors
        // directive.
        String newHeader = addAncestorSources(StringUtils.trimToEmpty(currentHeader), ancestorSources);
        httpResponse.setHeader("Content-Security-Policy", newHeader);
    }

    private String addAncestorSources(@NotNull String currentHeader, Set<String> ancestorSources) {
        if (StringUtils.isEmpty(currentHeader)) {
            return buildFrameAncestorsOption(ancestorSources);
        }
        String[] directives = currentHeader.split(";");

        for (int i = 0; i < directives.length; i++) {
            String directive = directives[i].trim();
            if (directive.toLowerCase().startsWith("frame-ancestors ")) {
                directives[i] = extendFrameAncestorsDirective(directive, ancestorSources);
                return StringUtils.join(directives, ";");
            }
        }
        //add whole directive
        if (!currentHeader.endsWith(";")) {
            // Without the separator the new directive would run into the last existing one;
            // "default-src 'self'" becomes "default-src 'self';frame-ancestors 'self'".
            currentHeader += ";";
        }
        return currentHeader + buildFrameAncestorsOption(ancestorSources);
    }

    private String extendFrameAncestorsDirective(String originalDirective, Set<String> ancestorSources) {
        String[] options = originalDirective.substring("frame-ancestors ".length()).split("\\s+");
        // A lone 'none' cannot be combined with sources, so it is replaced outright.
        if (options.length == 0 || options.length == 1 && "'none'".equalsIgnoreCase(options[0])) {
            return buildFrameAncestorsOption(ancestorSources);
        }

        // Existing sources keep their order, duplicates are dropped and new sources are appended
        // after them.
        LinkedHashSet<String> ancestorSet = new LinkedHashSet<>(Arrays.asList(options));
        ancestorSet.addAll(ancestorSources);

        return buildFrameAncestorsOption(ancestorSet);
    }

    private String buildFrameAncestorsOption(Iterable<String> frameAncestors) {
        return "frame-ancestors " + StringUtils.join(frameAncestors, " ");
    }

    public void setXFrameOptions(HttpRequestBridge request, HttpResponseBridge httpResponse,
                                 @Nullable String currentHeader) {
        Optional<String> ref = getStructureReferrerCookie(request).flatMap(cookieRef -> myKnownReferrerLookup.apply(cookieRef).stream().findFirst());
        boolean cookieHasReferrer = ref.isPresent();
        if (!cookieHasReferrer) {
            //no known referrer in the cookie, fall back to the Referer header
            ref = getHeaderReferrer(request);
        }
        if (ref.isPresent()) {
            String foundReferrer = ref.get();
            logger.debug("Known referrer: {}", foundReferrer);

            // The value is a link URL reduced by cutUrl to scheme, host and port.
            httpResponse.setHeader("X-Frame-Options", "Allow-From " + foundReferrer);

            if (!cookieHasReferrer) {
                // Example: context path "/structure/" gives Path=/structure, an empty path gives
                // Path=/; Max-Age is 86400 seconds.
                String cookie = String.format("%s; %s; %s",
                        REFERRER_COOKIE + "=" + foundReferrer,
                        "Path=" + StringUtils.defaultIfEmpty(StringUtils.removeEnd(request.getContextPath(), "/"), "/"),
                        "Max-Age=" + TimeUnit.DAYS.toSeconds(1));

                // SameSite=None requires Secure, which only makes sense over https.
                if ("https".equalsIgnoreCase(request.getScheme())) {
                    cookie += "; SameSite=None; Secure";
                }
                // Written only when the referrer came from the header, so an existing matching
                // cookie is not reissued.
                httpResponse.addHeader("Set-Cookie", cookie);
            }
        } else {
            // The existing header value is passed through unchanged, even when it is null.
            logger.debug("Unknown referrer: {}", getOrigin(request));

            //keep the header value that was already there
            httpResponse.setHeader("X-Frame-Options", currentHeader);
        }
    }

    private Optional<String> getStructureReferrerCookie(HttpRequestBridge request) {
        return request.getCookies().stream()
                .filter(SecurityInterceptorEnhancer::isReferrerCookie)
                .map(it -> it.value)
                .findFirst();
    }

    @NotNull
    private Optional<String> getHeaderReferrer(HttpRequestBridge request) {
        try {
            // Any failure while reading the header or loading the cache ends in an empty result
            // instead of propagating.
            return Optional.ofNullable(request.getHeader("Referer"))
                    .flatMap(rawRef -> myKnownReferrerLookup.apply(rawRef).stream().findFirst());
        } catch (Exception e) {
            logger.error("Cannot get referrer", e);
            return Optional.empty();
        }
    }

    @NotNull
    private Set<URI> getKnownReferrers() {
        // Both the display and the RPC URL of each link are kept, reduced to origin form, in
        // insertion order with duplicates dropped.
        Iterable<ReadOnlyApplicationLink> links = myLinkService.getApplicationLinks();
        Set<URI> knownReferrers = new LinkedHashSet<>();

        for (ReadOnlyApplicationLink link : links) {
            knownReferrers.add(cutUrl(link.getDisplayUrl()));
            knownReferrers.add(cutUrl(link.getRpcUrl()));
        }
        return knownReferrers;
    }

    public static boolean hasOurCookie(HttpRequestBridge request) {
        return request.getCookies().stream()
                .anyMatch(SecurityInterceptorEnhancer::isReferrerCookie);
    }

    private static boolean isReferrerCookie(@NotNull HttpRequestBridge.Cookie cookie) {
        return StringUtils.equalsIgnoreCase(cookie.name, REFERRER_COOKIE);
    }

    @NotNull
    private static URI cutUrl(@NotNull URI url) {
        try {
            return new URI(url.getScheme(), null, url.getHost(), url.getPort(), null, null, null);
        } catch (URISyntaxException e) {
            logger.error("Cannot cut the URL {}", url, e);
            return url;
        }
    }

    private static String getOrigin(HttpRequestBridge request) {
        return getOrigin(request.getServerName(), request.getServerPort());
    }

    private static String getOriginWithScheme(URI uri) {
        String scheme = uri.getScheme();
        int port = uri.getPort();

        if (scheme == null) {
            return getOrigin(uri.getHost(), port);
        }

        //skip the port when it is the default one for the scheme
        if (scheme.equals("https") && port == 443
                || scheme.equals("http") && port == 80) {
            port = -1;
        }

        String s = scheme + "://" + uri.getHost();
        return port > 0 ? s + ":" + port : s;
    }

    private static String getOrigin(URI uri) {
        return getOrigin(uri.getHost(), uri.getPort());
    }

    /**
     * The port is omitted when it is not positive or is 80: ("h", -1) gives "h", ("h", 8080) gives
     * "h:8080".
     */
    private static String getOrigin(@NotNull String host, int port) {
        return port > 0 && port != 80 ? host + ":" + port : host;
    }

    public void destroy() {
        logger.warn("{} stopping", this);
        myEventPublisher.unregister(this);
    }

    @EventListener
    public void onAppLinkEvent(ApplicationLinkEvent event) {
        // Both caches are derived from the link list, so both are cleared and reload on their next
        // get.
        myKnownReferrerCache.removeAll();
        myFrameAncestorsCache.removeAll();
    }

    private class FrameAncestorsLoader implements CacheLoader<String, Set<String>> {
        @Override
        @NotNull
        public Set<String> load(@NotNull String unused) {
            Set<String> ancestorsSet = new LinkedHashSet<>();

            // Collected into a plain set, so the order among link origins is not fixed; only
            // 'self' is guaranteed to come first.
            Set<String> knownReferrers = getKnownReferrers().stream()
                    .map(SecurityInterceptorEnhancer::getOriginWithScheme)
                    .collect(Collectors.toSet());

            //'none' cannot be combined with other sources
            ancestorsSet.add("'self'");
            ancestorsSet.addAll(knownReferrers);

            return ancestorsSet;
        }
    }

    private class KnownReferrerLoader implements CacheLoader<String, Set<String>> {
        @Override
        @Nonnull
        public Set<String> load(@Nonnull String rawRef) {
            // With no links there is nothing to match, so the referrer is not even parsed.
            Set<URI> knownReferrers = getKnownReferrers();
            if (knownReferrers.isEmpty()) {
                return Collections.emptySet();
            }

            try {
                URI uri = new URI(rawRef);
                // Matching uses host and port only, case-insensitively; the scheme and path of the
                // referrer are ignored.
                String origin = getOrigin(uri);

                return knownReferrers.stream()
                        .filter(it -> StringUtils.equalsIgnoreCase(getOrigin(it), origin))
                        .findFirst()
                        .map(URI::toString)
                        .map(Collections::singleton)
                        .orElse(Collections.emptySet());
            } catch (URISyntaxException e) {
                // An unparsable referrer is logged and falls through to the empty result below.
                logger.error("Cannot load know referrer", e);
            }

            return Collections.emptySet();
        }
    }

}
