package com.almworks.structure.commons.security;

import com.almworks.structure.compat.bridge.HttpResponseBridge;

import java.net.HttpCookie;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends cookie attributes to cookies in the response.
 * Currently only handles the JSESSIONID cookie.
 *
 */
public class CookieAttributeAppender {
    private static final Logger logger = LoggerFactory.getLogger(CookieAttributeAppender.class);

    private static final String JSESSION_COOKIE = "JSESSIONID";

    /**
     * Add the attributes to any JSESSIONID cookies
     *
     * <p>This method rewrites the Set-Cookie headers already present on the {@code response}.
     * Headers that do not contain exactly one valid cookie are not written back.
     *
     * @param response the response
     * @param attributes cookie attributes to add to a previously set JSESSION_COOKIE cookie
     */
    public static void appendCookieAttributes(HttpResponseBridge response, CookieAttribute... attributes) {
        // Every Set-Cookie header is read up front, so the loop can clear and rewrite the header
        // list while walking this copy.
        Collection<String> cookieHeaders = response.getHeaders("Set-Cookie");
        boolean firstCookie = true;
        for (String cookieHeader : cookieHeaders) {
            if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
                continue;
            }
            List<HttpCookie> parsedCookies;
            try {
                // HttpCookie.parse throws IllegalArgumentException on malformed input; such a
                // header is skipped rather than failing the response.
                parsedCookies = HttpCookie.parse(cookieHeader);
            } catch (IllegalArgumentException e) {
                logger.warn("Cookie header violates the cookie specification and will be ignored.");
                parsedCookies = null;
            }
            // A header that parses to zero cookies or to several is dropped, since it is not
            // written back.
            if (parsedCookies == null || parsedCookies.size() != 1) {
                continue;
            }
            // The name match is case-sensitive, so "jsessionid" is passed through unchanged.
            String cookieName = parsedCookies.get(0).getName();
            String cookieHeaderToSet = cookieHeader;
            if (cookieName.equals(JSESSION_COOKIE)) {
                cookieHeaderToSet = appendCookieAttribute(cookieHeaderToSet, attributes);
            }
            // the first header replaces all existing ones, the rest are added back
            if (firstCookie) {
                response.setHeader("Set-Cookie", cookieHeaderToSet);
                firstCookie = false;
            } else {
                response.addHeader("Set-Cookie", cookieHeaderToSet);
            }
        }
    }

    private static String appendCookieAttribute(String cookieHeader, CookieAttribute... attributes) {
        StringBuilder cookieBuilder = new StringBuilder(cookieHeader);
        for (CookieAttribute attribute : attributes) {
            // This is a plain substring test, so the attribute name anywhere in the header, even
            // inside the value, counts as present and the attribute is not added again.
            if (cookieBuilder.indexOf(attribute.getAttributeName()) == -1) {
                // Appending uses toString, which renders "SameSite=None" for valued attributes and
                // the bare name otherwise.
                cookieBuilder.append("; ").append(attribute);
            } else {
                logger.debug("Not adding {} cookie attribute because it is already present in the response",
                        attribute.getAttributeName());
            }
        }
        return cookieBuilder.toString();
    }

    public enum CookieAttribute {
        SECURE("Secure"),
        /**
         * This is the only attribute with a value; the others are flags written as their name
         * alone.
         */
        SAME_SITE_NONE("SameSite", "None"),
        PARTITIONED("Partitioned");


        private final String myName;
        private final String myValue;

        CookieAttribute(String name, String value) {
            myName = name;
            myValue = value;
        }

        CookieAttribute(String name) {
            this(name, null);
        }


        String getAttributeName() {
            return myName;
        }

        @Override
        public String toString() {
            // Flag attributes have a null value and render as the bare name, e.g. "Secure".
            if (myValue == null) {
                return myName;
            }
            // technically, cookie is a quoted string
            // but attributes are values (not strings)
            return String.format("%s=%s", myName, myValue);
        }
    }
}
