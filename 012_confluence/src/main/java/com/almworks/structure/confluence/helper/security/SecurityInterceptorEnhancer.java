/*
 * Adds response headers that let pages be framed by applications linked to this Confluence
 * instance. Known origins come from each application link's display and RPC URLs, cut down to
 * scheme, host and port. Two caches hold them: one maps the key "*" to the frame-ancestors source
 * set, and the other maps a raw referrer URL to the matching link origin. setContentSecurityPolicy
 * merges those sources into the frame-ancestors directive. setXFrameOptions resolves a referrer
 * from the cookie or the Referer header, sends Allow-From and stores the referrer in a cookie. Any
 * application link event empties both caches, and the static helpers hasOurCookie and
 * appendSameSite work without them.
 */
package com.almworks.structure.confluence.helper.security;

import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.event.ApplicationLinkEvent;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fugue.Iterables;
import com.atlassian.fugue.Option;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Sets;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class SecurityInterceptorEnhancer implements DisposableBean {
    public static final String CONTENT_SECURITY_POLICY = "Content-Security-Policy";

    private static final Logger logger = LoggerFactory.getLogger(SecurityInterceptorEnhancer.class);
    /**
     * Used as the Max-Age of the referrer cookie, so the browser keeps it for one day.
     */
    private static final int DAY_IN_SECONDS = 86400;
    /**
     * The cookie name is matched case-insensitively, and its value is resolved again through the
     * known-referrer cache on each request.
     */
    private static final String REFERRER_COOKIE = "structure.pages.referrer";
    private static final String JSESSION_COOKIE_NAME = "JSESSIONID";

    /**
     * Wraps the URI string in a defined Option, so it can follow findFirst in a flatMap chain.
     */
    private static final Function<URI, Option<String>> URL_TO_STRING = new Function<URI, Option<String>>() {
        @Override
        public Option<String> apply(URI uri) {
            return Option.some(uri.toString());
        }
    };

    /**
     * Option.option gives none for a null value, so a referrer cookie without a value counts as
     * absent.
     */
    private static final Function<Cookie, Option<String>> COOKIE_VALUE = new Function<Cookie, Option<String>>() {
        @Override
        public Option<String> apply(Cookie cookie) {
            return Option.option(cookie.getValue());
        }
    };

    private static final Function<URI, String> URL_ORIGIN = new Function<URI, String>() {
        @Override
        public String apply(URI uri) {
            return getOrigin(uri.getHost(), uri.getPort());
        }
    };

    private static final Function<URI, String> URL_ORIGIN_WITH_SCHEME = new Function<URI, String>() {
        @Override
        public String apply(URI uri) {
            return getOriginWithScheme(uri);
        }
    };

    private static final Predicate<Cookie> IS_REFERRER_COOKIE = new Predicate<Cookie>() {
        @Override
        public boolean apply(Cookie cookie) {
            return StringUtils.equalsIgnoreCase(cookie.getName(), REFERRER_COOKIE);
        }
    };

    /**
     * Only the first referrer cookie is used. The caller guards against a null cookie array with
     * Option.option before this runs.
     */
    private static final Function<Cookie[], Option<String>> GET_STRUCTURE_REFERRER_COOKIE = new Function<Cookie[], Option<String>>() {
        @Override
        public Option<String> apply(Cookie[] cookies) {
            return Iterables.findFirst(Arrays.asList(cookies), IS_REFERRER_COOKIE).flatMap(COOKIE_VALUE);
        }
    };

    /**
     * Always read with the single key "*".
     */
    private final Cache<String, Set<String>> myFrameAncestorsCache;
    private final ReadOnlyApplicationLinkService myLinkService;
    private final EventPublisher myEventPublisher;
    /**
     * Keyed by the raw referrer string, taken from the cookie value or the Referer header. A none
     * result is cached too, so an unknown referrer is not looked up again until an application
     * link event.
     */
    private final Cache<String, Option<String>> myKnownReferrerCache;
    /**
     * Lets a cache lookup sit inside Option.flatMap chains.
     */
    private final Function<String, Option<String>> myKnownReferrerLookup = new Function<String, Option<String>>() {
        @Override
        public Option<String> apply(String cookieRef) {
            return myKnownReferrerCache.get(cookieRef);
        }
    };

    /**
     * Registering with the publisher is what delivers onAppLinkEvent. destroy undoes the
     * registration.
     */
    public SecurityInterceptorEnhancer(ReadOnlyApplicationLinkService linkService, CacheManager cacheManager, EventPublisher eventPublisher) {
        myLinkService = linkService;
        myEventPublisher = eventPublisher;
        myFrameAncestorsCache = cacheManager.getCache("com.almworks.structure.confluence.helper.app-links", new FrameAncestorsLoader());
        myKnownReferrerCache = cacheManager.getCache("com.almworks.structure.confluence.helper.known-referrer", new KnownReferrerLoader());
        eventPublisher.register(this);
    }

    public void setContentSecurityPolicy(HttpServletResponse httpResponse, @Nullable String currentHeader) {
        Set<String> ancestorSources = myFrameAncestorsCache.get("*");
        // A null or blank current header yields only the frame-ancestors directive.
        String newHeader = addAncestorSources(StringUtils.trimToEmpty(currentHeader), ancestorSources);
        httpResponse.setHeader(CONTENT_SECURITY_POLICY, newHeader);
    }

    /**
     * There are three cases. An empty header gives the directive alone. An existing
     * frame-ancestors directive is extended in place, and the other directives are kept. Otherwise
     * the directive is appended after a semicolon. For example, "default-src 'self'" becomes
     * "default-src 'self';frame-ancestors 'self' <origins>".
     */
    private String addAncestorSources(@NotNull String currentHeader, Set<String> ancestorSources) {
        if (StringUtils.isEmpty(currentHeader)) {
            return buildFrameAncestorsOption(ancestorSources);
        }
        String[] directives = currentHeader.split(";");
        for (int i = 0; i < directives.length; i++) {
            String directive = directives[i].trim();
            // The match is case-insensitive but needs a trailing space. Only the first matching
            // directive is rewritten, because the method returns right after it.
            if (directive.toLowerCase().startsWith("frame-ancestors ")) {
                directives[i] = extendFrameAncestorsDirective(directive, ancestorSources);
                return StringUtils.join(directives, ";");
            }
        }
        // Adds only the separator, with no space, before the new directive.
        if (!currentHeader.endsWith(";")) currentHeader += ";";
        return currentHeader + buildFrameAncestorsOption(ancestorSources);
    }

    private String extendFrameAncestorsDirective(String originalDirective, Set<String> ancestorSources) {
        String[] options = originalDirective.substring("frame-ancestors ".length()).split("\\s+");
        // 'none' cannot be combined with other sources in CSP, so it is replaced by the linked
        // sources instead of extended.
        if (options.length == 0 || (options.length == 1 && "'none'".equalsIgnoreCase(options[0])))
            return buildFrameAncestorsOption(ancestorSources);
        // The existing sources stay first, and duplicates are dropped. For example, "'self' A"
        // plus {'self', A, B} gives "frame-ancestors 'self' A B".
        LinkedHashSet<String> ancestorSet = new LinkedHashSet<>(Arrays.asList(options));
        ancestorSet.addAll(ancestorSources);
        return buildFrameAncestorsOption(ancestorSet);
    }

    private String buildFrameAncestorsOption(Iterable<String> frameAncestors) {
        return "frame-ancestors " + StringUtils.join(frameAncestors, " ");
    }

    public void setXFrameOptions(HttpServletRequest request, HttpServletResponse response, @Nullable String currentHeader) {
        // The cookie path wins. Option.orElse with a Supplier calls the Referer lookup only when
        // the cookie gives no known referrer.
        Option<String> cookieReferrer = Option.option(request.getCookies())
                .flatMap(GET_STRUCTURE_REFERRER_COOKIE)
                .flatMap(myKnownReferrerLookup);
        Option<String> referrer = cookieReferrer.orElse(headerReferrerSupplier(request));

        if (referrer.isDefined()) {
            String ref = referrer.get();
            logger.debug("Known referrer: " + ref);
            // ref is the matched link URL cut to scheme, host and port, not the raw referrer.
            response.setHeader("X-Frame-Options", "Allow-From " + ref);

            // The cookie is written only when it did not already resolve. Later framed requests
            // then resolve through the cookie, even when no Referer header is sent.
            if (cookieReferrer.isEmpty()) {
                // The cookie Path is the context path without a trailing slash, or "/" when that
                // is empty. For example, "/confluence/" gives Path=/confluence, and "" or "/"
                // gives Path=/.
                String cookie = String.format("%s; %s; %s",
                        REFERRER_COOKIE + "=" + ref,
                        "Path=" + org.apache.commons.lang.StringUtils.defaultIfEmpty(
                                org.apache.commons.lang.StringUtils.removeEnd(request.getContextPath(), "/"),
                                "/"),
                        "Max-Age=" + DAY_IN_SECONDS);

                // SameSite=None requires Secure, so both are added only for https requests.
                if ("https".equalsIgnoreCase(request.getScheme())) {
                    cookie += "; SameSite=None" + "; Secure";
                }
                response.addHeader("Set-Cookie", cookie);
            }
        } else {
            logger.debug("Unknown referrer: " + getOrigin(request));
            // For an unknown referrer, the header value passed in by the caller is written back.
            response.setHeader("X-Frame-Options", currentHeader);
        }
    }

    @NotNull
    private Supplier<Option<String>> headerReferrerSupplier(final HttpServletRequest request) {
        return new Supplier<Option<String>>() {
            @Override
            public Option<String> get() {
                try {
                    return Option.option(request.getHeader("Referer")).flatMap(myKnownReferrerLookup);
                } catch (Exception e) {
                    logger.error("Cannot get referrer", e);
                    return Option.none();
                }
            }
        };
    }

    @NotNull
    private Predicate<URI> sameOrigin(final String origin) {
        return new Predicate<URI>() {
            @Override
            public boolean apply(URI uri) {
                return StringUtils.equalsIgnoreCase(URL_ORIGIN.apply(uri), origin);
            }
        };
    }

    @NotNull
    private Set<URI> getKnownReferrers() {
        Iterable<ReadOnlyApplicationLink> links = myLinkService.getApplicationLinks();
        Set<URI> knownReferrers = Sets.newLinkedHashSet();
        for (ReadOnlyApplicationLink link : links) {
            knownReferrers.add(cutUrl(link.getDisplayUrl()));
            knownReferrers.add(cutUrl(link.getRpcUrl()));
        }
        return knownReferrers;
    }

    public static boolean hasOurCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        // A request without cookies (a null array) counts as having no referrer cookie.
        return cookies != null && com.google.common.collect.Iterables.any(Arrays.asList(cookies), IS_REFERRER_COOKIE);
    }


    /**
     * The first header that parses to exactly one cookie is written with setHeader, which replaces
     * the existing Set-Cookie values. Later valid ones are added after it, so blank, unparsable or
     * multi-cookie headers drop out. If no header parses to exactly one cookie, the response is
     * left unchanged.
     */
    public static void appendSameSite(HttpServletRequest request, HttpServletResponse response) {
        if (!"https".equals(request.getScheme())) return;  // explicitly refuse to change if not https

        Collection<String> cookieHeaders = response.getHeaders("Set-Cookie");

        boolean firstCookie = true;
        for (String cookieHeader : cookieHeaders) {
            if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
                continue;
            }

            // HttpCookie also validates the header according to the spec.
            List<HttpCookie> parsedCookies = null;
            try {
                parsedCookies = HttpCookie.parse(cookieHeader);
            } catch (IllegalArgumentException e) {
                logger.warn("Cookie header violates the cookie specification and will be ignored.");
            }

            // HttpCookie.parse can return several cookies for one header. Such a header, or one
            // that failed to parse, is skipped.
            if (parsedCookies != null && parsedCookies.size() == 1) {
                String cookieName = parsedCookies.get(0).getName();
                String cookieHeaderToSet = cookieHeader;
                // Only the JSESSIONID cookie gets the attributes; other cookies are passed through
                // as they are.
                if (cookieName.equals(JSESSION_COOKIE_NAME)) {
                    cookieHeaderToSet = appendSameSiteAttribute(cookieHeaderToSet);
                }

                if (firstCookie) {
                    response.setHeader("Set-Cookie", cookieHeaderToSet);
                    firstCookie = false;
                } else {
                    response.addHeader("Set-Cookie", cookieHeaderToSet);
                }
            }
        }
    }

    /**
     * Presence is tested as a case-sensitive substring anywhere in the header. For example,
     * "JSESSIONID=abc; Path=/" becomes "JSESSIONID=abc; Path=/; SameSite=None; Secure".
     */
    private static String appendSameSiteAttribute(String cookieHeader) {
        //Append SameSite attribute if not already present
        if (!cookieHeader.contains("SameSite")) {
            cookieHeader += "; SameSite=None";
        } else {
            logger.debug("Not adding SameSite cookie attribute as it already has one!");
        }

        //Append "Secure" cookie attribute if not already present
        if (!cookieHeader.contains("Secure")) {
            cookieHeader += "; Secure";
        } else {
            logger.debug("Not adding Secure cookie attribute as it already has one!");
        }
        return cookieHeader;
    }

    @NotNull
    private static URI cutUrl(@NotNull URI url) {
        try {
            return new URI(url.getScheme(), null, url.getHost(), url.getPort(), null, null, null);
        } catch (URISyntaxException e) {
            logger.error("Cannot cut the URL " + url, e);
            return url;
        }
    }

    private static String getOrigin(HttpServletRequest request) {
        return getOrigin(request.getServerName(), request.getServerPort());
    }

    private static String getOriginWithScheme(URI uri) {
        String scheme = uri.getScheme();
        int port = uri.getPort();
        if (scheme == null) {
            return getOrigin(uri.getHost(), port);
        }
        if (scheme.equals("https") && port == 443 || scheme.equals("http") && port == 80) {
            port = -1;
        }
        String withScheme = scheme + "://" + uri.getHost();
        return port > 0 ? withScheme + ":" + port : withScheme;
    }

    /**
     * Only port 80 and an unset or negative port are omitted, so 443 stays, as in "host:443".
     */
    private static String getOrigin(@NotNull String host, int port) {
        return port > 0 && port != 80 ? host + ":" + port : host;
    }

    @Override
    public void destroy() throws Exception {
        logger.warn(this + " stopping");
        myEventPublisher.unregister(this);
    }

    @EventListener
    public void onAppLinkEvent(ApplicationLinkEvent event) {
        myKnownReferrerCache.removeAll();
        myFrameAncestorsCache.removeAll();
    }

    private class FrameAncestorsLoader implements CacheLoader<String, Set<String>> {
        @Override
        @NotNull
        public Set<String> load(@NotNull String referrer) {
            // The key is ignored. The set starts with 'self', followed by each linked origin with
            // its scheme, in link order.
            Set<String> ancestorsSet = new LinkedHashSet<String>();
            Iterable<String> knownReferrers = com.google.common.collect.Iterables.transform(getKnownReferrers(), URL_ORIGIN_WITH_SCHEME);
            ancestorsSet.add("'self'");
            ancestorsSet.addAll(Sets.newLinkedHashSet(knownReferrers));
            return ancestorsSet;
        }

    }

    private class KnownReferrerLoader implements CacheLoader<String, Option<String>> {
        @Override
        @Nonnull
        public Option<String> load(@Nonnull String referrer) {
            // With no links, it returns none without parsing the referrer. A malformed referrer
            // also returns none, and that result is cached.
            Set<URI> knownReferrers = getKnownReferrers();
            if (CollectionUtils.isEmpty(knownReferrers)) return Option.none();
            try {
                String origin = URL_ORIGIN.apply(new URI(referrer));
                // Returns the first link whose scheme-less origin matches, as its cut URL string.
                return Iterables.findFirst(knownReferrers, sameOrigin(origin)).flatMap(URL_TO_STRING);
            } catch (URISyntaxException e) {
                logger.error("Cannot load know referrer", e);
                return Option.none();
            }
        }
    }
}
